/*
 * Rebuilds HostLogger.LogEntry objects and arrays from a Parcel, serving as the LogEntry.CREATOR
 * required for parcelable delivery.
 */
package com.wellelix.android.athena.host;

import android.os.Parcel;
import android.os.Parcelable;

final class LogEntryCreator implements Parcelable.Creator<HostLogger.LogEntry>
{
	@Override
	public HostLogger.LogEntry createFromParcel(Parcel source)
	{
		return new HostLogger.LogEntry(source);
	}
	@Override
	public HostLogger.LogEntry[] newArray(int size)
	{
		return new HostLogger.LogEntry[size];
	}
}
