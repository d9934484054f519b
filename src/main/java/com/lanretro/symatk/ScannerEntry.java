/*
 * Mutable record of one scan target and its result: the constructor sets the entry type, one of
 * SCANNER_ENTRY_FILE or SCANNER_ENTRY_APK, and the package name or path, while the name, type,
 * version and vid of the result are filled in later through setters.
 */
package com.lanretro.symatk;

/**
 * Scanner entry.
 *
 */
class ScannerEntry {

	//////////////////////////////////////////////////////////
	// Definitions for type of ScannerEntry
	//////////////////////////////////////////////////////////
	public static final int SCANNER_ENTRY_FILE = 0;
	public static final int SCANNER_ENTRY_APK = 1;

	private int entryType;
	private String packageOrPath;

	// Scan result details
	private String name;
	private String type;
	private String version;
	/**
	 * vid stays 0 until setVid is called, and name, type and version stay null until set.
	 */
	private int vid;

/**
 * Getters and setters
 **/
	public int getEntryType() {
		return entryType;
	}

	public void setEntryType(int entryType) {
		this.entryType = entryType;
	}

	public String getPackageOrPath() {
		return packageOrPath;
	}

	public void setPackageOrPath(String packageOrPath) {
		this.packageOrPath = packageOrPath;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getVid() {
		return vid;
	}

	public void setVid(int vid) {
		this.vid = vid;
	}

/**
* init scanner entries
**/
	public ScannerEntry(int entryType, String packageOrPath) {
		// No check is made that entryType is one of the two constants or that packageOrPath is
		// non-null.
		this.entryType = entryType;
		this.packageOrPath = packageOrPath;
	}
}
