/*
 * Stand-in for the outside reputation engine. The build packs stubs/engines/beryllium into
 * BerylliumCore.jar, off the app's class path, so the proxies load it from the jar. The engine
 * asks its server (setting 1) for each file: GET <server>/<sha-256 hex of the file> answers the
 * payload (status 1, version 3) or 404 for an unknown file (status 2). The engine sequence is the
 * jar's "sequence" entry.
 */
package com.lanretro.starmobile.beryllium;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BerylliumEntryPoint {
    static final int SEQUENCE = readSequence();

    private BerylliumEntryPoint() {
    }

    public static BerylliumFactory getEngineFactory(Context context) {
        return new Factory();
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static int readSequence() {
        try {
            return Integer.parseInt(new String(readAll(BerylliumEntryPoint.class.getResourceAsStream("sequence")), "UTF-8").trim());
        } catch (Exception e) {
            throw new IllegalStateException("The engine jar has no sequence entry", e);
        }
    }

    static final class Factory implements BerylliumFactory {
        public Beryllium createBeryllium() {
            return new HttpReputationEngine();
        }

        public FileInfo createFileInfo() {
            return new Values();
        }

        public FileReputation createFileReputation() {
            return new Values();
        }

        public FileReputationInput createFileReputationInput() {
            return new Input();
        }

        public FileReputationResult createFileReputationResult() {
            return new Result();
        }

        public FileReputationTask createFileReputationTask() {
            return new Task();
        }

        public LiveUpdatePackage createLiveUpdatePackage() {
            return new Package();
        }

        /** The engine keeps no state between queries. */
        public BerylliumScanState createScanState(BerylliumScanState state) {
            return state;
        }
    }

    static final class Values implements FileInfo, FileReputation {
        private final Map<Integer, Object> values = new HashMap<Integer, Object>();

        public synchronized Object get(int key) {
            return values.get(key);
        }

        public synchronized void set(int key, Object value) {
            values.put(key, value);
        }
    }

    static final class Input implements FileReputationInput {
        private List fileInfos = new ArrayList();

        public List getFileInfos() {
            return fileInfos;
        }

        public void setFileInfos(List fileInfos) {
            this.fileInfos = fileInfos;
        }

        /** Answers come from a local server; there is no time limit to apply. */
        public void setTimeout(long timeout) {
        }
    }

    static final class Result implements FileReputationResult {
        final List reputations = new ArrayList();

        public List getFileReputations() {
            return reputations;
        }
    }

    static final class Task implements FileReputationTask {
        private FileReputationInput input;

        public FileReputationInput getFileReputationInput() {
            return input;
        }

        public void setFileReputationInput(FileReputationInput input) {
            this.input = input;
        }
    }

    static final class Package implements LiveUpdatePackage {
        private String product;
        private long sequence;
        private String version;
        private String language;

        public String getProduct() {
            return product;
        }

        public void setProduct(String product) {
            this.product = product;
        }

        public long getSequenceNumber() {
            return sequence;
        }

        public void setSequenceNumber(long sequence) {
            this.sequence = sequence;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getLanguage() {
            return language;
        }

        public void setLanguage(String language) {
            this.language = language;
        }
    }
}
