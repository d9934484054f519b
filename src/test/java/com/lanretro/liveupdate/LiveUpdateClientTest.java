package com.lanretro.liveupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.lanretro.gfs.TestPki;
import com.lanretro.liveupdate.security.SecurityChecker;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import servers.LiveUpdateServer;

@RunWith(RobolectricTestRunner.class)
public class LiveUpdateClientTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File served;
    private File update;
    private LiveUpdateServer server;

    @Before
    public void serveSignedUpdate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);

        TestPki pki = TestPki.builtIn();
        SecurityChecker.TRUSTED_ROOTS.add(pki.root.getEncoded());
        served = tmp.newFolder("served");
        File defs = tmp.newFile("defs.dat");
        Files.write(defs.toPath(), "definitions".getBytes("UTF-8"));
        update = new File(served, "update5.zip");
        File extra = tmp.newFolder("extra");
        Files.write(new File(extra, "more.dat").toPath(), "more".getBytes("UTF-8"));
        TestPki.zip(update, defs, extra);
        File tri = tmp.newFile("liveupdt.tri");
        Files.write(tri.toPath(), "[Item1]\nItemSeqName=defs\nItemSeqData=5\nFileName=update5.zip\n".getBytes("UTF-8"));
        File grd = tmp.newFile("lu.grd");
        pki.writeGuard(grd, tri, update);
        TestPki.zip(new File(served, "defs$5fpack_1_en_livetri.zip"), tri, grd, new File(tmp.getRoot(), "lu.sig"));
        server = new LiveUpdateServer(served, 0);
    }

    @After
    public void stop() {
        server.close();
        SecurityChecker.TRUSTED_ROOTS.clear();
    }

    /** Runs one update of component "defs_pack" v1 installed at the given sequence; returns the status reports. */
    private List<HashMap<String, String>> run(String sequence) throws Exception {
        HashMap<String, String> component = new HashMap<String, String>();
        component.put("lu.registration.component_product_id", "defs_pack");
        component.put("lu.registration.component_product_version", "1");
        component.put("lu.registration.component_product_language", "en");
        component.put("lu.registration.component_sequence_number", sequence);
        component.put("lu.registration.component_need_upgrade", "true");
        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("lu.settings.server_address", server.getUrl());
        settings.put("lu.settings.wifi_only", "false");
        settings.put("lu.settings.internal_storage_only", "true");

        final List<HashMap<String, String>> statuses = new ArrayList<HashMap<String, String>>();
        new LiveUpdateClient(RuntimeEnvironment.getApplication(), component, settings).startUpdate(report -> {
            if ("lu.observer.liveupdate_state_type_status".equals(report.get("lu.observer.liveupdate_state_type"))) {
                statuses.add(report);
            }
        });
        for (int i = 0; i < 400 && (statuses.isEmpty() || !statuses.get(statuses.size() - 1)
                .get("lu.observer.component_status").equals("lu.observer.status.liveupdate_complete")); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("lu.observer.status.liveupdate_complete",
                statuses.get(statuses.size() - 1).get("lu.observer.component_status"));
        return statuses;
    }

    private static HashMap<String, String> find(List<HashMap<String, String>> statuses, String status) {
        for (HashMap<String, String> s : statuses) {
            if (("lu.observer.status." + status).equals(s.get("lu.observer.component_status"))) return s;
        }
        return null;
    }

    @Test
    public void newerUpdateIsDownloadedVerifiedAndUnpacked() throws Exception {
        HashMap<String, String> done = find(run("3"), "component_finish_download");
        assertEquals("5", done.get("lu.observer.component_sequence_number"));
        File defs = new File(done.get("lu.observer.component_patch_folder"), "defs.dat");
        assertEquals("definitions", new String(Files.readAllBytes(defs.toPath()), "UTF-8"));
        File more = new File(done.get("lu.observer.component_patch_folder"), "extra/more.dat");
        assertEquals("more", new String(Files.readAllBytes(more.toPath()), "UTF-8"));
    }

    @Test
    public void currentComponentIsNotDownloaded() throws Exception {
        List<HashMap<String, String>> statuses = run("5");
        assertEquals("5", find(statuses, "component_already_latest").get("lu.observer.component_sequence_number"));
        assertNull(find(statuses, "component_downloading_update"));
    }

    @Test
    public void updateAlteredAfterSigningIsRejected() throws Exception {
        Files.write(update.toPath(), "tampered".getBytes("UTF-8"), java.nio.file.StandardOpenOption.APPEND);
        HashMap<String, String> error = find(run("3"), "error_component_while_update");
        assertEquals("EES_UNTRUSTED_PACKAGE", error.get("lu.observer.component_error_message"));
    }
}
