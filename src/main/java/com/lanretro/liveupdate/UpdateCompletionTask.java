/*
 * Posted to the status handler after the updater's last report; running it ends the client's
 * session through onWorkerExit.
 */
package com.lanretro.liveupdate;

class UpdateCompletionTask implements Runnable {
    final ComponentUpdater updater;

    UpdateCompletionTask(ComponentUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void run() {
        this.updater.control.onWorkerExit();
    }
}
