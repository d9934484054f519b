/*
 * Builds the environment the SDK tests run in and records what the SDK reports back. The
 * constructor clears the SDK's static state and fakes battery and storage. It then creates the
 * served and scanned folders with their reputation payloads, starts one local server, and writes
 * the settings file that points both lookups at that server. Each callback appends one line to
 * events and prints it. saw and count search those lines by prefix, and await pumps the main
 * looper until a condition over them holds. Construct it before SymATK.initialize and call close
 * afterwards.
 */
package com.lanretro.symatk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.lanretro.gfs.TestPki;
import com.lanretro.liveupdate.security.SecurityChecker;
import com.lanretro.starmobile.stapler.LiveUpdatePackage;
import com.lanretro.starmobile.stapler.reputation.Payloads;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.codec.digest.DigestUtils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import servers.LiveUpdateServer;

/**
 * What a host sets up around the SDK: the settings file pointing the reputation service and
 * LiveUpdate at one local server, which serves reputation payloads by file digest and signed
 * update packages; a folder with a clean and a listed file; callbacks that record and print.
 */
class SdkFixture implements ScannerInitializeCallback, ScannerCallback, DownloaderCallback {
    /**
     * Content of listed.apk, which the scans report as malware.
     */
    static final String LISTED = "stand-in malware sample\n";
    /**
     * Content of clean.apk; serveDefinitionsUpdate(CLEAN) lists its digest, so a scan after the
     * update flags it.
     */
    static final String CLEAN = "a clean file\n";
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because callbacks may arrive off the test thread; iterating still needs the
     * list's own lock, which saw and count take.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * served is the server's root, where reputation payloads and update archives go; folder is
     * what the scans read.
     */
    final File served, folder;
    final LiveUpdateServer server;
    private final File work;
    /**
     * Written by the test thread and read inside onScannerAPKInsightData, hence volatile.
     */
    volatile boolean cancelOnInsight;

    SdkFixture(File work) throws Exception {
        this.work = work;
        // Resets the SDK's static fields, so every fixture starts from an uninitialized SDK
        // whatever an earlier test left in them; initCount goes back to 0 so the
        // initialize/uninitialize counting starts fresh.
        for (String f : new String[] {"wrapper", "appContext"}) {
            set(SymATK.class, f, null);
        }
        set(Scanner.class, "executor", null);
        set(Scanner.class, "initCount", 0);
        // A sticky battery broadcast at 80 of 100 and registered stats for the data directory give
        // the SDK a battery level and free space to read.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        served = mkdir(new File(work, "served"));
        folder = mkdir(new File(work, "folder"));
        write(new File(folder, "clean.apk"), CLEAN, 30);
        write(new File(folder, "listed.apk"), LISTED, 50);
        server = new LiveUpdateServer(served, 0);
        // Written only once the server exists, because it embeds the server's URL under both the
        // stapler and liveupdate keys.
        Files.write(new File(Environment.getExternalStorageDirectory(), "symantecnmsaddress.txt").toPath(),
                ("stapler=" + server.getUrl() + "\nliveupdate=" + server.getUrl() + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Passes null as the instance, so this works only on static fields, private ones included.
     */
    private static void set(Class<?> c, String field, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static File mkdir(File dir) {
        dir.mkdirs();
        return dir;
    }

    /** Writes a file and serves the reputation the service gives its digest (a security score). */
    File write(File file, String text, int score) throws IOException {
        // Payloads.serve writes the file and also places its reputation payload, stamped with the
        // current time, under served.
        return Payloads.serve(file, text, served, score, System.currentTimeMillis());
    }

    /** Installs a package whose APK is the given file. */
    void install(String packageName, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // publicSourceDir points at the given file, so scanning the package reads that file;
        // installing from listed.apk makes the package itself report malware.
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Serves a signed update of the scanner's definitions package the stapler lists to a new
     * sequence, whose definitions list the given text's digest.
     */
    void serveDefinitionsUpdate(String listedText) throws Exception {
        TestPki pki = TestPki.builtIn();
        // The test PKI's root joins the static trusted roots so the guard's signature is accepted;
        // close clears it again.
        SecurityChecker.TRUSTED_ROOTS.add(pki.root.getEncoded());
        File dir = mkdir(new File(work, "lu"));
        File defs = new File(dir, "malwaredefs.bin");
        // A sequence line, then the digest of listedText paired with a new threat name that the
        // following scan reports.
        Files.write(defs.toPath(), ("2015081002\n" + DigestUtils.sha256Hex(listedText) + " 2002 Stand-in.New\n")
                .getBytes(StandardCharsets.UTF_8));
        File update = new File(served, "defs2015081002.zip");
        // The archive goes under served with the exact file name the tri file gives, so the
        // downloader can fetch it after reading the tri.
        TestPki.zip(update, defs);
        File tri = new File(dir, "liveupdt.tri");
        Files.write(tri.toPath(), "[Item1]\nItemSeqName=defs\nItemSeqData=2015081002\nFileName=defs2015081002.zip\n"
                .getBytes(StandardCharsets.UTF_8));
        File grd = new File(dir, "lu.grd");
        // The guard covers both the tri and the update archive, so both must be final before this
        // call.
        pki.writeGuard(grd, tri, update);
        // Needs SymATK initialized, since the component list comes from the stapler wrapper.
        for (LiveUpdatePackage p : SymATK.getStaplerWrapper().getLiveupdateComponents()) {
            if (p.getProduct().endsWith("Definitions")) {
                // Lowercases the product name and escapes its underscores and spaces; for example,
                // Some_Thing Definitions becomes some$5fthing$20definitions, and
                // _version_language_livetri.zip, also lowercased, is appended.
                String id = p.getProduct().toLowerCase().replace("_", "$5f").replace(" ", "$20");
                TestPki.zip(new File(served, id + "_" + p.getVersion().toLowerCase() + "_" + p.getLanguage().toLowerCase()
                        + "_livetri.zip"), tri, grd, new File(dir, "lu.sig"));
            }
        }
    }

    void close() {
        server.close();
        // Clearing the static roots keeps one test's PKI from being accepted in the next.
        SecurityChecker.TRUSTED_ROOTS.clear();
    }

    /** Runs the main looper, where the callbacks arrive, until the condition holds (20 s at most). */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of 20 ms give the 20 s limit; each round first runs whatever is queued on
        // the main looper, where the callbacks are delivered.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle and check catch a callback queued during the final sleep; on timeout this
        // returns false rather than throwing, and callers assert on it.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    boolean saw(String prefix) {
        // A prefix match over all events, so saw("onScannerCompleted") is true after any earlier
        // completion, not just the latest.
        synchronized (events) {
            for (String e : events) {
                if (e.startsWith(prefix)) return true;
            }
        }
        return false;
    }

    int count(String prefix) {
        int n = 0;
        synchronized (events) {
            for (String e : events) {
                if (e.startsWith(prefix)) n++;
            }
        }
        return n;
    }

    private void event(String e) {
        events.add(e);
        System.out.println(e);
    }

    @Override public void onScannerInitializeCompleted() { event("onScannerInitializeCompleted"); }

    @Override public void onScannerMalwareFound(Scanner s, String item, Bundle details) {
        // Reports the item together with the name and vid from the details bundle.
        event("onScannerMalwareFound " + item + " name=" + details.getString("name") + " vid=" + details.getInt("vid"));
    }

    @Override public void onScannerProgress(int percent, String item) { event("onScannerProgress " + percent + " " + item); }

    @Override public void onScannerAPKInsightData(Scanner s, ThreatInfo info) {
        // Prints item, threat type and rating, with rating=none when there is no malware info; the
        // tests match prefixes such as "onScannerAPKInsightData <path> NonInstalledFile
        // rating=20".
        event("onScannerAPKInsightData " + info.mPackageOrPath + " " + info.mType
                + " rating=" + (info.mMalwareInfo == null ? "none" : info.mMalwareInfo.mSecurityRating));
        // Cancels from inside the insight callback, so the cancelled scan stops at its first
        // insight.
        if (cancelOnInsight) s.cancel();
    }

    @Override public void onScannerCompleted(Scanner s) { event("onScannerCompleted"); }

    @Override public void onScannerItemNotFound(Scanner s, String item) { event("onScannerItemNotFound " + item); }

    @Override public void onDownloaderProgress(int percent) { event("onDownloaderProgress " + percent); }

    @Override public void onDownloaderSucceeded(Downloader d, boolean patched) {
        event("onDownloaderSucceeded patched=" + patched + " success=" + names(d.getSuccessPackages())
                + " failed=" + names(d.getFailPackages()));
    }

    private static String names(List<LiveUpdatePackage> packages) {
        List<String> names = new ArrayList<String>();
        if (packages != null) {
            // A null list prints as [] and a null element as null, each package as
            // product@sequence.
            for (LiveUpdatePackage p : packages) names.add(p == null ? "null" : p.getProduct() + "@" + p.getSequenceNumber());
        }
        return names.toString();
    }

    @Override public void onDownloaderFailed(Downloader d) { event("onDownloaderFailed"); }
}
