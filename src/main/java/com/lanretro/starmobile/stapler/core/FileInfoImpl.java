/*
 * Typed property bag for one file that accepts the six property ids in its static type table, plus
 * an optional int id drawn from a counter shared by every instance. An id of -1 means none: new
 * objects start there and clearId returns to it.
 */
package com.lanretro.starmobile.stapler.core;

import android.content.pm.PackageInfo;
import android.util.SparseArray;

import com.lanretro.starmobile.stapler.FileInfo;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class FileInfoImpl extends PropertyMap implements FileInfo {
    private static SparseArray TYPES;
    private static AtomicInteger sIdCounter;
    private int id = -1;

    static {
        TYPES = new SparseArray();
        TYPES.put(1, String.class);
        TYPES.put(2, byte[].class);
        TYPES.put(3, PackageInfo.class);
        TYPES.put(4, String.class);
        TYPES.put(5, List.class);
        TYPES.put(6, Object.class);
        sIdCounter = new AtomicInteger(0);
    }

    public FileInfoImpl() {
        super(TYPES);
    }

    /**
     * Ids run 1, 2, 3 and so on across all instances. If the counter wraps round to -1, for
     * example from -2, one more draw gives 0, so the result is never the no-id marker.
     */
    public final void assignId() {
        this.id = sIdCounter.addAndGet(1);
        if (-1 == this.id) {
            this.id = sIdCounter.addAndGet(1);
        }
    }

    public final void clearId() {
        this.id = -1;
    }

    public final boolean hasId() {
        return this.id != -1;
    }

    public final int getId() {
        return this.id;
    }
}
