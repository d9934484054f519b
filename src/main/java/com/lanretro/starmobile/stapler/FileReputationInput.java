/*
 * The files queried together as one chunk, plus that query's timeout.
 */
package com.lanretro.starmobile.stapler;

import java.util.List;

public interface FileReputationInput {
    List<FileInfo> getFileInfos();

    void setFileInfos(List<FileInfo> fileInfos);

    long getTimeout();

    void setTimeout(long timeout);
}
