/*
 * Abstract contract for cursor-based readers of ints and shorts, where reading moves the cursor
 * forward.
 */
package com.lanretro.starmobile.stapler.jarjar.zip;

public abstract class ByteReader {

    public abstract void skipInt();

    public abstract void setPosition(int pos);

    public abstract int readInt();

    public abstract short readShort();

}
