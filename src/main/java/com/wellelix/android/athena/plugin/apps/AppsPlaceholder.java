/*
 * Empty package-private class that declares no members.
 */
package com.wellelix.android.athena.plugin.apps;

class AppsPlaceholder
{
}
