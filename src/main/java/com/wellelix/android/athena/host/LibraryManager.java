package com.wellelix.android.athena.host;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.Utilities;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
* Manages the content library: the catalog, the library items and the icon
* cache in the host database, and the package files stored in the "library"
* folder of the app data directory. Each package file is named by the MD5
* hex digest of the package name and version.
*/
class LibraryManager
{
    
	/**
    * Singleton instance.
    */
    private static LibraryManager instance;
    
    /**
    * Context for the object.
    */
    private Context context = null;
    
    /**
    * Reference to the database manager.
    */
    private HostDatabase db = null;
    
    /**
    * The folder in which the package files are stored.
    */
    private File libraryDir = null;
    
    /**
    * Constructor is private, use the getInstance method
    * for a reference to the singleton instance.
    */
    private LibraryManager(Context context) {
        // Validate parameters
        if (context == null) {
            // A null context fails here, on the first getInstance call, rather than later on use.
            throw new NullPointerException();
        }
        
        // Initialize fields
        this.context = context.getApplicationContext();
        // The database and library folder are bound to the application context, so the singleton
        // never holds an activity.
        this.db = HostDatabase.getInstance(this.context);
        this.libraryDir = new File(Utilities.getAppDataDir(this.context), "library");
    }
    
    /**
    * Remove stale data from the library directory.
    */
    public synchronized void deleteOrphanFiles() {
        // Start with all top-level folders in the library
        List<File> orphanFiles = new ArrayList<File>();
        // A missing library folder means nothing to delete. listFiles returns null on an I/O
        // error, which is treated the same way.
        if (this.libraryDir.isDirectory()) {
            File[] libraryFiles = this.libraryDir.listFiles();
            if (libraryFiles != null) {
                orphanFiles.addAll(Arrays.asList(libraryFiles));
            }
        }
        // Remove valid file names from the list
        if (!orphanFiles.isEmpty()) {
            // Every top-level entry starts as an orphan. Each library item then removes its own
            // file from the list, so anything left is deleted, including entries no item names.
            Cursor cursor = this.db.query("SELECT name, version FROM library_items ORDER BY id");
            try {
                while (cursor.moveToNext()) {
                    // File.equals compares paths, so this only matches if getItemFile builds paths
                    // under the same libraryDir that listFiles used.
                    orphanFiles.remove(getItemFile(cursor.getString(0), cursor.getString(1)));
                }
            }
            finally {
                cursor.close();
            }
        }
        // Delete orphan files remaining in the list
        for (File orphanFile : orphanFiles) {
            // Orphans are deleted only after the cursor is closed. Folders are removed with all
            // their contents.
            deleteRecursive(orphanFile);
        }
    }

    /**
    * Returns the file in which a package is stored, named by the MD5 hex
    * digest of its name and version.
    */
    public synchronized File getItemFile(String name, String version) {
        // Validate parameters
        if (name == null || version == null) {
            throw new NullPointerException();
        }
        // Create digest hex string
        try {
            // Name and version are hashed back to back with no separator, so only their joined
            // bytes decide the file. An MD5 digest is 16 bytes, giving a 32-character uppercase
            // hex name.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(name.getBytes("UTF-8"));
            md.update(version.getBytes("UTF-8"));
            return new File(this.libraryDir, toHex(md.digest()));
        }
        catch (Exception x) {
            // MD5 and UTF-8 are always available on the platform, so this only turns the checked
            // exceptions into an unchecked one.
            throw new IllegalStateException(x);
        }
    }
    
    /**
    * Replaces the items in the library catalog database with the parsed items.
    */
    public synchronized void updateCatalog(ManifestParser parser) {
        // Validate parameters
        if (parser == null) {
            throw new NullPointerException();
        }
        // Capture priorities of previously seen items
        List<ManifestItem> items = parser.getItems();
        // itemPriorities gets exactly one entry per item, in item order, so it can be indexed by
        // the same position as items.
        List<Integer> itemsToUpdate = new ArrayList<Integer>();
        List<Integer> itemPriorities = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            ManifestItem item = items.get(i);
            Cursor cursor = this.db.queryWithArgs(
                "SELECT priority FROM library_catalog WHERE name = ? AND version = ?",
                new String[] { item.getName(), item.getVersion() }
            );
            try {
                if (cursor.moveToNext()) {
                    itemPriorities.add(cursor.getInt(0));
                }
                else {
                    // New items get a priority of at least 2
                    itemsToUpdate.add(i);
                    int priority = item.getPriority();
                    // New items are raised to at least priority 2: a parsed 0 or 1 becomes 2, and
                    // 3 stays 3.
                    if (priority < 2) {
                        priority = 2;
                    }
                    itemPriorities.add(priority);
                }
            }
            finally {
                cursor.close();
            }
        }
        // When any item is new, only the new items get their computed priority, and known items
        // keep the parsed value. When none is new, every item takes its stored priority back.
        if (itemsToUpdate.size() > 0) {
            // New items...set their priority
            for (int i : itemsToUpdate) {
                items.get(i).setPriority(itemPriorities.get(i));
            }
        }
        else {
            // Previously known items...keep existing priorities
            for (int i = 0; i < items.size(); i++) {
                items.get(i).setPriority(itemPriorities.get(i));
            }
        }
        // Replace the complete list of items in the library catalog
        this.db.beginTransaction();
        try {
            this.db.execute("DELETE FROM library_catalog");
            for (ManifestItem item : items) {
                this.db.executeWithArgs(
                    "INSERT INTO library_catalog (name, title, author, version, link, icon, file, type, blurb, package, category, priority) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    item.getName(),
                    item.getTitle(),
                    item.getAuthor(),
                    item.getVersion(),
                    item.getLink(),
                    item.getIcon(),
                    item.getFile(),
                    item.getType(),
                    item.getBlurb(),
                    item.getPackageName(),
                    item.getCategory(),
                    item.getPriority()
                );
            }
            this.db.setTransactionSuccessful();
        }
        finally {
            this.db.endTransaction();
        }
    }
    
    /**
    * Returns a set of the icon names in the library_items and library_catalog tables.
    */
    public synchronized Set<String> getIconNames() {
        Set<String> names = new LinkedHashSet<String>();
        // UNION already removes duplicates across both tables. The set keeps the icon ordering of
        // the query.
        Cursor cursor = this.db.query(
            "SELECT DISTINCT icon FROM library_items UNION SELECT DISTINCT icon FROM library_catalog ORDER BY icon"
        );
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                // Null and empty icon names are skipped, so they are never fetched or kept in the
                // cache.
                if (name != null && name.length() > 0) {
                    names.add(name);
                }
            }
        }
        finally {
            cursor.close();
        }
        return names;
    }
    
    /**
    * Returns the set of icon names in use whose cached icons have expired
    * or have never been fetched.
    */
    public synchronized Set<String> getExpiredIconNames() {
        LinkedHashSet<String> expiredNames = new LinkedHashSet<String>();
        // Pre-compute the value in milliseconds of the icon cache time
        long iconCachePeriod = Utilities.parseIntOrDefault(this.db.getProperty("library_icon_cache_days"), 7);
        // The cache period defaults to 7 days. As a long, 7 days is 7 * 86,400,000 = 604,800,000
        // ms before now.
        long iconExpiryLimit = System.currentTimeMillis() - iconCachePeriod * 24L * 60L * 60L * 1000L;
        // Get set of icon names that are expired or not yet fetched
        for (String name : getIconNames()) {
            Cursor cursor = this.db.queryWithArgs(
                "SELECT added FROM library_icons WHERE name = ?",
                new String[] { name }
            );
            try {
                // An icon is skipped only when it has a cached row added no earlier than the
                // limit. A missing row means it was never fetched, so it is returned as expired.
                if (cursor.moveToNext() && cursor.getLong(0) >= iconExpiryLimit) {
                    name = null;
                }
                if (name != null) {
                    expiredNames.add(name);
                }
            }
            finally {
                cursor.close();
            }
        }
        return expiredNames;
    }
    
    /**
    * Removes entries from the icon cache that are no longer in use.
    */
    public synchronized void removeStaleIcons() {
        // Get the set of icon names in use
        Set<String> activeNames = getIconNames();
        // Get cached icon names that are no longer needed
        LinkedHashSet<String> obsoleteNames = new LinkedHashSet<String>();
        // Obsolete names are collected first and deleted after the cursor is closed, so the table
        // is not changed while it is being read.
        Cursor cursor = this.db.query("SELECT name FROM library_icons ORDER BY name");
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                if (!activeNames.contains(name)) {
                    obsoleteNames.add(name);
                }
            }
        }
        finally {
            cursor.close();
        }
        // Remove obsolete names from the library_icons table
        for (String name : obsoleteNames) {
            // Removes only rows whose name is no longer in library_items or library_catalog.
            this.db.executeWithArgs("DELETE FROM library_icons WHERE name = ?", new Object[] { name });
        }
    }
    
    /**
    * Saves an icon to the icon cache.
    */
    public synchronized void saveIcon(String name, byte[] data) {
        // Validate parameters
        if (name == null || data == null) {
            throw new NullPointerException();
        }
        // Store the icon with the current time
        this.db.executeWithArgs(
            "INSERT OR REPLACE INTO library_icons (name, data, added) VALUES (?, ?, ?)",
            name,
            data,
            System.currentTimeMillis()
        );
    }
    
    /**
    * Return the next package to install.
    */
    public synchronized ManifestItem getNextQueuedItem() {
        ManifestItem item = null;
        // Only positive queue values are waiting downloads; 0 means not queued and -1 means ready
        // to install. The lowest positive value goes first.
        Cursor cursor = this.db.query(
            "SELECT id, name, version, link, file FROM library_items WHERE queue > 0 ORDER BY queue LIMIT 1"
        );
        try {
            if (cursor.moveToNext()) {
                // Return the minimum information needed to download the file
                item = new ManifestItem();
                // The row id is carried in the size field. Callers read it back with getSize for
                // setQueue and updateProgress.
                item.setSize(cursor.getLong(0));
                item.setName(cursor.getString(1));
                item.setVersion(cursor.getString(2));
                item.setLink(cursor.getString(3));
                item.setFile(cursor.getString(4));
            }
        }
        finally {
            cursor.close();
        }
        return item;
    }
    
    /**
    * Set the queue number in the library item.
    */
    public synchronized void setQueue(long id, long queue) {
        // Queue values follow the same rules as in queueItem: 0 means not queued, -1 means ready,
        // and a positive value is the download order.
        this.db.executeWithArgs(
            "UPDATE library_items SET queue = ? WHERE id = ?",
            queue,
            id
        );
    }
    
    /**
    * Set the progress information in the library item.
    */
    public synchronized void updateProgress(long id, long fileSize, long totalBytes) {
        this.db.executeWithArgs(
            "UPDATE library_items SET length = ?, progress = ? WHERE id = ?",
            fileSize,
            totalBytes,
            id
        );
    }
    
    /**
    * Returns the current packages in the library.
    */
    public synchronized List<ManifestItem> getItems() {
        // Installed items are collected here and removed only after the cursor is closed, because
        // removeItem changes library_items and deletes files.
        List<ManifestItem> result = new ArrayList<ManifestItem>();
        List<ManifestItem> deleteItems = new ArrayList<ManifestItem>();
        Cursor cursor = this.db.query(
            "SELECT id, name, title, author, version, link, icon, file, type, blurb, package, category, priority, queue, length, progress " +
                "FROM library_items ORDER BY title, id"
        );
        try {
            while (cursor.moveToNext()) {
                ManifestItem item = new ManifestItem();
                // Field reuse: the id goes into size, queue into installedSize, length into
                // downloadSize, and progress into storageSize.
                item.setSize(cursor.getLong(0));
                item.setName(cursor.getString(1));
                item.setTitle(cursor.getString(2));
                item.setAuthor(cursor.getString(3));
                item.setVersion(cursor.getString(4));
                item.setLink(cursor.getString(5));
                item.setIcon(cursor.getString(6));
                item.setFile(cursor.getString(7));
                item.setType(cursor.getString(8));
                item.setBlurb(cursor.getString(9));
                item.setPackageName(cursor.getString(10));
                item.setCategory(cursor.getString(11));
                item.setPriority(cursor.getInt(12));
                item.setInstalledSize(cursor.getLong(13));
                item.setDownloadSize(cursor.getLong(14));
                item.setStorageSize(cursor.getLong(15));
                // Packages with a negative queue value are marked as ready to install
                if (item.getPackageName().length() > 0 && item.getInstalledSize() < 0) {
                    item.setChecksum(context.getString(AppResources.StringIds.library_install_ready));
                }
                // If the package is installed, remove the library entry
                if (isInstalled(item.getPackageName(), item.getVersion())) {
                    deleteItems.add(item);
                    continue;
                }
                result.add(item);
            }
        }
        finally {
            cursor.close();
        }
        // Remove any installed items from the library
        for (ManifestItem item : deleteItems) {
            removeItem(item.getName(), item.getVersion());
        }
        return result;
    }
    
    /**
    * Returns the current content items available for download.
    */
    public synchronized List<ManifestItem> getCatalogItems() {
        List<ManifestItem> result = new ArrayList<ManifestItem>();
        // Catalog items are listed by highest priority first, with id breaking ties.
        Cursor cursor = this.db.query(
            "SELECT id, name, title, author, version, link, icon, file, type, blurb, package, category, priority FROM library_catalog ORDER BY priority DESC, id"
        );
        try {
            while (cursor.moveToNext()) {
                ManifestItem item = new ManifestItem();
                item.setSize(cursor.getLong(0));
                item.setName(cursor.getString(1));
                item.setTitle(cursor.getString(2));
                item.setAuthor(cursor.getString(3));
                item.setVersion(cursor.getString(4));
                item.setLink(cursor.getString(5));
                item.setIcon(cursor.getString(6));
                item.setFile(cursor.getString(7));
                item.setType(cursor.getString(8));
                item.setBlurb(cursor.getString(9));
                item.setPackageName(cursor.getString(10));
                item.setCategory(cursor.getString(11));
                item.setPriority(cursor.getInt(12));
                // Update the checksum field to show the priority label
                item.setChecksum(getPriorityLabel(item.getPriority()));
                // Do not add package to the list of catalog items
                // when it has already been added to the library or
                // is an already installed package
                if (hasItem(item.getName(), item.getVersion())) {
                    continue;
                }
                if (isInstalled(item.getPackageName(), item.getVersion())) {
                    continue;
                }
                result.add(item);
            }
        }
        finally {
            cursor.close();
        }
        return result;
    }
    
    /**
    * Returns an icon bitmap from the icon cache.
    * 
    * @param name  The name of the icon.
    * 
    * @return  The icon bitmap or null if the icon is not cached.
    */
    public synchronized Bitmap getIcon(String name) {
        Bitmap bitmap = null;
        Cursor cursor = this.db.queryWithArgs(
            "SELECT data FROM library_icons WHERE name = ?",
            new String[] { name }
        );
        try {
            // Returns null when no icon is cached. BitmapFactory also returns null when the bytes
            // cannot be decoded.
            if (cursor.moveToNext()) {
                // Decode the retrieved bytes in to a bitmap
                byte[] data = cursor.getBlob(0);
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        }
        finally {
            cursor.close();
        }
        return bitmap;
    }

    /**
    * Returns the display label for a priority level, or an empty string.
    */
    public synchronized String getPriorityLabel(int priority) {
        String label = "";
        // Only priorities 1 to 3 have labels. Any other value gives an empty string.
        switch (priority) {
            case 1:
                label = this.context.getString(AppResources.StringIds.library_priority_1);
                break;
            case 2:
                label = this.context.getString(AppResources.StringIds.library_priority_2);
                break;
            case 3:
                label = this.context.getString(AppResources.StringIds.library_priority_3);
                break;
        }
        return label;
    }
    
    /**
    * Returns true if the library contains the specified item.
    */
    public synchronized boolean hasItem(String name, String version) {
        // Validate parameter
        if (name == null || version == null) {
            throw new NullPointerException();
        }
        // Attempt to retrieve item from library
        boolean exists = false;
        Cursor cursor = this.db.queryWithArgs(
            "SELECT id FROM library_items WHERE name = ? AND version = ?",
            new String[] { name, version }
        );
        try {
            exists = cursor.moveToNext();
        }
        finally {
            cursor.close();
        }
        return exists;
    }
    
    /**
    * Returns true if the specified package is installed. A package name of
    * the form "name/code" requires at least that version code, otherwise the
    * version name must equal the given version.
    */
    public synchronized boolean isInstalled(String packageName, String version) {
        // Validate parameter
        if (packageName == null || version == null) {
            throw new NullPointerException();
        }
        boolean installed = false;
        // An empty package name is never installed.
        if (packageName.length() != 0) {
            // Split off an optional minimum version code
            int versionCode = 0;
            // Example: "pkg.name/42" checks pkg.name for a version code of at least 42. A missing,
            // non-numeric or zero code falls back to comparing versionName with version.
            int slashPos = packageName.indexOf('/');
            if (slashPos >= 0) {
                versionCode = Utilities.parseIntOrDefault(packageName.substring(slashPos + 1), 0);
                packageName = packageName.substring(0, slashPos);
            }
            // Check for package
            try {
                // A package that is not found throws, and the catch treats it as not installed.
                PackageInfo pack = this.context.getPackageManager().getPackageInfo(packageName, 0);
                if (versionCode > 0) {
                    installed = pack.versionCode >= versionCode;
                }
                else {
                    installed = (version.equals(pack.versionName));
                }
            }
            catch (Exception x) {
                // Ignore any errors
            }
        }
        return installed;
    }

    /**
    * Returns a single catalog item.
    */
    public synchronized ManifestItem getCatalogItem(String name, String version) {
        // Validate parameters
        if (name == null || version == null) {
            throw new NullPointerException();
        }
        // Attempt to retrieve item from catalog
        ManifestItem item = null;
        Cursor cursor = this.db.queryWithArgs(
            "SELECT id, name, title, author, version, link, icon, file, type, blurb, package, category, priority FROM library_catalog WHERE name = ? AND version = ?",
            new String[] { name, version }
        );
        try {
            if (cursor.moveToNext()) {
                item = new ManifestItem();
                // Same field reuse as getItems: the id goes into size and the priority label into
                // checksum.
                item.setSize(cursor.getLong(0));
                item.setName(cursor.getString(1));
                item.setTitle(cursor.getString(2));
                item.setAuthor(cursor.getString(3));
                item.setVersion(cursor.getString(4));
                item.setLink(cursor.getString(5));
                item.setIcon(cursor.getString(6));
                item.setFile(cursor.getString(7));
                item.setType(cursor.getString(8));
                item.setBlurb(cursor.getString(9));
                item.setPackageName(cursor.getString(10));
                item.setCategory(cursor.getString(11));
                item.setPriority(cursor.getInt(12));
                // Update the checksum field to show the priority label
                item.setChecksum(getPriorityLabel(item.getPriority()));
            }
        }
        finally {
            cursor.close();
        }
        return item;
    }

    /**
    * Returns a single library item.
    */
    public synchronized ManifestItem getItem(String name, String version) {
        // Validate parameters
        if (name == null || version == null) {
            throw new NullPointerException();
        }
        // Attempt to retrieve item from library
        ManifestItem item = null;
        Cursor cursor = this.db.queryWithArgs(
            "SELECT id, name, title, author, version, link, icon, file, type, blurb, package, category, priority, queue, length, progress FROM library_items WHERE name = ? AND version = ?",
            new String[] { name, version }
        );
        try {
            if (cursor.moveToNext()) {
                item = new ManifestItem();
                // Same field reuse as getItems: id, queue, length and progress go into size,
                // installedSize, downloadSize and storageSize.
                item.setSize(cursor.getLong(0));
                item.setName(cursor.getString(1));
                item.setTitle(cursor.getString(2));
                item.setAuthor(cursor.getString(3));
                item.setVersion(cursor.getString(4));
                item.setLink(cursor.getString(5));
                item.setIcon(cursor.getString(6));
                item.setFile(cursor.getString(7));
                item.setType(cursor.getString(8));
                item.setBlurb(cursor.getString(9));
                item.setPackageName(cursor.getString(10));
                item.setCategory(cursor.getString(11));
                item.setPriority(cursor.getInt(12));
                item.setInstalledSize(cursor.getLong(13));
                item.setDownloadSize(cursor.getLong(14));
                item.setStorageSize(cursor.getLong(15));
            }
        }
        finally {
            cursor.close();
        }
        return item;
    }
    
    /**
    * Adds a single catalog item to the library.
    */
    public synchronized void queueItem(String name, String version) {
        // Validate parameters
        if (name == null || version == null) {
            throw new NullPointerException();
        }
        // Copy item from catalog to library
        Cursor cursor = this.db.queryWithArgs(
            "SELECT name, title, author, version, link, icon, file, type, blurb, package, category, priority " +
                "FROM library_catalog WHERE name = ? AND version = ?",
            new String[] { name, version }
        );
        try {
            if (cursor.moveToNext()) {
                // OR IGNORE skips the insert on a constraint conflict instead of throwing. A new
                // row starts unqueued with zero length and progress.
                this.db.executeWithArgs(
                    "INSERT OR IGNORE INTO library_items " +
                        "(name, title, author, version, link, icon, file, type, blurb, package, category, priority, queue, length, progress) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0, 0)",
                    cursor.getString(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getString(7),
                    cursor.getString(8),
                    cursor.getString(9),
                    cursor.getString(10),
                    cursor.getLong(11)
                );
            }
        }
        finally {
            cursor.close();
        }
        // Set the queue position for the item- queue value of 0 means not queued.
        this.db.executeWithArgs("UPDATE library_items SET queue = -1 WHERE name = ? AND version = ? AND LENGTH(file) = 0", new Object[] { name, version });
        // Items with an empty file name were just set to -1, ready with nothing to download, which
        // keeps them out of this step. Others still at 0 go one above the highest queue. For
        // example, with queues 0, 3 and 5, the item gets 6.
        this.db.executeWithArgs("UPDATE library_items SET queue = (SELECT MAX(queue) FROM library_items) + 1 WHERE name = ? AND version = ? AND queue = 0", new Object[] { name, version });
    }
    
    /**
    * Removes a single library item.
    */
    public synchronized void removeItem(String name, String version) {
        // Validate parameters
        if (name == null || version == null) {
            throw new NullPointerException();
        }
        // Delete current library entry
        this.db.executeWithArgs("DELETE FROM library_items WHERE name = ? AND version = ?", new Object[] { name, version });
        // Removes the package file or folder along with the row, so no orphan is left for
        // deleteOrphanFiles.
        deleteRecursive(getItemFile(name, version));
    }
    
    /**
    * Removes an item from the download queue.
    */
    public synchronized void cancelQueued(String name, String version) {
        // Validate parameters
        if (name == null || version == null) {
            throw new NullPointerException();
        }
        // Reset the queue position of the library entry
        this.db.executeWithArgs("UPDATE library_items SET queue = 0 WHERE name = ? AND version = ? AND queue > 0", new Object[] { name, version });
    }
    
    /**
    * Deletes the file, or the directory and all files and folders in it.
    * 
    * @param file The file or folder to remove.
    */
    private static boolean deleteRecursive(File file) {
        // Validate parameters
        if (file == null) {
            throw new NullPointerException();
        }
        // Determine if file or directory exists
        boolean okay = true;
        // A path that does not exist counts as deleted.
        if (!file.exists()) {
            return okay;
        }
        // Recursively find and delete all files and directories
        if (file.isDirectory()) {
            // Children go first because a directory must be empty before it can be deleted.
            for (File f : file.listFiles()) {
                deleteRecursive(f);
            }
        }
        // Remove the file or directory
        okay = file.delete();
        return okay;
    }
    
    /**
    * Converts a byte array in to a hex string.
    */
    private static String toHex(byte[] bytes) {
        // Validate parameter
        if (bytes == null) {
            throw new NullPointerException();
        }
        // Convert bytes to character array
        final char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        int pos = 0;
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF before the shift stops sign extension. Byte 0xFF gives hi 15
            // ('F'), not -1, and 0x3C gives "3C".
            int lo = bytes[i] & 0x0F;
            int hi = (bytes[i] & 0xFF) >> 4;
            chars[pos++] = digits[hi];
            chars[pos++] = digits[lo];
        }
        // Return chars as hex string
        return new String(chars);
    }
    
    /**
    * Returns the single instance of this singleton.
    */
    public synchronized static LibraryManager getInstance(Context context) {
        // Synchronized so only one instance is ever created. Only the context from the first call
        // is used; later ones are ignored.
        if (instance == null) {
            instance = new LibraryManager(context);
        }
        return instance;
    }
    
}
