/*
 * Declares an empty package-private class with no members.
 */
package com.wellelix.android.athena.plugin.system;

class WipeThread
{
}
