/*
 * Handle on a chunk query: its input, and cancel to stop it.
 */
package com.lanretro.starmobile.stapler;

public interface FileReputationTask {
    void cancel();

    FileReputationInput getFileReputationInput();

    void setFileReputationInput(FileReputationInput input);
}
