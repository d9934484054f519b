/* Stand-in for the outside engine API (interfaces of the loaded reputation engine): members as the proxies and stapler call them. */
package com.lanretro.starmobile.beryllium;

public interface StreamingFileReputationTask {
    boolean takeFile(FileInfo info) throws BerylliumException;
    void flush();
    void cancel();
}
