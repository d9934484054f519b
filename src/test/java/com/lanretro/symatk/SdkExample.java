/*
 * Drives the SDK end to end as a host app would, waiting after each asynchronous step for its
 * callback before starting the next: initialize, scan one folder, then download definitions.
 * SdkFixture supplies the context, the settings file, the local server and the callbacks that
 * record events.
 */
package com.lanretro.symatk;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK's example, what a host app does: initialize, scan a folder holding a clean and a listed
 * file, update the definitions from LiveUpdate, printing each callback. The engines are the
 * stand-ins and one local server (stubs/servers/LiveUpdateServer) answers both the reputation
 * queries and LiveUpdate. Run: mvn -B test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void run() throws Exception {
        SdkFixture host = new SdkFixture(tmp.getRoot());
        try {
            SymATK.initialize(host.context, Object.class);
            Scanner.initialize(host);
            // Scanning starts only after initialization has reported completion.
            SdkFixture.await(() -> host.saw("onScannerInitializeCompleted"));
            new Scanner(Collections.singletonList("fs:" + host.folder), host);
            SdkFixture.await(() -> host.saw("onScannerCompleted"));
            // Must come after initialization, because it reads the stapler's component list to
            // name the archives it serves.
            host.serveDefinitionsUpdate(SdkFixture.CLEAN);
            new Downloader(host);
            // Waits for either outcome, so a failed download ends the wait instead of running out
            // the 20 seconds.
            SdkFixture.await(() -> host.saw("onDownloaderSucceeded") || host.saw("onDownloaderFailed"));
            Scanner.uninitialize();
        } finally {
            // Stops the server and clears the trusted roots even when a step throws.
            host.close();
        }
    }
}
