/*
 * Stand-in for the outside Mobile Security Engine (see MobileSecurityEngineEntryPoint): the
 * scanner. Each line of malwaredefs.bin after the sequence is "<sha-256 hex> <threat id> <name>".
 */
package com.lanretro.starmobile.engine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DigestScanner implements MobileSecurityScanner {
    static final String DEFINITIONS = "malwaredefs.bin";

    private final Map<Integer, Object> settings = new HashMap<Integer, Object>();
    {
        // the language setting, English until the host sets another
        settings.put(2, "EN");
    }
    private final Map<String, String[]> threats = new HashMap<String, String[]>();
    private File storage;
    private EngineData definitions;

    private void use(EngineData data) {
        threats.clear();
        definitions = data;
        loadDefinitions(data.lines);
    }

    @Override
    public long getDefinitionSequenceNumber(int detectorId) {
        return definitions == null ? 0 : definitions.sequence;
    }

    /** These definitions hold no greyware. */
    @Override
    public Map getGreywareDetails(String locale, String threatName) {
        return new HashMap();
    }

    @Override
    public Object getProperty(int id) {
        if (id == 2) {
            return MobileSecurityEngineEntryPoint.SEQUENCE;
        }
        return id == 5 ? EngineData.packages(definitions) : null;
    }

    @Override
    public Object getSetting(int id) {
        return settings.get(id);
    }

    @Override
    public void initialize(File storageDirectory) throws MobileSecurityEngineException {
        storage = storageDirectory;
        EngineData data;
        try {
            data = EngineData.stored(storage, DEFINITIONS);
        } catch (IOException e) {
            throw new MobileSecurityEngineException("Unreadable definitions", e, 4);
        }
        if (data == null) {
            throw new MobileSecurityEngineException("No definitions in " + storage, 4);
        }
        use(data);
    }

    @Override
    public void loadDefinitions(File file) {
        try {
            use(EngineData.stored(file.getParentFile(), file.getName()));
        } catch (IOException e) {
            throw new IllegalArgumentException("Unreadable definitions " + file, e);
        }
    }

    @Override
    public void loadDefinitions(List lines) {
        for (Object line : lines) {
            String[] fields = ((String) line).split("\\s+", 3);
            threats.put(fields[0].toLowerCase(), new String[] {fields[1], fields[2]});
        }
    }

    @Override
    public List malwareScanFile(Map request) throws MobileSecurityEngineException {
        String path = (String) request.get(1);
        if (path == null) {
            throw new IllegalArgumentException("No file path in the request");
        }
        String[] threat;
        try {
            threat = threats.get(EngineData.sha256(new File(path)));
        } catch (IOException e) {
            throw new MobileSecurityEngineException("Cannot read " + path, e, 2);
        }
        List<Map<Integer, Object>> detections = new ArrayList<Map<Integer, Object>>();
        if (threat != null) {
            Map<Integer, Object> detection = new HashMap<Integer, Object>();
            detection.put(1, Integer.valueOf(threat[0]));
            detection.put(2, threat[1]);
            detection.put(3, "malware");
            detection.put(4, threat[1]);
            detections.add(detection);
        }
        return detections;
    }

    @Override
    public void onLiveUpdate(LiveUpdatePackage pkg, File contents) throws MobileSecurityEngineException {
        if (!new File(contents, DEFINITIONS).isFile()) {
            throw new MobileSecurityEngineException("No " + DEFINITIONS + " in " + contents, 1);
        }
        try {
            use(EngineData.keep(contents, storage, DEFINITIONS, pkg.getProduct()));
        } catch (IOException e) {
            throw new MobileSecurityEngineException(e, 2);
        }
    }

    @Override
    public List refineBehaviors(List behaviors) {
        return behaviors;
    }

    @Override
    public void setSetting(int id, Object value) {
        settings.put(id, value);
    }
}
