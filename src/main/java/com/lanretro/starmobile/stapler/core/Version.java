/*
 * Build version constants. NAME is MAJOR, MINOR, MP and BUILD joined by dots, so change them
 * together.
 */
package com.lanretro.starmobile.stapler.core;

public class Version {
    public static final String NAME = "5.1.0.6";
    public static final int MAJOR = 5;
    public static final int MINOR = 1;
    public static final int MP = 0;
    public static final int BUILD = 6;
    public static final int SEQUENCE = 2015073101;
}
