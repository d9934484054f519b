package com.wellelix.android.athena.plugin.installer;

import java.util.Comparator;

/**
 * Comparator sorting installer items by label
 * 
 */
class AppItemComparator implements Comparator
{
	/**
	 * Raw Comparator. Both arguments are cast, so anything other than an AppItem throws
	 * ClassCastException.
	 */
	final InstallerActivity activity;

	AppItemComparator(InstallerActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Compare two objects for sorting
	 * 
	 * @param l
	 *            The left object to compare.
	 * @param r
	 *            The right object to compare.
	 */
	
	@Override
	public int compare(Object l, Object r)
	{
		return(compareItems((InstallerActivity.AppItem)l, (InstallerActivity.AppItem)r));
	}

	/**
	 * Compares two package items for sorting
	 * 
	 * @param l
	 *            The left object to compare.
	 * @param r
	 *            The right object to compare.
	 */

	public int compareItems(InstallerActivity.AppItem l, InstallerActivity.AppItem r)
	{
		// Case-insensitive, so "alpha" sorts before "Beta". Labels are never null because AppItem
		// stores the result of toString().
		return(l.getLabel().compareToIgnoreCase(r.getLabel()));
	}
}
