/*
 * Stand-in for the outside Mobile Security Engine (see MobileSecurityEngineEntryPoint): its data
 * files. A data file is a text file whose first line is its sequence number; an update keeps a copy
 * in the engine's storage directory with the update's product name beside it (<file>.product).
 */
package com.lanretro.starmobile.engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

final class EngineData {
    static final Charset UTF8 = Charset.forName("UTF-8");

    final String product;
    final long sequence;
    /** The lines after the sequence, blank ones left out. */
    final List<String> lines = new ArrayList<String>();

    private EngineData(String product, List<String> all) {
        this.product = product;
        this.sequence = Long.parseLong(all.get(0).trim());
        for (String line : all.subList(1, all.size())) {
            if (line.trim().length() > 0) {
                lines.add(line.trim());
            }
        }
    }

    /** The copy kept in storage, or null when there is none. */
    static EngineData stored(File storage, String name) throws IOException {
        File file = new File(storage, name);
        if (!file.isFile()) {
            return null;
        }
        File product = new File(storage, name + ".product");
        return new EngineData(product.isFile() ? new String(Files.readAllBytes(product.toPath()), UTF8) : null,
                Files.readAllLines(file.toPath(), UTF8));
    }

    /** Keeps the update's file in storage and returns it. */
    static EngineData keep(File contents, File storage, String name, String product) throws IOException {
        File source = new File(contents, name);
        Files.copy(source.toPath(), new File(storage, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.write(new File(storage, name + ".product").toPath(), product.getBytes(UTF8));
        return stored(storage, name);
    }

    static List<LiveUpdatePackage> packages(EngineData data) {
        List<LiveUpdatePackage> packages = new ArrayList<LiveUpdatePackage>();
        if (data != null && data.product != null) {
            MobileSecurityEngineEntryPoint.Package pkg = new MobileSecurityEngineEntryPoint.Package(data.product, data.sequence);
            // the version and language LiveUpdate registers the definitions under
            pkg.setVersion("2.5");
            pkg.setLanguage("SymAllLanguages");
            packages.add(pkg);
        }
        return packages;
    }

    static String sha256(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static int readSequence(Class<?> entryClass) {
        InputStream in = entryClass.getResourceAsStream("sequence");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return Integer.parseInt(new String(out.toByteArray(), UTF8).trim());
        } catch (Exception e) {
            throw new IllegalStateException("The engine jar has no sequence entry", e);
        }
    }
}
