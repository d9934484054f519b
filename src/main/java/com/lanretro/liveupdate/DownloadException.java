/*
 * Checked exception that wraps another throwable as its cause, with no message of its own.
 */
package com.lanretro.liveupdate;

class DownloadException extends Exception {
    public DownloadException(Throwable throwable) {
        super(throwable);
    }
}
