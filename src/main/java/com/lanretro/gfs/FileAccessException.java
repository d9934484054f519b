package com.lanretro.gfs;

/**
 * <code>FileAccessException</code> is a subclass of <code>GfsException</code> that indicates that
 * a file could not be accessed.
 */
public class FileAccessException extends GfsException {

	/**
	 * Package-private; carries location, message and a stack trace as text.
	 */
	FileAccessException(String location, String message, String trace) {
		super(location, message, trace);
	}
}
