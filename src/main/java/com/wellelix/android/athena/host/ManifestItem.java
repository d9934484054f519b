package com.wellelix.android.athena.host;

/**
 * Represents an item contained in a Manifest.
 */
class ManifestItem {
    
	/**
	 * Every String field starts as "" and every String setter goes through trimOrEmpty, so the
	 * String getters never return null. Callers such as ManifestParser test length() == 0 to
	 * detect a missing value.
	 */
	private long size;
	private String name, title, author, version, link, icon, file, type, blurb, packageName;
    private String category;
    private int priority;
    private long installedSize;
    private long downloadSize;
    private long storageSize;
    private String checksum;
    
	/**
	 * Constructor.
	 */
	public ManifestItem() {
		// Numeric fields default to 0. For priority, 0 is the value kept when a manifest gives
		// neither "required" nor "featured".
		this.size = 0;
		this.name = "";
		this.title = "";
		this.author = "";
		this.version = "";
		this.link = "";
		this.icon = "";
		this.file = "";
		this.type = "";
		this.blurb = "";
		this.packageName = "";
        this.category = "";
        this.priority = 0;
        this.installedSize = 0;
        this.downloadSize = 0;
        this.storageSize = 0;
        this.checksum = "";
	}
    
	/**
	 * Returns the length of the item file.
	 * @return the length of the item file
	 */
	public long getSize() {
		return this.size;
	}

	/**
	 * Returns the item identifier name.
	 * @return the item identifier name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Returns the item title.
	 * @return the item title
	 */
	public String getTitle() {
		return this.title;
	}

	/**
	 * Returns the item author name.
	 * @return the item author name
	 */
	public String getAuthor() {
		return this.author;
	}

	/**
	 * Returns the item version string.
	 * @return the item version string
	 */
	public String getVersion() {
		return this.version;
	}

	/**
	 * Returns the item download link.
	 * @return the item download link
	 */
	public String getLink() {
		return this.link;
	}

	/**
	 * Returns the item icon link.
	 * @return the item icon link
	 */
	public String getIcon() {
		return this.icon;
	}

	/**
	 * Returns the item download file name.
	 * @return the item download file name
	 */
	public String getFile() {
		return this.file;
	}

	/**
	 * Returns the item type of file.
	 * @return the item type of file
	 */
	public String getType() {
		return this.type;
	}

	/**
	 * Returns the item description.
	 * @return the item blurb
	 */
	public String getBlurb() {
		return this.blurb;
	}

	/**
	 * Returns the item package name.
	 * @return the item package name
	 */
	public String getPackageName() {
		return this.packageName;
	}
    
    /**
     * Returns the item category.
     * @return the item category
     */
    public String getCategory() {
        return this.category;
    }
    
    /**
     * Returns the item priority.
     * @return the item priority
     */
    public int getPriority() {
        return this.priority;
    }
    
    /**
     * Returns the total extracted file size of the item.
     * @return the total extracted file size of the item
     */
    public long getInstalledSize() {
        return this.installedSize;
    }
    
    /**
     * Returns the total download file size of the item.
     * @return the total download file size of the item
     */
    public long getDownloadSize() {
        return this.downloadSize;
    }
    
    /**
     * Returns the total storage file size of the item.
     * @return the total storage file size of the item
     */
    public long getStorageSize() {
        return this.storageSize;
    }
    
    /**
     * Returns the checksum of the item download file.
     * @return the checksum of the item download file
     */
    public String getChecksum() {
        return this.checksum;
    }
    
	/**
     * Sets the length of the item file.
     * @param size the length of the item file
     */
	public void setSize(long size) {
		this.size = size;
	}

	/**
     * Sets the item identifier name.
     * @param name the item identifier name
     */
	public void setName(String name) {
		// Surrounding whitespace is removed, so a value made only of spaces becomes "" and counts
		// as missing.
		this.name = ManifestItem.trimOrEmpty(name);
	}

    /**
     * Sets the item title.
     * @param title the item title
     */
	public void setTitle(String title) {
		this.title = ManifestItem.trimOrEmpty(title);
	}

    /**
     * Sets the item author name.
     * @param author the item author name
     */
	public void setAuthor(String author) {
		this.author = ManifestItem.trimOrEmpty(author);
	}

    /**
     * Sets the item version string.
     * @param version the item version string
     */
	public void setVersion(String version) {
		this.version = ManifestItem.trimOrEmpty(version);
	}

	/**
     * Sets the item download link.
     * @param link the item download link
     */
	public void setLink(String link) {
		this.link = ManifestItem.trimOrEmpty(link);
	}

    /**
     * Sets the item icon link.
     * @param icon the item icon link
     */
	public void setIcon(String icon) {
		this.icon = ManifestItem.trimOrEmpty(icon);
	}

	/**
     * Sets the item download file name.
     * @param file the item download file name
     */
	public void setFile(String file) {
		this.file = ManifestItem.trimOrEmpty(file);
	}

	/**
     * Sets the item type of file.
     * @param type the item type of file
     */
	public void setType(String type) {
		this.type = ManifestItem.trimOrEmpty(type);
	}

	/**
     * Sets the item description.
     * @param blurb the item description
     */
	public void setBlurb(String blurb) {
		this.blurb = ManifestItem.trimOrEmpty(blurb);
	}

	/**
     * Sets the item package name.
     * @param packageName the item package name
     */
	public void setPackageName(String packageName) {
		this.packageName = ManifestItem.trimOrEmpty(packageName);
	}
    
    /**
     * Sets the item category.
     * @param category the item category
     */
    public void setCategory(String category) {
        this.category = ManifestItem.trimOrEmpty(category);
    }
    
    /**
     * Sets the item priority.
     * @param priority the item priority
     */
    public void setPriority(int priority) {
        // The value is stored as given, with no range check. ManifestParser stores only 3 or 1, or
        // leaves the default of 0.
        this.priority = priority;
    }
    
    /**
     * Sets the total extracted file size of the item.
     * @param installedSize the total extracted file size of the item
     */
    public void setInstalledSize(long installedSize) {
        // The sizes are stored without validation, so negative values are kept as they are.
        this.installedSize = installedSize;
    }
    
    /**
     * Sets the total download file size of the item.
     * @param downloadSize the total download file size of the item
     */
    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }
    
    /**
     * Sets the total storage file size of the item.
     * @param storageSize the total storage file size of the item
     */
    public void setStorageSize(long storageSize) {
        this.storageSize = storageSize;
    }
    
    /**
     * Sets the checksum of the item download file.
     * @param checksum the checksum of the item download file
     */
    public void setChecksum(String checksum) {
        this.checksum = ManifestItem.trimOrEmpty(checksum);
    }
    
    /**
     * Trims whitespace from the given string and returns it. Never returns
     * null!
     * @param inputString string to trim
     * @return the trimmed string, or an empty string if inputString == null
     */
    private static String trimOrEmpty(String inputString)
    {
        // For example, " abc " gives "abc" and null gives "", so a null attribute and an absent
        // one look the same to callers.
        return inputString == null ? "" : inputString.trim();
    }
    
}
