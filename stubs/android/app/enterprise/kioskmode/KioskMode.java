/*
 * Stand-in for the vendor device-management API's kiosk mode (see EnterpriseDeviceManager): an
 * in-memory switch with its home package, blocked hardware keys and bar and window settings, kept
 * as long as the application lives.
 */
package android.app.enterprise.kioskmode;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class KioskMode {
    /** The kiosk launcher's package while kiosk mode is on. */
    public static final String KIOSK_HOME = "android.app.enterprise.kioskmode.home";

    private static KioskMode instance;
    private final Context device;
    private boolean enabled, taskManagerAllowed = true, multiWindowAllowed = true, statusBarHidden, navigationBarHidden;
    private final Set<Integer> blockedKeys = new LinkedHashSet<Integer>();
    public int clearedNotifications;

    private KioskMode(Context device) { this.device = device; }

    public static synchronized KioskMode getInstance(Context context) {
        if (instance == null || instance.device != context.getApplicationContext())
            instance = new KioskMode(context.getApplicationContext());
        return instance;
    }

    public void enableKioskMode() { enabled = true; }
    public void disableKioskMode() { enabled = false; }
    public boolean isKioskModeEnabled() { return enabled; }
    /**
     * A fixed name whenever enabled; the vendor API returns the package of the kiosk launcher
     * actually set.
     */
    public String getKioskHomePackage() { return enabled ? KIOSK_HOME : null; }

    /** Blocks the keys given (allow false) or lets them through again (allow true). */
    public List<Integer> allowHardwareKeys(List<Integer> keys, boolean allow) {
        if (keys != null) {
            if (allow) blockedKeys.removeAll(keys);
            else blockedKeys.addAll(keys);
        }
        return getAllBlockedHardwareKeys();
    }

    public List<Integer> getAllBlockedHardwareKeys() { return new ArrayList<Integer>(blockedKeys); }
    public boolean allowTaskManager(boolean allow) { taskManagerAllowed = allow; return true; }
    public boolean isTaskManagerAllowed() { return taskManagerAllowed; }
    public boolean hideStatusBar(boolean hide) { statusBarHidden = hide; return true; }
    public boolean isStatusBarHidden() { return statusBarHidden; }
    public boolean allowMultiWindowMode(boolean allow) { multiWindowAllowed = allow; return true; }
    public boolean isMultiWindowModeAllowed() { return multiWindowAllowed; }
    public boolean hideNavigationBar(boolean hide) { navigationBarHidden = hide; return true; }
    public boolean isNavigationBarHidden() { return navigationBarHidden; }
    /**
     * Only counts calls; no notification is removed, unlike the vendor call.
     */
    public boolean clearAllNotifications() { clearedNotifications++; return true; }
}
