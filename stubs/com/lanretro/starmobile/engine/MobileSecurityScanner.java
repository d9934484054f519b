/* Stand-in for the outside engine API (interfaces of the loaded MSE engine): members as the proxies and stapler call them. */
package com.lanretro.starmobile.engine;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Properties: 2 the engine sequence (Integer), 5 the List of LiveUpdatePackage the engine holds.
 * Setting 2 is the language.
 */
public interface MobileSecurityScanner {
    long getDefinitionSequenceNumber(int detectorId);
    Map getGreywareDetails(String locale, String threatName);
    Object getProperty(int id);
    Object getSetting(int id);
    /** Reads the definitions kept in the storage directory; code 4 when there are none. */
    void initialize(File storageDirectory) throws MobileSecurityEngineException;
    void loadDefinitions(File definitions);
    void loadDefinitions(List definitions);
    /**
     * Request key 1 is the file path. Each detection is a Map: 1 id, 2 name, 3 type, 4 super name,
     * 5 behaviors (greyware only), 6 category, 7 custom flag.
     */
    List malwareScanFile(Map request) throws MobileSecurityEngineException;
    void onLiveUpdate(LiveUpdatePackage pkg, File contents) throws MobileSecurityEngineException;
    List refineBehaviors(List behaviors);
    void setSetting(int id, Object value);
}
