/*
 * Task handle that pairs a request's input with the StaplerImpl that owns it. cancel passes the
 * task to the owner's cancelTask; until setOwner has been called, it only logs a warning.
 */
package com.lanretro.starmobile.stapler.core;

import com.lanretro.starmobile.stapler.FileReputationInput;
import com.lanretro.starmobile.stapler.FileReputationTask;
import com.lanretro.starmobile.stapler.Stapler;
import com.lanretro.starmobile.stapler.util.StaplerLogger;

public final class FileReputationTaskImpl implements FileReputationTask {
    private FileReputationInput input;
    private StaplerImpl owner;

    public final void setOwner(Stapler owner) {
        // Because of the cast, any Stapler that is not a StaplerImpl throws ClassCastException
        // here. A null owner passes the cast and leaves cancel only logging.
        this.owner = (StaplerImpl) owner;
    }

    @Override
    public final void cancel() {
        if (this.owner == null) {
            StaplerLogger.getInstance().warn("Cann't cancel this task as the owner stapler is null");
        } else {
            this.owner.cancelTask(this);
        }
    }

    @Override
    public final FileReputationInput getFileReputationInput() {
        return this.input;
    }

    @Override
    public final void setFileReputationInput(FileReputationInput input) {
        this.input = input;
    }
}
