/*
 * Stand-in for the outside Mobile Security Engine. The build packs stubs/engines/mse into
 * MobileSecurityEngine.jar, off the app's class path, so the proxies load it from the jar. The
 * scanner reports a file as malware when the SHA-256 of its content is listed in its definitions
 * (malwaredefs.bin); the MUD detector scores its parameters with the tree of mudtreedata.bin.
 * The engine sequence is the jar's "sequence" entry.
 */
package com.lanretro.starmobile.engine;

import android.content.Context;

import com.lanretro.starmobile.mud.MudDetector;
import com.lanretro.starmobile.mud.MudParameter;

import java.util.HashMap;
import java.util.Map;

public final class MobileSecurityEngineEntryPoint {
    static final int SEQUENCE = EngineData.readSequence(MobileSecurityEngineEntryPoint.class);

    private MobileSecurityEngineEntryPoint() {
    }

    public static MobileSecurityEngineFactory getEngineFactory(Context context) {
        return new Factory();
    }

    static final class Factory implements MobileSecurityEngineFactory {
        @Override
        public LiveUpdatePackage createLiveUpdatePackage() {
            return new Package();
        }

        @Override
        public MudDetector createMud() {
            return new TreeDetector();
        }

        @Override
        public MudParameter createMudParameter() {
            return new Parameter();
        }

        /** The engine keeps no state between scans. */
        @Override
        public MseScanState createScanState(MseScanState state, int scanLevel) {
            return state;
        }

        @Override
        public MobileSecurityScanner createScanner() {
            return new DigestScanner();
        }
    }

    static final class Parameter implements MudParameter {
        private final Map<Integer, Object> values = new HashMap<Integer, Object>();

        @Override
        public Object get(int key) {
            return values.get(key);
        }

        @Override
        public void set(int key, Object value) {
            values.put(key, value);
        }
    }

    static final class Package implements LiveUpdatePackage {
        private String product;
        private long sequence;
        private String version;
        private String language;

        Package() {
        }

        Package(String product, long sequence) {
            this.product = product;
            this.sequence = sequence;
        }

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
