package com.lanretro.symatk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Utility object to help translate iteration parameters into a collection the scanner can work with. 
 */
class ScannerIterator {
	
	/**
	 * Takes in a definition of thing to scan and provides all the entries that matches the definition.
	 * @param definition The definition of what to scan.  This is of the format {definition-type}:{definition}.  
	 * Where \n\n
	 * - Definition-type of "fs" means the definition is the path of a directory (or of a single file)\n
	 * - Definition-type of "fsr" means the definition is the path of a directory to be recursively listed\n
	 * - Definition-type of "apk" means the definition is a regular expression of a package name\n
	 * - Definition-type of "apkr" means the definition is a wildcard pattern of a package name\n
	 * \n\n
	 * For Example:\n
	 * - Definition of fs:/mnt/sdcard would list all .apk/.jar file in the /mnt/sdcard folder.
	 * - Definition of fsr:/mnt/sdcard would recursively list all .apk/.jar file in the /mnt/sdcard folder.
	 * - Definition of apkr:com.test.app* would list all installed packages that matches the wildcard pattern.
	 * - Definition of apk:com.test.app would list the installed packages whose name matches the expression.
	 * @param context The application context for retrieving package information.
	 * @return Collection of scanner entries based on the definition passed, or null for an unknown definition-type.
	 */
	public static Collection<ScannerEntry> getEntries(String definition, Context context) {
		// Stays null when the definition matches none of the four prefixes, so callers must handle
		// a null result.
		Collection<ScannerEntry> entries = null;
		
		// A null or empty definition yields an empty set rather than null.
		if ( TextUtils.isEmpty(definition) ) {
			entries = new HashSet<ScannerEntry> ();
		} else if ( definition.matches("fs:.*")) {
			String pathPattern = extractPath(definition);

			File file = new File(pathPattern);
			if ( file.isDirectory() ) {
				// Only the direct children of the directory are listed; subdirectories are not
				// entered.
				entries = listEntries(file);
			} else {
				entries = new HashSet<ScannerEntry>();
				// A missing path or a file that is not a .jar or .apk gives an empty set.
				if (file.isFile() && isPackageFile( file.getPath() )) {
					// entry type 0 marks a file entry
					entries.add(new ScannerEntry(0, file.getPath()));
				}
			}
		} else if ( definition.matches("fsr:.*")) {
			String pathPattern = extractPath(definition);
			
			File file = new File(pathPattern);
			if ( file.isDirectory() ) {
				entries = listEntriesRecursive(file);
			} else {
				entries = new HashSet<ScannerEntry>();
				if (file.isFile() && isPackageFile( file.getPath())) {
					entries.add(new ScannerEntry(0, file.getPath()));
				}
			}
		} else if ( definition.matches("apkr:.*")) {
			String pathPattern = extractPath(definition);
			// The wildcard becomes an anchored regex, e.g. com.test.app* becomes
			// ^com\.test\.app.*$.
			pathPattern = wildcardToRegex(pathPattern);
			
			entries = findPackages(context, pathPattern);
		} else if ( definition.matches("apk:.*")) {
			String packageName = extractPath(definition);
			
			// The text is used unchanged as a regex that must match the whole package name, so a
			// dot here matches any character.
			entries = findPackages(context, packageName);
		}
		
		return entries;
	}
	
	/**
	 * Returns everything after the first colon, e.g. "fs:/a:b" gives "/a:b"; a null, empty or
	 * colon-free input gives "".
	 */
	private static String extractPath(String pathPattern) {
		if ( !TextUtils.isEmpty(pathPattern) && pathPattern.indexOf(":") != -1  ) {
			pathPattern = pathPattern.substring( pathPattern.indexOf(":") + 1);
		} else {
			pathPattern = "";
		}
		
		return pathPattern;
	}

	/**
	 * Anything that is not a package file is recursed into. listFiles returns null for plain
	 * files, so they add nothing. An exception is logged and the entries gathered so far at that
	 * level are kept.
	 */
	private static Collection<ScannerEntry> listEntriesRecursive(File file) {
		List<ScannerEntry> entries = new ArrayList<ScannerEntry>();
		File[] files = file.listFiles();
		
		try {
			if ( files != null ) {
				for ( File subfile : files ) {
					if (subfile.isFile() && isPackageFile( subfile.getPath())) {
						entries.add(new ScannerEntry(0, subfile.getPath()));
					} else {
						entries.addAll(listEntriesRecursive(subfile));
					}
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		return entries;
	}
	
	private static Collection<ScannerEntry> listEntries(File file) {
		List<ScannerEntry> entries = new ArrayList<ScannerEntry>();
		File[] files = file.listFiles();
		// listFiles returns null when the directory cannot be read.
		if ( files == null ) {
			return entries;
		}
		
		for ( File subfile : files ) {
			if (subfile.isFile() && isPackageFile( subfile.getPath())) {
				entries.add(new ScannerEntry(0, subfile.getPath()));
			}
		}
		
		return entries;
	}

	private static Collection<ScannerEntry> findPackages(Context context, String packageName) {
		// Flag 0 asks for basic package info only; each name must fully match the regex.
		PackageManager pm = context.getApplicationContext().getPackageManager();
		List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
		
		List<ScannerEntry> entries = new ArrayList<ScannerEntry>();
		for ( PackageInfo packageInfo : packageInfos ) {
			if (packageInfo.packageName.matches(packageName)) {
				// entry type 1 marks a package entry
				entries.add(new ScannerEntry(1, packageInfo.packageName));
			}
		}
		
		return entries;
	}
	
	 /**
	  * '*' becomes ".*", '?' becomes ".", the listed metacharacters are escaped, and the result is
	  * anchored. Example: a?b.* gives ^a.b\..*$.
	  */
	 public static String wildcardToRegex(String wildcard){
	        StringBuffer s = new StringBuffer(wildcard.length());
	        s.append('^');
	        for (int i = 0, is = wildcard.length(); i < is; i++){
	            char c = wildcard.charAt(i);
	            switch(c){
	                case '*':
	                    s.append(".*");
	                    break;
	                case '?':
	                    s.append(".");
	                    break;
	                case '(': 
	                case ')': 
	                case '[': 
	                case ']': 
	                case '$':
	                case '^': 
	                case '.': 
	                case '{': 
	                case '}':
	                case '|':
	                case '\\':
	                    s.append("\\");
	                    s.append(c);
	                    break;
	                default:
	                    s.append(c);
	                    break;
	            }
	        }
	        s.append('$');
	        return(s.toString());
	    }
	 
	 private static boolean isPackageFile( String fileName ) {
		 // Compares the text after the last dot, case-sensitively, so ".APK" is not matched.
		 String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
		 return fileExtension.equals("jar") || fileExtension.equals("apk");
	 }
}
