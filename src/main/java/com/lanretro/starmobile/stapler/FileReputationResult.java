/*
 * Raw list of a chunk's reputations, built by the reputation collector.
 */
package com.lanretro.starmobile.stapler;

import java.util.List;

public interface FileReputationResult {
    List getFileReputations();

    void setFileReputations(List fileReputations);
}
