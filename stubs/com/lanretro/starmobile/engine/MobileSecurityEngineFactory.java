/* Stand-in for the outside engine API (interfaces of the loaded MSE engine): members as the proxies and stapler call them. */
package com.lanretro.starmobile.engine;

import com.lanretro.starmobile.mud.MudDetector;
import com.lanretro.starmobile.mud.MudParameter;

public interface MobileSecurityEngineFactory {
    LiveUpdatePackage createLiveUpdatePackage();
    MudDetector createMud();
    MudParameter createMudParameter();
    MseScanState createScanState(MseScanState state, int scanLevel);
    MobileSecurityScanner createScanner();
}
