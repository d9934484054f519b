/*
 * ZipException subclass for entry errors, built with or without a detail message.
 */
package com.lanretro.starmobile.stapler.jarjar.zip;

import java.util.zip.ZipException;

public final class ZipEntryException extends ZipException {

    public ZipEntryException() {
    }

    public ZipEntryException(String detailMessage) {
        super(detailMessage);
    }
}
