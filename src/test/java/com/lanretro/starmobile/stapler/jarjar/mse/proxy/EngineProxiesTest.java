package com.lanretro.starmobile.stapler.jarjar.mse.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.lanretro.starmobile.beryllium.Beryllium;
import com.lanretro.starmobile.engine.LiveUpdatePackage;
import com.lanretro.starmobile.engine.MobileSecurityEngineException;
import com.lanretro.starmobile.engine.MobileSecurityScanner;
import com.lanretro.starmobile.mud.MudDetector;
import com.lanretro.starmobile.mud.MudParameter;
import com.lanretro.starmobile.stapler.jarjar.beryllium.proxy.BerylliumFactoryProxy;
import com.lanretro.starmobile.stapler.jarjar.engine.LocalDexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineProxiesTest {
    private static final String ENGINE_JAR = "/com/lanretro/starmobile/stapler/jarjar/mse/proxy/data/engine/MobileSecurityEngine.jar";
    private static final String CORE_JAR = "/com/lanretro/starmobile/stapler/jarjar/beryllium/proxy/data/BerylliumCore.jar";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private File mseDir;
    private File listed;
    private File clean;

    @Before
    public void setUp() throws Exception {
        mseDir = tmp.newFolder("mse");
        listed = file("listed.apk", "stand-in malware sample\n");
        clean = file("clean.apk", "a clean file\n");
    }

    private File file(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static Map<Integer, Object> request(File f) {
        return Collections.<Integer, Object>singletonMap(1, f.getPath());
    }

    /** A bundled engine jar with another sequence entry, alone in a new folder. */
    private File engineJar(String resource, String dir, int sequence) throws Exception {
        File out = new File(tmp.newFolder(dir), resource.substring(resource.lastIndexOf('/') + 1));
        try (ZipInputStream zip = new ZipInputStream(MseFactoryProxy.class.getResourceAsStream(resource));
                ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                zos.putNextEntry(new ZipEntry(entry.getName()));
                zos.write(entry.getName().endsWith("/sequence") ? (sequence + "\n").getBytes(StandardCharsets.UTF_8) : zip.readAllBytes());
            }
        }
        return out.getParentFile();
    }

    @Test
    public void initializeLoadsTheEnginesFromTheirJarsAndScans() throws Exception {
        MseFactoryProxy factory = new MseFactoryProxy(context, mseDir);
        MobileSecurityScanner scanner = factory.createScanner();
        MudDetector mud = factory.createMud();
        scanner.initialize(mseDir);
        mud.initialize(mseDir);
        assertTrue(factory.factory.getClass().getClassLoader() instanceof LocalDexClassLoader);
        assertEquals(2015071301, scanner.getProperty(2));

        List<Map> hits = scanner.malwareScanFile(request(listed));
        assertEquals(1, hits.size());
        assertEquals("Stand-in.Malware.Sample", hits.get(0).get(2));
        assertTrue(scanner.malwareScanFile(request(clean)).isEmpty());

        MudParameter parameter = factory.createMudParameter();
        parameter.set(2, 3);
        parameter.set(3, 0);
        assertEquals(-50, mud.detect(parameter));

        // the sequence is an entry of the engine's jar only
        File berylliumDir = tmp.newFolder("beryllium");
        Beryllium beryllium = new BerylliumFactoryProxy(context, berylliumDir).createBeryllium();
        beryllium.initialize(berylliumDir);
        assertEquals(2015073101, beryllium.getProperty(2));
    }

    @Test
    public void engineUpdateTakesANewerJarAndRefusesAnOlderOne() throws Exception {
        MseFactoryProxy factory = new MseFactoryProxy(context, mseDir);
        MobileSecurityScanner scanner = factory.createScanner();
        factory.createMud().initialize(mseDir);
        scanner.initialize(mseDir);
        Object builtIn = factory.factory;
        LiveUpdatePackage pkg = factory.createLiveUpdatePackage();
        pkg.setProduct(((List<LiveUpdatePackage>) scanner.getProperty(5)).get(0).getProduct());

        pkg.setSequenceNumber(2015071302);
        scanner.onLiveUpdate(pkg, engineJar(ENGINE_JAR, "newer", 2015071302));
        assertEquals(2015071302, scanner.getProperty(2));
        assertNotSame(builtIn.getClass(), factory.factory.getClass());

        // the package claims a newer engine, the jar's engine is older
        pkg.setSequenceNumber(2015071303);
        try {
            scanner.onLiveUpdate(pkg, engineJar(ENGINE_JAR, "older", 2015071300));
            fail();
        } catch (MobileSecurityEngineException e) {
            assertEquals(3, e.getErrorCode());
        }
        assertEquals(2015071302, scanner.getProperty(2));
        assertEquals(1, scanner.malwareScanFile(request(listed)).size());

        File berylliumDir = tmp.newFolder("beryllium");
        BerylliumFactoryProxy berylliumFactory = new BerylliumFactoryProxy(context, berylliumDir);
        Beryllium beryllium = berylliumFactory.createBeryllium();
        beryllium.initialize(berylliumDir);
        com.lanretro.starmobile.beryllium.LiveUpdatePackage core = berylliumFactory.createLiveUpdatePackage();
        core.setProduct(((List<com.lanretro.starmobile.beryllium.LiveUpdatePackage>) beryllium.getProperty(1)).get(0).getProduct());
        core.setSequenceNumber(2015073102);
        beryllium.onLiveUpdate(core, engineJar(CORE_JAR, "core", 2015073102));
        assertEquals(2015073102, beryllium.getProperty(2));
    }
}
