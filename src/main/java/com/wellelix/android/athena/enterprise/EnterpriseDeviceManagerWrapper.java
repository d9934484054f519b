/*
 * Wraps the platform enterprise device manager, created by reflection so the app still runs where
 * that class does not exist. The constructor checks a permission, builds the manager and finds the
 * admin component; isAvailable then reports whether the manager was built. The direct methods
 * query admin state, SDK version and lock screen text on the manager, each logging failures and
 * returning a default. The policy getters hand the same manager, possibly null, to a new helper
 * object on each call.
 */
package com.wellelix.android.athena.enterprise;

import android.content.ComponentName;
import android.content.Context;

import com.wellelix.android.athena.agent.Utilities;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public final class EnterpriseDeviceManagerWrapper {

    private Object manager = null;
    private ComponentName adminComponent = null;
    private Context context = null;

    public EnterpriseDeviceManagerWrapper(Context ctx) {
        context = ctx;
        try
        {
            // Throws SecurityException if the permission is missing, skipping everything below, so
            // manager stays null and isAvailable reports false.
            ctx.enforceCallingOrSelfPermission("android.permission.sec.ENTERPRISE_DEVICE_ADMIN", "");
            // ClassNotFoundException here, on devices without this class, is caught the same way.
            Class<?> edmClazz = Class.forName("android.app.enterprise.EnterpriseDeviceManager");
            Constructor<?> edmConstructor = edmClazz.getConstructor(Context.class);
            manager = edmConstructor.newInstance(context);
            // Runs after the manager is built, so if it throws, isAvailable is still true but
            // adminComponent stays null for checkAdminActive.
            adminComponent = Utilities.getAdminComponent(ctx);
        }
        catch (Exception e)
        {
            Utilities.logSamsungException(e);
        }
    }

    public boolean isAvailable() {
        return manager != null;
    }

    public String getSdkVersion() {
        String result = "";
        try {
            Method getEnterpriseSdkVersionMethod = manager.getClass().getMethod("getEnterpriseSdkVer");
            // Callers get toString of the returned value; on failure the result is an empty
            // string, not null.
            result = getEnterpriseSdkVersionMethod.invoke(manager).toString();
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

    public boolean checkAdminActive() {
        boolean result = false;
        try {
            Method isAdminActiveMethod = manager.getClass().getMethod("isAdminActive", ComponentName.class);
            // Asks about the component found in the constructor, not about the caller.
            result = (boolean) isAdminActiveMethod.invoke(manager, adminComponent);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

    public boolean isAdminRemovable() {
        // Defaults to true, unlike the other boolean queries, so a failed read reports the admin
        // as removable.
        boolean result = true;
        try {
            Method isAdminRemovableMethod = manager.getClass().getMethod("getAdminRemovable");
            result = (boolean) isAdminRemovableMethod.invoke(manager);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

    public boolean setAdminRemovable(boolean isRemovable) {
        boolean result = false;
        try {
            Method setAdminRemovableMethod = manager.getClass().getMethod("setAdminRemovable", boolean.class);
            result = (boolean) setAdminRemovableMethod.invoke(manager, isRemovable);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

    public String getLockScreenString() {
        String result = null;
        try {
            // The lock screen text lives on a secondary policy object obtained from getMiscPolicy
            // on every call; the getter and the setter each repeat that lookup.
            Method getMiscPolicyMethod = manager.getClass().getMethod("getMiscPolicy");
            Object miscPolicyManager = getMiscPolicyMethod.invoke(manager);
            Method lockScreenTextMethod = miscPolicyManager.getClass().getMethod("getCurrentLockScreenString");
            result = (String) lockScreenTextMethod.invoke(miscPolicyManager);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

    public boolean setLockScreenString(String message) {
        boolean result = false;
        try {
            Method getMiscPolicyMethod = manager.getClass().getMethod("getMiscPolicy");
            Object miscPolicyManager = getMiscPolicyMethod.invoke(manager);
            Method setTextMethod = miscPolicyManager.getClass().getMethod("changeLockScreenString", String.class);
            // false on any failure, including a missing misc policy object.
            result = (boolean) setTextMethod.invoke(miscPolicyManager, message);
        } catch (Exception e) {
            Utilities.logSamsungException(e);
        }
        return result;
    }

    /**
     * Each policy getter builds a fresh helper around manager, even when manager is null; the
     * helper's own constructor decides how that is handled.
     */
    public ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy(manager);
    }

    public BrowserPolicy getBrowserPolicy() {
        return new BrowserPolicy(manager);
    }

    public EmailAccountPolicy getEmailAccountPolicy() {
        return new EmailAccountPolicy(manager);
    }

    public ExchangeAccountWrapper getExchangeAccountWrapper() {
        return new ExchangeAccountWrapper(manager);
    }

    public RestrictionManager getRestrictionManager() {
        return new RestrictionManager(manager);
    }

    public CertificateManager getCertificateManager() {
        return new CertificateManager(manager);
    }

    public VpnPolicyHelper getVpnPolicyHelper() {
        return new VpnPolicyHelper(manager);
    }

    public WifiPolicyHelper getWifiPolicyHelper() {
        return new WifiPolicyHelper(manager);
    }

}
