/*
 * Holds the list of reputations for a finished request and hands back the same list reference,
 * with no copy, check or lock.
 */
package com.lanretro.starmobile.stapler.core;

import com.lanretro.starmobile.stapler.FileReputationResult;

import java.util.List;

public final class FileReputationResultImpl implements FileReputationResult {
    private List fileReputations;

    @Override
    public final List getFileReputations() {
        return this.fileReputations;
    }

    @Override
    public final void setFileReputations(List fileReputations) {
        this.fileReputations = fileReputations;
    }
}
