/*
 * Creates a class loader on a background thread and recovers if that work hangs. Each attempt
 * starts a LoaderTask that shares one LoaderHandoff, then waits up to a timeout for a published
 * loader. On timeout it finds this app's process name, lists child processes through ps, and kills
 * the children that carry the same name. It then joins the thread and abandons it if it is still
 * running. Up to 10 attempts run under a static lock, and the winning attempt index, the
 * abandoned-thread count and the elapsed time go into the LoadResult.
 */
package com.lanretro.starmobile.stapler.jarjar.engine;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import com.lanretro.starmobile.stapler.jarjar.common.util.IoUtils;
import com.lanretro.starmobile.stapler.jarjar.core.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HangWorkaround {
    /**
     * Static, so createClassLoader calls on different instances still run one after another.
     */
    private static final Object LOCK = new Object();
    // Captures PID, parent PID and process name from a line of ps output.
    private static final Pattern PS_LINE_PATTERN = Pattern.compile("\\S+\\s+([0-9]+)\\s+([0-9]+)\\s+(?:\\S+\\s+)*(\\S+)$");
    /**
     * These package-private fields are read by LoaderTask on the background thread and are only
     * set in the constructor.
     */
    String classpath;
    String optimizedDir;
    String librarySearchPath;
    ClassLoader parentLoader;
    String className;

    private Context context;

    public HangWorkaround(Context context, String classpath, String optimizedDir, ClassLoader parentLoader, String className) {
        this.context = context;
        this.classpath = classpath;
        this.optimizedDir = optimizedDir;
        // No native library search path is ever passed to the loader.
        this.librarySearchPath = null;
        this.parentLoader = parentLoader;
        this.className = className;
    }

    /**
     * Compares this process's PID with ActivityManager's running app processes ("activity" is the
     * ACTIVITY_SERVICE key). Returns that entry's name, or null if the PID is not listed.
     */
    private String findProcessName() {
        int aPid = android.os.Process.myPid();
        Iterator it = ((ActivityManager)this.context.getSystemService("activity")).getRunningAppProcesses().iterator();

        while(it.hasNext()) {
            RunningAppProcessInfo aProcInfo = (RunningAppProcessInfo)it.next();
            if(aProcInfo.pid == aPid) {
                return aProcInfo.processName;
            }
        }

        Logger.getInstance().warn("Failed to find my process name.  Process ID: " + aPid);
        return null;
    }

    /**
     * Runs ps and keeps the lines whose parent-PID column equals this PID. The pattern takes the
     * first column as the user, then PID and PPID, and the last space-free token as the name. For
     * example, with our PID 1234, "u0_a5 4321 1234 1000 200 S app.name" yields ChildProcess(4321,
     * "app.name").
     */
    private static List listChildProcesses() throws EngineException {
        Object aProc = null;
        BufferedReader aIn = null;
        int aPid = android.os.Process.myPid();
        Logger.getInstance().debug("Looking for children of PID " + aPid);
        ArrayList children = new ArrayList();

        ArrayList aFound;
        try {
            aProc = Runtime.getRuntime().exec("ps");
            aIn = new BufferedReader(new InputStreamReader(((Process)aProc).getInputStream(), "UTF-8"));
            String aLine;
            String aLastLine = "";
            int aLineNo = 0;
            // Counted so that ps output in a format the pattern does not fit is reported, instead
            // of looking like a process without children.
            int aMatchedLines = 0;

            int aParentPid;
            String aProcessName;
            while((aLine = aIn.readLine()) != null) {
                ++aLineNo;
                Matcher aMatch = PS_LINE_PATTERN.matcher(aLine);
                if(aMatch.matches()) {
                    ++aMatchedLines;
                    aParentPid = Integer.parseInt(aMatch.group(2));
                    if(aParentPid == aPid) {
                        int aChildPid = Integer.parseInt(aMatch.group(1));
                        aProcessName = aMatch.group(3);
                        Logger.getInstance().debug("Found child process " + aChildPid + ", " + aProcessName);
                        children.add(new ChildProcess(aChildPid, aProcessName));
                    }
                }
                aLastLine = aLine;
            }

            // Raised only for five or more lines with no match. Shorter output without matches
            // simply returns an empty list.
            if(aLineNo >= 5 && aMatchedLines == 0) {
                throw new EngineException("Failed to match any lines from ps, the last one was \"" + aLastLine + "\"", ErrorCode.HANG_WORKAROUND_ERROR);
            }

            aFound = children;
        } catch (IOException ex) {
            // Output that cannot be read as UTF-8, or a failed exec, becomes
            // HANG_WORKAROUND_ERROR.
            throw new EngineException("IOException while calling PS to get child processes", ex, ErrorCode.HANG_WORKAROUND_ERROR);
        } finally {
            // Runs on every path, including the exceptions above, so the reader is closed and the
            // ps process destroyed.
            IoUtils.closeQuietly(aIn);
            if(aProc != null) {
                ((Process)aProc).destroy();
            }

        }

        return aFound;
    }

    /**
     * Returns the first loader published within the timeout, or one that arrives just before the
     * kill step. The timeout is 10 s for attempts 0 to 4 and grows by 5 s from attempt 5 on: 15 s
     * at attempt 5, up to 35 s at attempt 9. Throws HANG_WORKAROUND_ERROR if the process name is
     * unknown after a hang, or if all 10 attempts fail.
     */
    public final LoadResult createClassLoader(LoaderFactory loaderFactory) throws EngineException {
        synchronized(LOCK) {
            ElapsedTimer aTimer = new ElapsedTimer();
            // All attempts share one handoff and one task, so a loader published late by a thread
            // from an earlier attempt is picked up by a later wait.
            LoaderHandoff aHandoff = new LoaderHandoff();
            LoaderTask aLoader = new LoaderTask(this, loaderFactory, aHandoff);
            long aTimeout = 10000L;
            int aHangs = 0;
            String aProcessName = null;

            for(int aAttempt = 0; aAttempt < 10; ++aAttempt) {
                Thread aThread = new Thread(aLoader, "AndroidHandWorkaround" + aAttempt);
                aThread.start();
                if(aAttempt >= 5) {
                    aTimeout += 5000L;
                    Logger.getInstance().debug("Upping hang timeout to " + aTimeout + " milliseconds");
                }

                ClassLoader aChild = null;

                try {
                    // An interrupt leaves aChild null, so it is handled the same way as a timeout.
                    aChild = aHandoff.awaitLoader(aTimeout);
                } catch (InterruptedException ex) {
                    Logger.getInstance().error("Foreground thread interrupted while waiting for result", ex);
                }

                if(aChild != null) {
                    // aAttempt is zero-based, so a success on the first try records 0 in the
                    // stats.
                    return new LoadResult(aChild, aAttempt, aHangs, aTimer.elapsedMillis());
                }

                Logger.getInstance().debug("HangWorkaround iteration " + aAttempt + " appreads to have found a hang");
                // Looked up on the first hang only and reused for later attempts.
                if(aProcessName == null) {
                    aProcessName = this.findProcessName();
                }

                if(aProcessName == null) {
                    throw new EngineException("Failed to find my process name - HANG_WORKAROUND_ERROR", ErrorCode.HANG_WORKAROUND_ERROR);
                }

                List aPids = listChildProcesses();
                ArrayList aMatches = new ArrayList();
                Iterator it = aPids.iterator();

                while(it.hasNext()) {
                    ChildProcess aMatch = (ChildProcess)it.next();
                    // Only children whose ps name equals this app's process name are collected;
                    // children with other names are left running.
                    if(aMatch.getName().equals(aProcessName)) {
                        aMatches.add(Integer.valueOf(aMatch.getPid()));
                    }
                }

                if(aMatches.isEmpty()) {
                    Logger.getInstance().debug("Failed to find hung process to kill");
                } else {
                    if(aMatches.size() >= 2) {
                        Logger.getInstance().debug("Found " + aMatches.size() + " child processes to kill!");
                    }

                    // Either returns a loader that arrived in the meantime, or kills every matched
                    // PID and returns null. From then until the next task calls clearKilling,
                    // published loaders are dropped.
                    ClassLoader aResult = aHandoff.killHungProcesses(aMatches);
                    if(aResult != null) {
                        return new LoadResult(aResult, aAttempt, aHangs, aTimer.elapsedMillis());
                    }
                }

                try {
                    // Gives the thread another full timeout after the kill. A thread that is still
                    // alive is counted in aHangs and abandoned, but a loader it publishes later
                    // can still reach a later wait.
                    aThread.join(aTimeout);
                } catch (InterruptedException ex) {
                    Logger.getInstance().warn("Foreground thread interrupted while joining with background thread");
                }

                if(aThread.isAlive()) {
                    Logger.getInstance().warn("Failed to terminate hung thread, abandoning it");
                    ++aHangs;
                }
            }

            throw new EngineException("Failed to create class loader after 10 attempts", ErrorCode.HANG_WORKAROUND_ERROR);
        }
    }
}
