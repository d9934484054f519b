/*
 * A ZipException subclass with no message, used for format errors.
 */
package com.lanretro.starmobile.stapler.jarjar.zip;

import java.util.zip.ZipException;

public final class ZipFormatException extends ZipException {
}
