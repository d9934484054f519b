/*
 * Files are fed one at a time through takeFile; outcomes go to the stream's callback.
 */
package com.lanretro.starmobile.stapler;

public interface StreamingFileReputationTask {
    /** @return false when no slot is free; the file is not taken. */
    boolean takeFile(FileInfo file) throws StaplerException;

    void flush();

    void cancel();
}
