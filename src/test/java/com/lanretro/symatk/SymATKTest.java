/*
 * Tests the scanner SDK against SdkFixture's local server. Before each test, a fresh fixture is
 * built, SymATK and the scanner are initialized, and the test waits for the init callback. The
 * tests cover initialize/uninitialize counting, item syntax, batch scans over files and packages,
 * cancellation, and patching the definitions from a download.
 */
package com.lanretro.symatk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanretro.symatk.exception.InvalidArgumentException;
import com.lanretro.symatk.exception.ScannerNotInitializedException;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SymATKTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private SdkFixture sdk;

    @Before
    public void initialize() throws Exception {
        sdk = new SdkFixture(tmp.getRoot());
        SymATK.initialize(sdk.context, Object.class);
        Scanner.initialize(sdk);
        // Fails after the 20 s wait if initialization never reports completion.
        assertTrue(SdkFixture.await(() -> sdk.saw("onScannerInitializeCompleted")));
    }

    @After
    public void close() {
        sdk.close();
    }

    /**
     * Accepts any completion seen so far, so it is only usable for the first scan in a test.
     */
    private void scan(String... items) throws Exception {
        new Scanner(Arrays.asList(items), sdk);
        assertTrue(SdkFixture.await(() -> sdk.saw("onScannerCompleted")));
    }

    @Test
    public void initializeStartsTheStaplerOnTheAppStorageAndUninitializeStopsIt() {
        assertTrue(new File(sdk.context.getFilesDir().getParentFile(), "storage").isDirectory());
        assertTrue(SymATK.getStaplerWrapper().isInitialized());
        // Initializations are counted: after a second initialize, one uninitialize leaves the
        // stapler running and only the last matching one stops it.
        Scanner.initialize(sdk);
        Scanner.uninitialize();
        assertTrue(SymATK.getStaplerWrapper().isInitialized());
        Scanner.uninitialize();
        assertFalse(SymATK.getStaplerWrapper().isInitialized());
        // Once fully uninitialized, constructing a Scanner throws instead of queuing a scan.
        try {
            new Scanner(Collections.singletonList("fs:" + sdk.folder), sdk);
            fail("scanned after the last uninitialize");
        } catch (ScannerNotInitializedException expected) {
        }
    }

    @Test
    public void batchScanRatesFilesAndPackagesWithTheEnginesAndTheReputationServer() throws Exception {
        File tree = SdkFixture.mkdir(new File(tmp.getRoot(), "tree/sub"));
        sdk.write(new File(tree, "deep.jar"), "deep clean jar\n", 40);
        sdk.install("com.example.listed", new File(sdk.folder, "listed.apk"));
        sdk.install("com.example.cleanapp", new File(sdk.folder, "clean.apk"));
        // fs: scans the folder itself, fsr: reaches deep.jar under tree/sub from the given parent,
        // the apk: item names the package with escaped dots, and apkr: matches
        // com.example.cleanapp by its trailing *.
        scan("fs:" + sdk.folder, "fsr:" + tree.getParent(), "apk:com\\.example\\.listed", "apkr:com.example.clean*");

        // Five insights: clean.apk, listed.apk, deep.jar and the two installed packages.
        assertEquals(5, sdk.count("onScannerAPKInsightData"));
        assertTrue(sdk.saw("onScannerAPKInsightData " + tree + "/deep.jar NonInstalledFile"));
        // the reputation server of the settings file rated the clean file (a local scan alone gives 10)
        assertTrue(sdk.saw("onScannerAPKInsightData " + sdk.folder + "/clean.apk NonInstalledFile rating=20"));
        assertTrue(sdk.saw("onScannerAPKInsightData com.example.cleanapp InstalledNonSystemApp"));
        // Both listed.apk and the package installed from it are reported.
        assertEquals(2, sdk.count("onScannerMalwareFound"));
        assertTrue(sdk.saw("onScannerMalwareFound " + sdk.folder + "/listed.apk name=Stand-in.Malware.Sample"));
        assertTrue(sdk.saw("onScannerMalwareFound com.example.listed name=Stand-in.Malware.Sample"));
        assertTrue(sdk.saw("onScannerProgress"));
        // Completion must come after every insight and progress event.
        assertEquals("onScannerCompleted", sdk.events.get(sdk.events.size() - 1));
    }

    @Test
    public void listedFileWithAColonInItsNameIsReportedByItsWholePath() throws Exception {
        File odd = new File(sdk.folder, "odd:name.apk");
        sdk.write(odd, SdkFixture.LISTED, 50);
        // Only the first colon separates the prefix, so the reported item is the whole path,
        // odd:name.apk included.
        scan("fs:" + odd);
        assertTrue(sdk.events.toString(), sdk.saw("onScannerMalwareFound " + odd + " name=Stand-in.Malware.Sample"));
    }

    @Test
    public void invalidItemsAreRefused() {
        // Each is refused: a URL, a bare path with no prefix, and an uppercase FS: prefix; the
        // valid item ahead of the bad one does not save the list.
        for (String item : new String[] {"http://example/a.apk", "/sdcard/a.apk", "FS:/sdcard"}) {
            try {
                new Scanner(Arrays.asList("fs:" + sdk.folder, item), sdk);
                fail(item);
            } catch (InvalidArgumentException expected) {
            }
        }
    }

    @Test
    public void cancelledScanStopsReportingAndFreesTheScanner() throws Exception {
        // 40 extra files plus clean.apk and listed.apk make 42 files per folder scan.
        for (int i = 0; i < 40; i++) {
            sdk.write(new File(sdk.folder, "file" + i + ".apk"), "file " + i + "\n", 30);
        }
        sdk.cancelOnInsight = true;
        final Scanner first = new Scanner(Collections.singletonList("fs:" + sdk.folder), sdk);
        // The first scan cancels itself from its first insight; waiting on mCancel confirms the
        // cancellation was requested.
        assertTrue(SdkFixture.await(() -> first.mCancel.get()));
        // nothing of the cancelled scan arrives after its first insight, not even its completion;
        // the batch thread is free again and runs two scans queued together
        sdk.cancelOnInsight = false;
        new Scanner(Collections.singletonList("fs:" + sdk.folder), sdk);
        new Scanner(Collections.singletonList("fs:" + sdk.folder), sdk);
        assertTrue(SdkFixture.await(() -> sdk.count("onScannerCompleted") == 2));
        // One insight from the cancelled scan plus 42 from each later scan: 1 + 2 * 42 = 85.
        assertEquals(1 + 2 * 42, sdk.count("onScannerAPKInsightData"));
    }

    @Test
    public void downloaderPatchesTheListedDefinitionsFromLiveUpdate() throws Exception {
        // Serves definitions that list the clean file's digest, so the patch changes a verdict the
        // test can observe.
        sdk.serveDefinitionsUpdate(SdkFixture.CLEAN);
        new Downloader(sdk);
        // Waits for either outcome, so a failure ends the wait early and the next assertion prints
        // the events.
        assertTrue(SdkFixture.await(() -> sdk.saw("onDownloaderSucceeded") || sdk.saw("onDownloaderFailed")));
        assertTrue(sdk.events.toString(), sdk.saw("onDownloaderSucceeded patched=true success=["));
        assertTrue(sdk.saw("onDownloaderProgress 100"));
        // the clean file is now listed by the patched definitions
        scan("fs:" + new File(sdk.folder, "clean.apk"));
        assertTrue(sdk.saw("onScannerMalwareFound " + sdk.folder + "/clean.apk name=Stand-in.New"));
    }
}
