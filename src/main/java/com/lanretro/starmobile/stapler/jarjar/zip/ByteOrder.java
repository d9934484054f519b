/*
 * A two-value byte-order type: the private constructor allows only the BIG_ENDIAN and
 * LITTLE_ENDIAN instances, so == compares them, and toString gives the constant's name.
 */
package com.lanretro.starmobile.stapler.jarjar.zip;

public final class ByteOrder {

    public static final ByteOrder BIG_ENDIAN = new ByteOrder("BIG_ENDIAN", true);

    public static final ByteOrder LITTLE_ENDIAN = new ByteOrder("LITTLE_ENDIAN", false);

    private static final ByteOrder DEFAULT_ORDER = LITTLE_ENDIAN;

    private final String name;
    public final boolean bigEndian;

    private ByteOrder(String name, boolean bigEndian) {
        this.name = name;
        this.bigEndian = bigEndian;
    }

    @Override
    public final String toString() {
        return name;
    }
}
