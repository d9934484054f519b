/*
 * Stand-in for the vendor's enterprise licence service (see EnterpriseDeviceManager). As a licence
 * server's stand-in it always refuses: every activation answers, by the licence-status broadcast
 * sent to the calling package, that the licence is invalid.
 */
package android.app.enterprise.license;

import android.content.Context;
import android.content.Intent;

public class EnterpriseLicenseManager {
    private final Context context;

    private EnterpriseLicenseManager(Context context) { this.context = context.getApplicationContext(); }

    public static EnterpriseLicenseManager getInstance(Context context) { return new EnterpriseLicenseManager(context); }

    /**
     * The key is ignored and no server is asked; the vendor's call checks it remotely.
     */
    public void activateLicense(String key) {
        Intent status = new Intent("edm.intent.action.license.status");
        status.setPackage(context.getPackageName());
        status.putExtra("edm.intent.extra.license.status", "fail");
        status.putExtra("edm.intent.extra.license.errorcode", 201);
        context.sendBroadcast(status);
    }
}
