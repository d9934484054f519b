/*
 * Holds the PID and ps-reported name of one child of the current process, as collected by
 * HangWorkaround.listChildProcesses.
 */
package com.lanretro.starmobile.stapler.jarjar.engine;

public final class ChildProcess {
    private int pid;
    private String name;

    public ChildProcess(int pid, String name) {
        this.pid = pid;
        this.name = name;
    }

    public final int getPid() {
        return this.pid;
    }

    public final String getName() {
        return this.name;
    }
}
