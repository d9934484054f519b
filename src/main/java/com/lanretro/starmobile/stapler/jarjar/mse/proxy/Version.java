package com.lanretro.starmobile.stapler.jarjar.mse.proxy;

/**
 * The class which defines the version of MSE proxy
 */
public class Version {
    /**
     * The major version
     */
    public static final int MAJOR = 3;

    /**
     * The minor version
     */
    public static final int MINOR = 1;

    /**
     * The "mp" version
     */
    public static final int MP = 0;

    /**
     * The build number
     */
    public static final int BUILD = 11;

    /**
     * The version sequence
     */
    public static final int SEQUENCE = 2015071301;

    /**
     * The version name, major + "." + minor + "." + mp + "." + build
     */
    public static final String NAME = "3.1.0.11";
}
