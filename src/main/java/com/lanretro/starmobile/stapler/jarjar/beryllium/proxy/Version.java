package com.lanretro.starmobile.stapler.jarjar.beryllium.proxy;

public class Version {

	/* Major version */
	public static final int MAJOR = 5;

	/* Minor version */
	public static final int MINOR = 1;

	/* Maintenance patch version */
	public static final int MP = 0;

	/* The build number */
	public static final int BUILD = 14;

	/* Version name, X.X.X.X, dot delimited */
	public static final String NAME = MAJOR + "." + MINOR + "." + MP + "." + BUILD;

	/* Distribution sequence number */
	public static final int SEQUENCE = 2015073101;

}
