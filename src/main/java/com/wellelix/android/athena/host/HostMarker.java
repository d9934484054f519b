/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.wellelix.android.athena.host;

class HostMarker
{
}
