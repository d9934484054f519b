/*
 * Declares an empty package-private class with only a no-argument constructor.
 */
package com.wellelix.android.athena.plugin.samsung;

/**
 * Empty class within the Samsung plugin package.
 */
class SamsungMarker
{
	SamsungMarker()
	{
	}
}
