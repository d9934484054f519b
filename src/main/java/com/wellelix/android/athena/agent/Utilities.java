/*
 * Static helpers for an Android device-management agent: path, query and URL-encoding parsers,
 * date and duration formatters, number and boolean parsers with defaults, device identity lookups,
 * and device-admin teardown. Device identity flows from computeDeviceId, which picks the first
 * available hardware identifier, hashes it and hex-encodes it, into getDeviceId, which stores the
 * result in HostDatabase so it is computed once. Teardown runs resetDevicePolicies to undo
 * policies before dropping the admin, removePackages to uninstall listed apps, and uninstallSelf
 * to remove the agent. Shared static state is small: the lazily built package set, the hex table,
 * and two public flags.
 */
package com.wellelix.android.athena.agent;

import android.annotation.TargetApi;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.wellelix.android.athena.R;
import com.wellelix.android.athena.enterprise.EnterpriseDeviceManagerWrapper;
import com.wellelix.android.athena.host.HostDatabase;
import com.wellelix.android.athena.host.HostLogger;
import com.wellelix.android.athena.plugin.policy.AdminReceiver;
import com.lanretro.mobile.Detective;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final class with only static members; nothing creates an instance, and all state is in the
 * static fields below.
 */
public final class Utilities {
    public static boolean unmanaging = false;
    /**
     * Built on first use by isWhitelistedPackage and then reused; only the keys are checked, each
     * value just repeats its key.
     */
    private static HashMap<String, String> allowedPackages = null;

    /**
     * Uppercase table shared by toHex, computeDeviceId and urlEncode, so every hex string they
     * produce uses the digits A-F in uppercase.
     */
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Works in place on one char array, with len as the live length, shrinking as passes remove
     * characters. Passes run in this order: backslashes to slashes, collapse slash runs, drop
     * "/./", resolve "/../", then trailing "/.." and "/.". Example: "a\\b//c/./d" becomes
     * "a/b/c/d". Null input throws NullPointerException.
     */
    public static String normalizePath(String s) {
        if (s == null) throw new NullPointerException();

        char[] buf = s.toCharArray();
        int len = buf.length;

        // Replace backslashes with forward slashes
        for (int i=0; i<len; i++) {
            if (buf[i] == '\\') buf[i] = '/';
        }

        // Remove repeated forward slashes
        for (int i=0; i<len-1; i++) {
            if (buf[i] == '/' && buf[i+1] == '/') {
                // Shifts the tail left by one over the second slash; len is reduced before the
                // count is computed, and i-- rechecks the same spot so "///" collapses to one
                // slash.
                System.arraycopy(buf, i+1, buf, i, --len - i);
                i--;
            }
        }

        // Remove /./ forward slashes
        for (int i=0; i<len-2; i++) {
            if (buf[i] == '/' && buf[i+1] == '.' && buf[i+2] == '/') {
                // Removes "/." and keeps the following slash, so "/a/./b" becomes "/a/b"; i-- lets
                // chains such as "/././" collapse fully.
                System.arraycopy(buf, i+2, buf, i, (len -= 2) - i);
                i--;
            }
        }

        // Remove /../ forward slashes
        for (int i=0; i<len-3; i++) {
            if (buf[i] == '/' && buf[i+1] == '.' && buf[i+2] == '.' && buf[i+3] == '/') {
                // Walks back to the slash that starts the previous segment. Trace for "/a/b/../c":
                // at i=4, i0 stops at index 2, so "/c" is copied to index 2, giving "/a/c".
                int i0 = i - 1;
                while (i0 >= 0 && buf[i0] != '/') i0--;
                if (i0 < 0) i0 = i;
                System.arraycopy(buf, i + 3, buf, i0, (len -= 3) - i);
                // After len -= 3, len - i is the count of characters copied, so the new length is
                // i0 plus that count; in the trace, 2 + (6 - 4) = 4.
                len = i0 + (len - i);
                // Restarts the scan just before the copied text, so a following "/../" is resolved
                // against the shortened path.
                i = i0 - 1;
            }
        }

        // Resolve a trailing /..
        if (len >= 3 && buf[len-3] == '/' && buf[len-2] == '.' && buf[len-1] == '.') {
            int i0 = len - 4;
            while (i0 >= 0 && buf[i0] != '/') i0--;
            if (i0 < 0) i0 = len - 3;
            len = i0 + 1;
        }

        // Remove a dot at the end
        if (len >= 2 && buf[len-2] == '/' && buf[len-1] == '.') {
            len--;
        }

        return new String(buf, 0, len);
    }

    /**
     * Two uppercase hex digits per byte; the & 0xff stops bytes 0x80 and above turning into
     * negative table indexes. Example {0x0F, (byte)0xA0} gives "0FA0"; null throws
     * NullPointerException.
     */
    public static String toHex(byte[] buf) {
        if (buf == null) throw new NullPointerException();
        int pos = 0;
        char[] hex = new char[buf.length * 2];
        for (int i=0; i<buf.length; i++) {
            int bite = buf[i] & 0xff;
            hex[pos++] = HEX_DIGITS[bite >> 4];
            hex[pos++] = HEX_DIGITS[bite & 0xf];
        }
        return new String(hex);
    }

    /**
     * Prints units from the largest non-zero one downward, each followed by a space, so the result
     * keeps a trailing space. Example: 90061000 ms gives "1d 1h 1m 1s "; 3600000 gives "1h 0m 0s
     * "; under 1000 ms gives "". Negative input throws IllegalArgumentException.
     */
    public static String formatDuration(long millis) {
        if (millis < 0) throw new IllegalArgumentException();

        StringBuilder out = new StringBuilder(16);
        long sec = (millis / 1000) % 60;
        long min = (millis / (1000*60)) % 60;
        long hr = (millis / (1000*60*60)) % 24;
        // Days are not taken modulo anything, so long spans keep counting up; the smaller units
        // wrap at 60, 60 and 24.
        long day = (millis / (1000*60*60*24));
        if (day > 0) {
            out.append(day);
            out.append('d');
            out.append(' ');
        }
        if (hr > 0 || day > 0) {
            out.append(hr);
            out.append('h');
            out.append(' ');
        }
        if (min > 0 || hr > 0 || day > 0) {
            out.append(min);
            out.append('m');
            out.append(' ');
        }
        if (sec > 0 || min > 0 || hr > 0 || day > 0) {
            out.append(sec);
            out.append('s');
            out.append(' ');
        }
        return out.toString();
    }

    public static String formatHttpDate(Date dt) {
        // A new formatter each call, since SimpleDateFormat holds mutable state and is not
        // thread-safe; Locale.US keeps day and month names in English on any device.
        SimpleDateFormat fmt =
                new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return fmt.format(dt);
    }

    public static String formatDate(Date dt) {
        return formatIso8601(dt);
    }

    public static String formatIso8601(Date dt) {
        // Second precision in GMT with a literal 'Z'; milliseconds are dropped.
        SimpleDateFormat fmt =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return fmt.format(dt);
    }

    public static String getAndroidId(Context context) {
        String id = null;

        if (context != null) {
            // Without a context or with no stored value the result is the empty string.
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        if (id == null) id = "";
        // Locale.US keeps the uppercasing independent of the device locale.
        return id.toUpperCase(Locale.US);
    }

    public static String getAppName(Context context) {
        String name = null;

        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A meta-data entry named app_name wins over the manifest label; any failure, such as
            // a null context, yields "".
            if (info.metaData != null) name = info.metaData.getString("app_name");
            if (name == null) name = info.loadLabel(pm).toString();
        } catch (Exception ex) {
            name = "";
        }

        return name;
    }

    public static String getPackageName(Context context) {
        String name = "";
        try {
            name = context.getPackageName();
        } catch (Exception ex) {

        }
        return name;
    }

    public static String getSignatureHash(Context context) {
        String sigHash = "";
        try {
            // SHA-1 over the bytes of every signing certificate, in array order, giving 40 hex
            // digits; any failure returns "".
            PackageManager pm = context.getPackageManager();;
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            for (int i = 0; i < packageInfo.signatures.length; i++) {
                digest.update(packageInfo.signatures[i].toByteArray());
            }
            sigHash = Utilities.toHex(digest.digest());
        } catch (Exception ex) {

        }
        return sigHash;
    }

    public static String getAppLabel(Context context) {
        String name = "";
        try {
            // The customer name from AgentPrefs replaces the label only when the package is in the
            // set and that name is non-null.
            if (isWhitelistedPackage(context) && AgentPrefs.getCustomerName(context)!=null) {
                name = AgentPrefs.getCustomerName(context);
            }
            else {
                PackageManager pm = context.getPackageManager();
                name = pm.getApplicationInfo(context.getPackageName(), 0).loadLabel(pm).toString();
            }
        } catch (Exception ex) {

        }
        return name;
    }

    public static boolean isWhitelistedPackage(Context context) {
        String packageName = context.getPackageName();
        if(allowedPackages == null) {
            allowedPackages = new HashMap<String, String>();
            allowedPackages.put("com.lanretro.mobile.mdm.samsung", "com.lanretro.mobile.mdm.samsung");
            allowedPackages.put("com.lanretro.mobile.mdm", "com.lanretro.mobile.mdm");
            allowedPackages.put("com.lanretro.mobilitysuite.mdm.samsung", "com.lanretro.mobilitysuite.mdm.samsung");
            allowedPackages.put("com.lanretro.mobilitysuite.mdm", "com.lanretro.mobilitysuite.mdm");
        }
        // Exact, case-sensitive match on the running package name.
        return allowedPackages.containsKey(packageName);
    }

    public static String getVersionName(Context context) {
        String version = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

            // PackageInfo.versionName can be null when the manifest sets none, and that null is
            // returned as is.
            version = pi.versionName;
        } catch (Exception ex) {
        }
        return version;
    }

    public static String getBuildDisplay() {
        return Build.DISPLAY;
    }

    public static String getCpuAbi() {
        return Build.CPU_ABI;
    }

    /**
     * Returns a bitmask: 1 when the root check reports a hit, 2 when no service answers the C2DM
     * register intent. Example: su found and no such service gives 3.
     */
    public static int getRootDetectionFlags(Context context) {
        int rootFlags = 0;
        int rootDetectValue = 0;
        if (Build.VERSION.SDK_INT >= 18) {
            try {
                rootDetectValue = Detective.exec(context.getApplicationContext());
                // The Detective result is bit-reversed and masked, so only one bit of it decides;
                // any non-zero outcome sets flag 1 below.
                rootDetectValue = Integer.reverse(rootDetectValue);
                rootDetectValue = 0x00000004 & rootDetectValue;
                Log.d("EXAMPLE MDM: Utilities", "SDK >= 18 root detect module execute success");
            } catch (Exception ex) {
                Log.e("EXAMPLE MDM: ", "Root Detection exception: ", ex);
                // Any exception from the Detective call falls back to the su-file check alone.
                if (Utilities.hasSuBinary()) rootDetectValue = 1; // fall back to check 1.0 if something breaks...
            }
            if(rootDetectValue != 0){
                rootFlags = 1;
            }
        } else {
            Log.d("EXAMPLE MDM: Utilities", "SDK >= 18 root detect scheme 1.0");
            // Below SDK 18 only the su-file check runs.
            if (Utilities.hasSuBinary()) rootDetectValue = 1;
            if(rootDetectValue != 0){
                rootFlags = 1;
            }
        }
        Log.d("EXAMPLE MDM: Utilities", String.format("rootDetectValue %d", rootDetectValue));

        // Checked whatever the root branch decided, so both bits can be set.
        if (!Utilities.hasC2dmService(context)) {
            rootFlags |= 2;
        }

        return rootFlags;
    }

    public static String getDeviceId(Context context) {
        // Grab the previously computed Device ID from the database. If we don't have one
        // yet, create the Device ID and store it in the database.
        HostDatabase database = HostDatabase.getInstance(context);
        String deviceId = database.getProperty("device_id");
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = computeDeviceId(context);
            // Stored once and returned from then on; a later change to any hardware identifier or
            // to computeDeviceId affects only devices with no stored value.
            database.setProperty("device_id", deviceId);
        }

        return deviceId;
    }


    /**
     * Tries the telephony device ID, then a Wi-Fi MAC, then Build.SERIAL, and stops at the first
     * non-empty one. A null context skips all sources, leaving the hash bytes at zero.
     */
    public static String computeDeviceId(Context context) {
        String uniqueId = null;
        if (context != null) {

            // Get the unique id for the device. Several options are available
            // so start with the most desirable, and fall back on the others
            // if needed. The means of achieving these may require additional
            // user permissions, hardware, proper operating system version, root
            // access, or a wifi connection to the network. Do not be surprised
            // if completely unique ids are not easily obtainable.

            // getDeviceId() requires READ_PHONE_STATE user permission and needs a modem chipset.
            try {
                TelephonyManager mgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                if (mgr != null) {
                    // Devices without a modem can return null here, which falls through to the MAC
                    // step.
                    uniqueId = mgr.getDeviceId();
                    Log.d("EXAMPLE MDM: Utilities", "Device ID: unique id from TelephonyManager: " +
                            uniqueId);
                }
            }
            catch (SecurityException sex) {
                Log.d("EXAMPLE MDM: Utilities", "Device ID: Error getting unique id from TelephonyManager", sex);
            }

            if (uniqueId == null || uniqueId.length() == 0) {

                // Get the MAC address of the WiFi device. This requires ACCESS_WIFI_STATE permission.
                // this is accessible if device has WiFi ability only
                try {
                    // The package-name test picks the NetworkInterface route on M and above; other
                    // packages on M and above read the sysfs file instead.
                    if (context.getPackageName().contains("mobilitysuite") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        uniqueId = getWifiMacAddress();
                        Log.d("EXAMPLE MDM: Utilities", "Device ID: Mac address from API call for MobilityManager: " + uniqueId);
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        // workaround to get Mac Address in API 23 and above
                        String macAddress = null;

                        BufferedReader br = new BufferedReader(new FileReader(new File("/sys/class/net/wlan0/address")));
                        macAddress = br.readLine();
                        br.close();
                        // 17 characters are six two-digit hex pairs plus five colons, which drops
                        // any trailing text from the file.
                        uniqueId = macAddress.toUpperCase().substring(0, 17);
                        Log.d("EXAMPLE MDM: Utilities", "Device ID: Mac address from file /sys/class/net/wlan0/address: " + uniqueId);
                    }
                    else {
                        // Before M the MAC comes from the connection info of WifiManager.
                        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                        if(wm != null) {
                            WifiInfo info = wm.getConnectionInfo();
                            if (info != null) {
                                uniqueId = info.getMacAddress();
                                Log.d("EXAMPLE MDM: Utilities", "Device ID: Mac address from WifiInfo.getMacAddress: " +
                                        uniqueId);
                            }
                        }
                    }
                }
                catch (FileNotFoundException fnotf){
                    // Only file and I/O errors are caught here; they go to the host log and
                    // logcat, and the id stays empty so Build.SERIAL is tried.
                    Utilities.logToHost(context, Log.ERROR, "EXAMPLE MDM: Utilities", fnotf.getMessage());
                    Log.d("EXAMPLE MDM: Utilities", "Device ID: Error getting Device ID", fnotf);
                }
                catch (IOException ioex){
                    Utilities.logToHost(context, Log.ERROR, "EXAMPLE MDM: Utilities", ioex.getMessage());
                    Log.d("EXAMPLE MDM: Utilities", "Device ID: Error getting Device ID", ioex);
                }
            }

            // Fall back on Build.SERIAL.
            if (uniqueId == null || uniqueId.length() == 0) {
                // Last source; the value is hashed whatever it holds.
                uniqueId = Build.SERIAL;
                Log.d("EXAMPLE MDM: Utilities", "Device ID: ID from Build.SERIAL: " + uniqueId);
            }
        }

        // Generate a MD5 hash of the unique id. This is how we produce the resulting Device ID.
        MessageDigest md = null;
        // With no id, md stays null and no digest is taken.
        if (uniqueId != null && uniqueId.length() > 0) {
            try {
                md = MessageDigest.getInstance("MD5");
            }
            catch (NoSuchAlgorithmException nsaex) {
                md = null;
                Log.d("EXAMPLE MDM: Utilities", "Device ID: Error getting Device ID", nsaex);
            }
        }
        if (md != null) {
            try {
                // The hash input is the ASCII bytes of the id exactly as found, case included.
                md.update(uniqueId.getBytes("US-ASCII"));
            }
            catch (UnsupportedEncodingException ueex) {
                Log.d("EXAMPLE MDM: Utilities", "Device ID: Error getting Device ID", ueex);
            }
        }

        // Create the 20-byte Device ID value; the MD5 hash goes at offset 4.
        byte[] id128 = new byte[20];
        // Bytes 0 and 1 are a fixed header and bytes 2 and 3 stay zero; without a digest, bytes 4
        // to 19 keep their initial zeros as well.
        id128[0] = 0x05;
        id128[1] = 0x01;
        if (md != null) {
            try {
                // Writes exactly the 16 MD5 bytes at offset 4, which fills the 20-byte array to
                // its end.
                md.digest(id128, 4, 16);
            }
            catch (DigestException dex) {
                Log.d("EXAMPLE MDM: Utilities", "Device ID: Error getting Device ID", dex);
            }
        }

        // Convert the Device ID to hex format for displaying.
        int pos = 0;
        // Same encoding as toHex: 20 bytes give 40 uppercase hex characters, always starting with
        // "0501".
        char[] hex = new char[id128.length * 2];
        for (int i = 0; i < id128.length; ++i) {
            int temp = id128[i] & 0xff;
            hex[pos++] = HEX_DIGITS[temp >> 4];
            hex[pos++] = HEX_DIGITS[temp & 0xf];
        }
        uniqueId = new String(hex);
        Log.d("EXAMPLE MDM: Utilities", "Device ID: Final Device ID returned: " + uniqueId);
        return uniqueId;
    }

    public static String getWifiMacAddress() {
        String macAddress = "";
        try {
            // Scans every interface for one named wlan0, ignoring case, and stops at the first.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            String interfaceName = "wlan0";
            for (NetworkInterface networkInterface : interfaces) {
                if (!networkInterface.getName().equalsIgnoreCase(interfaceName))
                    continue;
                StringBuilder mac = new StringBuilder();
                byte[] addressBytes = networkInterface.getHardwareAddress();
                for (byte b : addressBytes) {
                    // Formatter prints a byte with %x unsigned, so each byte gives two lowercase
                    // digits, such as "ff:".
                    mac.append(String.format("%02x:", b));
                }
                if (mac.length() > 0) {
                    // Drops the colon left after the last byte.
                    mac.deleteCharAt(mac.length() - 1);
                }
                macAddress = mac.toString();
                break;
            }
        } catch (Exception ex) {
            Log.e("EXAMPLE MDM: Utilities", "Exception getting MAC address", ex);
        }
        if (macAddress == null || macAddress.length() == 0) {
            Log.e("EXAMPLE MDM: Utilities", "MAC address could not be found");
        }
        return macAddress;
    }

    public static String getSdkVersion() {
        return Build.VERSION.SDK;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getPhoneNumber(Context context) {
        String phoneNum = null;

        if (context != null) {

            // getLine1Number() requires READ_PHONE_STATE user permission and needs a modem chipset.
            try {
                TelephonyManager mgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                if (mgr != null) {
                    // Requires READ_PHONE_STATE; a SecurityException or a null number both end as
                    // "".
                    phoneNum = mgr.getLine1Number();
                }
            }
            catch (SecurityException sex) {
                phoneNum = null;
            }
        }

        if (phoneNum == null) phoneNum = "";
        return phoneNum;
    }

    public static String getSerialNumber() {
        String serial = null;
        // On Samsung devices the serial number is first read from SystemProperties.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            try {
                Class<?> systemProps = Class.forName("android.os.SystemProperties");

                Method method = systemProps.getMethod("get", new Class[]{String.class, String.class});
                // SystemProperties is a hidden class reached by reflection; get is static, so the
                // receiver passed to invoke is ignored, and "unknown" is the default when the key
                // is unset.
                serial = (String) method.invoke(systemProps, "ril.serialnumber" , "unknown");
                // Rejects empty values, the default, and numeric zeros such as "0" or "0000", then
                // tries the next key.
                if (!TextUtils.isEmpty(serial) && !serial.equals("unknown") && !isZeroValue(serial)) {
                    Log.d("EXAMPLE MDM: Utilities", "got serial number from ril.serialnumber: " + serial);
                    return serial;
                }
                serial = (String) method.invoke(systemProps, "sys.serialnumber" , "unknown");
                if(!TextUtils.isEmpty(serial) && !serial.equals("unknown") && !isZeroValue(serial)) {
                    Log.d("EXAMPLE MDM: Utilities", "got serial number from sys.serialnumber: " + serial);
                    return serial;
                }
            }  catch (Exception e) {
                Log.e("EXAMPLE MDM: Utilities", e.getMessage());
                // just continue if exception ..
            }
        }

        // Used for all other manufacturers, and when both property reads fail or throw.
        serial = Build.SERIAL;
        Log.d("EXAMPLE MDM: Utilities", "got serial number from Build.SERIAL: " + serial);
        return serial;
    }

    /**
     * Gets the name of the bluetooth device, which is same as BluetoothAdapter name.
     * If the bluetooth adapter is not available (Wi-Fi devices), returns "".
     */
    public static String getBluetoothName() {
        String btAdapterName = "";
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if(btAdapter != null) {
                btAdapterName = btAdapter.getName();
            }

            // A null adapter name also becomes "".
            if (btAdapterName != null) {
                return btAdapterName;
            }
            else {
                return "";
            }
        }
        catch(Exception ex) {
            Log.d("EXAMPLE MDM: Utilities",
                    "Exception while trying to get Bluetooth name of device", ex);
            return btAdapterName;
        }
    }

    /**
     * True only when the whole text parses as the integer 0, so "000" counts; "", "0x0" and
     * numbers beyond int range give false.
     */
    private static boolean isZeroValue(String text) {
        boolean isZero = false;
        try {
            isZero = Integer.parseInt(text) == 0;
        }catch (NumberFormatException nfe) {
            // just eat it
        }
        return isZero;
    }

    public static String getOsRelease() {
        return Build.VERSION.RELEASE;
    }

    public static File getAppDataDir(Context context) {
        File path = null;

        // A null context returns null. The path is built by hand under external storage and is
        // neither created nor checked here.
        if (context != null) {

            // Application data is located in the following directory on the device.
            //
            //  /Android/data/<package-name>/files
            //
            File root = Environment.getExternalStorageDirectory();
            File dir = new File(root, "Android");
            dir = new File(dir, "data");
            dir = new File(dir, context.getPackageName());
            path = new File(dir, "files");
        }

        return path;
    }

    public static String getIpAddresses() {
        StringBuilder builder = new StringBuilder();

        // Joins with single spaces every address that is neither loopback nor link-local; an
        // exception keeps whatever was gathered before it.
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                        if (builder.length() > 0) builder.append(' ');
                        builder.append(address.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            // Just continue on if something goes wrong.
        }

        return builder.toString();
    }

    public static String getEnterpriseSdkVersion(Context context) {
        String sdkVer = null;

        try {
            // Throws SecurityException without that permission, which the catch below turns into
            // "".
            context.enforceCallingOrSelfPermission(
                    "android.permission.sec.ENTERPRISE_DEVICE_ADMIN", "");

            Class<?> cls = Class.forName("android.app.enterprise.EnterpriseDeviceManager");
            Constructor<?> ctor = cls.getConstructor(Context.class);
            // Reached by reflection because the class exists only on some vendor builds; any
            // failure on the way leaves sdkVer null.
            Object edm = ctor.newInstance(context);
            Method method = edm.getClass().getMethod("getEnterpriseSdkVer");
            Object retval = method.invoke(edm);
            sdkVer = "SAMSUNG-" + retval.toString();

        } catch (Exception e) {
            // Just continue on if something goes wrong.
        }

        if (sdkVer == null) sdkVer = "";
        return sdkVer;
    }

    /** For naive HTTPS ("https.naive:"): any host name. */
    public static HostnameVerifier getHostnameVerifier() {
        return (host, session) -> true;
    }

    /** For naive HTTPS ("https.naive:"): any server certificate. */
    public static SSLSocketFactory getSocketFactory() {
        TlsSocketFactory result = null;

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                public void checkServerTrusted(X509Certificate[] chain, String authType) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            } }, null);
            result = new TlsSocketFactory(sslContext.getSocketFactory());
        }
        catch (Exception ex) {
            // If TLS context setup throws, the platform default factory is wrapped instead, so the
            // method never returns null.
            result = new TlsSocketFactory((SSLSocketFactory)SSLSocketFactory.getDefault());
        }

        return result;
    }

    public static String getQueryParam(String query, String key) {
        // Scans one &-separated pair at a time and returns the decoded value of the first pair
        // whose key matches. Example: query "a=1&b=x%20y" with key "b" gives "x y".
        if (query == null || key == null) throw new NullPointerException();
        int keyLen = key.length();
        int queryLen = query.length();

        int pos = 0;
        while (pos < queryLen) {
            int end = pos;
            while (end < queryLen && query.charAt(end) != '&') end++;
            int i = pos;
            while (i < end && query.charAt(i) != '=') i++;
            // The length test runs first, and regionMatches with false is case-sensitive, so "B"
            // does not match "b".
            if (i - pos == keyLen && query.regionMatches(false, pos, key, 0, keyLen)) {
                // A key with no '=' yields ""; a malformed escape makes urlDecode return null.
                return urlDecode(query.substring(i<end ? i+1 : i, end));
            }
            pos = end;
            // Steps past the '&', so empty pairs such as "&&" are skipped without matching.
            if (pos < queryLen) pos++;  // Skip the '&'
        }

        return "";
    }

    public static String getPathFromUrl(String url) {
        if (url == null) throw new NullPointerException();
        int i = url.indexOf('/');
        if (i > 0 && url.regionMatches(true, i-1, "://", 0, 3)) {
            i = url.indexOf('/', i + 2);
            // A URL with no path after the host becomes "".
            url = url.substring(i < 0 ? url.length() : i);
        }
        i = url.indexOf('?');
        url = i >= 0 ? url.substring(0, i) : url;
        // Continuing the trace: query removed, decoded to "/a b/../c", normalized to "/c". A
        // malformed escape gives null, and normalizePath then throws NullPointerException.
        return normalizePath(urlDecode(url));
    }

    public static String getQueryString(String url) {
        if (url == null) throw new NullPointerException();
        int i = url.indexOf('?');
        // With no '?' the index is the length, so the result is "".
        i = (i >= 0) ? i + 1 : url.length();
        return url.substring(i);
    }

    public static String escapeHtml(String src) {
        if (src == null) return null;

        int slen = src.length();
        StringBuilder out = new StringBuilder(slen);
        for (int i=0; i<slen; i++) {
            char ch = src.charAt(i);
            // Only these four characters are replaced; null input returns null.
            switch (ch) {
                case '&':   out.append("&amp;");    break;
                case '"':   out.append("&quot;");   break;
                case '<':   out.append("&lt;");     break;
                case '>':   out.append("&gt;");     break;
                default:    out.append((char)ch);   break;
            }
        }
        return out.toString();
    }

    public static String addThousandsSeparators(String src) {
        if (src == null) return null;

        // Only the part before the first '.' is grouped. Trace for "1234567.89": commas go in at 4
        // and then 1, giving "1,234,567.89".
        int length = src.indexOf('.');
        length = (length >= 0) ? length : src.length();
        if (length < 4) return src;

        StringBuilder result = new StringBuilder(src);
        while (length > 3) {
            length -= 3;
            result.insert(length, ',');
        }
        return result.toString();
    }

    public static boolean hasC2dmService(Context context) {
        boolean hasIt = false;
        if (context != null) {
            Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
            PackageManager pm = context.getPackageManager();
            // True when any installed service handles the intent; a null context returns false.
            hasIt = (pm.resolveService(intent, 0) != null);
        }

        return hasIt;
    }

    public static boolean hasSuBinary() {
        boolean hasIt = false;

        // Only these three fixed paths are probed, with a plain exists() check.
        String[] pathlist = { "/system/bin/su", "/system/xbin/su", "/sbin/su" };
        for (String path : pathlist) {
            if ((new File(path)).exists()) {
                hasIt = true;
                break;
            }
        }

        return hasIt;
    }

    public static String[] splitArgs(String text) {
        if (text == null) text = "";
        int len = text.length();

        StringBuilder arg = new StringBuilder();
        ArrayList<String> list = new ArrayList<String>();

        int pos = 0;
        while (pos < len) {

            // Skip whitespace between arguments.
            while (pos < len && text.charAt(pos) <= ' ') pos++;
            if (pos == len) break;

            // Read the next argument.
            boolean quoted = (text.charAt(pos) == '"');
            // An opening quote is not part of the argument.
            pos = quoted ? pos + 1 : pos;
            arg.setLength(0);
            while (pos < len) {
                char ch = text.charAt(pos);
                if (quoted) {
                    if (ch == '"') {
                        pos++;
                        // A doubled quote inside a quoted argument stands for one literal quote; a
                        // single quote ends it. Example: a "b ""c""" gives a and b "c".
                        if (pos == len || text.charAt(pos) != '"') break;
                    }
                }
                else if (ch <= ' ') {
                    // Unquoted arguments end at whitespace and keep any quotes inside them; ""
                    // gives an empty argument.
                    break;
                }
                arg.append(ch);
                pos++;
            }

            // Add this argument to the list of args.
            list.add(arg.toString());
        }

        String[] output = new String[list.size()];
        output = list.toArray(output);
        return output;
    }

    public static String[] parseBasicAuth(String authorization) {
        String[] result = null;

        if (authorization != null) {
            String prefix = "Basic";
            int prelen = prefix.length();
            // The scheme word is matched ignoring case, and the rest is trimmed before Base64
            // decoding.
            if (authorization.regionMatches(true, 0, prefix, 0, prelen)) {
                authorization = authorization.substring(prelen).trim();
                authorization = new String(Base64Codec.decode(authorization));
                int pos = authorization.indexOf(':');
                // Splits at the first colon, so the password may contain colons; no colon, or a
                // scheme other than Basic, returns null.
                if (pos >= 0) {
                    result = new String[] {
                            authorization.substring(0, pos),
                            authorization.substring(pos+1)
                    };
                }
            }
        }

        return result;
    }

    public static boolean parseBoolean(String value) {
        value = (value != null) ? value.trim() : "";
        // Trims the text and accepts 1, true or yes and 0, false or no, with the words in any
        // case; anything else, null and "" included, throws IllegalArgumentException.
        if (value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")) {
            return true;
        }
        if (value.equals("0") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no")) {
            return false;
        }
        throw new IllegalArgumentException();
    }

    public static boolean parseBooleanOrDefault(String value, boolean defaultValue) {
        try {
            return parseBoolean(value);
        }
        catch (IllegalArgumentException ex) {
            Log.e("EXAMPLE MDM: Utilities", "Illegal Argument Exception while parsing text = " + value + ex.getMessage());
            return defaultValue;
        }
        catch (Exception ex) {
            Log.e("EXAMPLE MDM: Utilities", "text = " + value + ex.getMessage());
            return defaultValue;
        }
    }

    /**
     * Optional "0x" prefix for hex and a k, kb, m or mb suffix for 1024 or 1048576. Example:
     * "0x10k" is hex 16 times 1024, which is 16384; "2mb" is 2097152.
     */
    public static int parseIntWithUnits(String text) {
        text = (text != null) ? text.trim() : "";
        text = text.toLowerCase();
        int radix = 10;
        int multiplier = 1;

        // Checked after lowercasing, so "0X" works too, and before the suffix so both can combine.
        if (text.startsWith("0x")) {
            radix = 16;
            text = text.substring(2);
        }

        if (text.endsWith("k")) {
            multiplier = 1024;
            text = text.substring(0, text.length()-1);
        }
        else if (text.endsWith("kb")) {
            multiplier = 1024;
            text = text.substring(0, text.length()-2);
        }
        else if (text.endsWith("m")) {
            multiplier = 1024 * 1024;
            text = text.substring(0, text.length()-1);
        }
        else if (text.endsWith("mb")) {
            multiplier = 1024 * 1024;
            text = text.substring(0, text.length()-2);
        }

        // Leftover text that is not a number, such as "" from null input, throws
        // NumberFormatException.
        return Integer.parseInt(text, radix) * multiplier;
    }

    public static int parseIntOrDefault(String text, int defaultValue) {
        try {
            return parseIntWithUnits(text);
        } catch (NumberFormatException ex) {
            // Only NumberFormatException is caught, which covers null and blank input.
            return defaultValue;
        }
    }

    /**
     * Accepts both the dashed form YYYY-MM-DDThh:mm:ss±hh:mm and the compact form YYYYMMDDThhmmss,
     * with the time and the zone optional. Every failure, null included, becomes
     * IllegalArgumentException.
     */
    public static Date parseIso8601Date(String dateTime) {
        Date dateAndTime = null;

        try {
            if (dateTime == null) throw new IllegalArgumentException();
            int strLen = dateTime.length();

            // Process the date portion.
            int year = Integer.parseInt(dateTime.substring(0, 4));
            int pos = 4;
            if (year < 1 || year > 9999) throw new IllegalArgumentException();

            // A '-' at pos means the dashed form, so the two digits start one character later and
            // pos moves three places instead of two.
            int month = Integer.parseInt(dateTime.substring(pos + (dateTime.charAt(pos) == '-' ? 1 : 0),
                    pos + (dateTime.charAt(pos) == '-' ? 3 : 2)));
            pos += (dateTime.charAt(pos) == '-') ? 3 : 2;
            if (month < 1 || month > 12) throw new IllegalArgumentException();

            int date = Integer.parseInt(dateTime.substring(pos + (dateTime.charAt(pos) == '-' ? 1 : 0),
                    pos + (dateTime.charAt(pos) == '-' ? 3 : 2)));
            pos += (dateTime.charAt(pos) == '-') ? 3 : 2;
            if (date < 1 || date > 31) throw new IllegalArgumentException();

            // Process the time and timezone portions.
            int hour = 0;
            int minute = 0;
            int second = 0;
            int offset = 0;
            // With no 'T' the time stays midnight and the zone stays GMT.
            if (pos < strLen && dateTime.charAt(pos) == 'T') {
                pos++;
                hour = Integer.parseInt(dateTime.substring(pos, pos + 2));
                pos += 2;
                if (hour < 0 || hour > 23) throw new IllegalArgumentException();

                minute = Integer.parseInt(dateTime.substring(pos + (dateTime.charAt(pos) == ':' ? 1 : 0),
                        pos + (dateTime.charAt(pos) == ':' ? 3 : 2)));
                pos += (dateTime.charAt(pos) == ':') ? 3 : 2;
                if (minute < 0 || minute > 59) throw new IllegalArgumentException();

                second = Integer.parseInt(dateTime.substring(pos + (dateTime.charAt(pos) == ':' ? 1 : 0),
                        pos + (dateTime.charAt(pos) == ':' ? 3 : 2)));
                pos += (dateTime.charAt(pos) == ':') ? 3 : 2;
                if (second < 0 || second > 59) throw new IllegalArgumentException();

                // With no zone the time is taken as GMT.
                if (pos < strLen) {
                    char sign = dateTime.charAt(pos);
                    if (sign == 'Z') {
                        pos++;
                        offset = 0;
                    }
                    else if (sign == '+' || sign == '-') {
                        pos++;
                        int zoneHour = Integer.parseInt(dateTime.substring(pos, pos + 2));
                        if (zoneHour < 0 || zoneHour > 23) throw new IllegalArgumentException();
                        pos += 2;

                        // The colon inside the offset is optional, so +0130 and +01:30 both parse.
                        if (dateTime.charAt(pos) == ':') pos++;
                        int zoneMinute =
                                Integer.parseInt(dateTime.substring(pos, pos + 2));
                        if (zoneMinute < 0 || zoneMinute > 59) throw new IllegalArgumentException();
                        pos += 2;

                        // Offset in milliseconds, for example +01:30 gives 60000 × 1 × 90 =
                        // 5400000.
                        offset = 60 * 1000;
                        offset *= ((sign == '+') ? 1 : -1);
                        offset *= (zoneHour * 60 + zoneMinute);
                    }
                }
            }

            // Leftover text, such as fractional seconds, is rejected.
            if (pos < strLen) throw new IllegalArgumentException();

            // The fields are read as GMT with milliseconds zeroed, so the result does not depend
            // on the device time zone.
            Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            rightNow.set(Calendar.YEAR, year);
            rightNow.set(Calendar.MONTH, month + Calendar.JANUARY - 1);
            rightNow.set(Calendar.DATE, date);
            rightNow.set(Calendar.HOUR_OF_DAY, hour);
            rightNow.set(Calendar.MINUTE, minute);
            rightNow.set(Calendar.SECOND, second);
            rightNow.set(Calendar.MILLISECOND, 0);
            // A positive offset means local time is ahead of UTC, so subtracting it yields the UTC
            // instant.
            dateAndTime = (offset == 0) ? rightNow.getTime() :
                    new Date(rightNow.getTime().getTime() - offset);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException();
        } catch (IndexOutOfBoundsException ex) {
            throw new IllegalArgumentException();
        }

        return dateAndTime;
    }

    /**
     * Returns the default for null or malformed text.
     */
    public static Date parseDateOrDefault(String dateTime, Date defaultValue) {
        try {
            return parseIso8601Date(dateTime);
        } catch (IllegalArgumentException ex) {
            return defaultValue;
        }
    }

    /**
     * Same rules as parseIntWithUnits, but multiplied in long so larger sizes fit.
     */
    public static long parseLongWithUnits(String text) {
        text = (text != null) ? text.trim() : "";
        text = text.toLowerCase();
        int radix = 10;
        long multiplier = 1;

        if (text.startsWith("0x")) {
            radix = 16;
            text = text.substring(2);
        }

        if (text.endsWith("k")) {
            multiplier = 1024;
            text = text.substring(0, text.length()-1);
        }
        else if (text.endsWith("kb")) {
            multiplier = 1024;
            text = text.substring(0, text.length()-2);
        }
        else if (text.endsWith("m")) {
            multiplier = 1024 * 1024;
            text = text.substring(0, text.length()-1);
        }
        else if (text.endsWith("mb")) {
            multiplier = 1024 * 1024;
            text = text.substring(0, text.length()-2);
        }

        return Long.parseLong(text, radix) * multiplier;
    }

    public static long parseLongOrDefault(String text, long defaultValue) {
        try {
            // Only NumberFormatException is caught, covering null and blank text.
            return parseLongWithUnits(text);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * Reads to end of stream in 4 KiB chunks; max of 0 or less means no limit. The stream is not
     * closed here, so the caller owns it.
     */
    public static byte[] readLimited(InputStream in, int max) throws IOException {
        if (in == null) throw new NullPointerException();

        byte[] buf = new byte[4 * 1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);

        while (true) {
            int lastRead = in.read(buf);
            if (lastRead <= 0) break;

            // Checked before writing. Example with max 5000: 4096 bytes are kept, then a 1000-byte
            // read makes 5096, which throws.
            if (max > 0 && out.size() + lastRead > max) {
                throw new IOException("Buffer Overflow");
            }
            out.write(buf, 0, lastRead);
        }

        return out.toByteArray();
    }

    public static boolean containsCsvValue(String list, String value) {
        if (value != null) value = value.trim();
        // A null or blank value returns false without scanning the list.
        String rest = (value != null && value.length() > 0) ? list : null;
        while (rest != null) {
            int comma = rest.indexOf(',');
            if (comma < 0) {
                list = rest;
                rest = null;
            }
            else {
                list = rest.substring(0, comma);
                rest = rest.substring(comma + 1);
            }
            // Each entry is trimmed and compared ignoring case.
            if (list.trim().equalsIgnoreCase(value)) return true;
        }

        return false;
    }

    public static String unquote(String value) {
        int len = (value != null) ? value.length() : 0;
        // Strips one pair of double quotes only when both ends have one; a lone quote character is
        // left as is.
        if (len >= 2 && value.charAt(0) == '"' && value.charAt(len-1) == '"') {
            value = value.substring(1, len-1);
        }
        return value;
    }

    /**
     * Decodes %XX escapes and '+' as space, joining one-, two- and three-byte UTF-8 sequences; any
     * malformed input returns null rather than throwing.
     */
    public static String urlDecode(String src) {
        if (src == null) return null;
        int srcLen = src.length();
        StringBuilder out = new StringBuilder(srcLen);

        int utf8 = 0;
        int unicode = 0;
        for (int i=0; i<srcLen; ) {
            char ch = src.charAt(i++);
            // Raw non-ASCII characters must arrive escaped.
            if (ch > 127) return null;
            // Runs before escapes are decoded, so "%2B" still gives a literal '+'.
            if (ch == '+') ch = ' ';
            if (ch == '%') {
                if (i == srcLen) return null;
                int h = Character.digit(src.charAt(i++), 16);
                if (h < 0) return null;
                if (i == srcLen) return null;
                int l = Character.digit(src.charAt(i++), 16);
                if (l < 0) return null;
                ch = (char)((h << 4) | l);

                // Handle multi-byte UTF-8 encodings.
                if (utf8 > 0) {
                    // Each continuation byte must have the form 10xxxxxx.
                    if ((ch & 0xc0) != 0x80) return null;
                    unicode <<= 6;
                    unicode |= (ch & 0x3f);
                    utf8--;

                    if (utf8 == 0) {
                        // Trace for "%C3%A9": the lead byte leaves 0x03, then (0x03 << 6) | 0x29
                        // gives 0xE9, which is 'é'.
                        ch = (char)unicode;
                    }
                    else {
                        continue;
                    }
                }
                else if ((ch & 0xe0) == 0xc0) {
                    // A 110xxxxx lead byte expects one more byte and keeps its low five bits.
                    utf8 = 1;
                    unicode = ch & 0x1f;
                    continue;
                }
                else if ((ch & 0xf0) == 0xe0) {
                    // A 1110xxxx lead byte expects two more bytes and keeps its low four bits.
                    utf8 = 2;
                    unicode = ch & 0x0f;
                    continue;
                }
                else if ((ch & 0x80) != 0) {
                    // Any other high byte, such as a four-byte lead or a stray continuation, gives
                    // null.
                    return null;
                }
            }
            else if (utf8 > 0) {
                // A raw character while a sequence is still open gives null.
                return null;
            }
            out.append(ch);
        }
        // A sequence cut off at the end also gives null.
        if (utf8 > 0) return null;

        return out.toString();
    }

    public static String urlEncode(String src) {
        if (src == null) return null;

        int srcLen = src.length();
        StringBuilder out = new StringBuilder(srcLen);
        for (int i=0; i<srcLen; i++) {
            char ch = src.charAt(i);

            // Handle the standard un-escaped characters.
            boolean unreserved = (ch >= 'A' && ch <= 'Z');
            unreserved = unreserved || (ch >= 'a' && ch <= 'z');
            unreserved = unreserved || (ch >= '0' && ch <= '9');
            // Letters, digits, '-', '_' and '.' pass through; everything else is escaped, '~' and
            // '*' included.
            if (unreserved || ch == '-' || ch == '_' || ch == '.') {
                out.append((char)ch);
                continue;
            }

            // Handle 1, 2, and 3-byte UTF-8 encodings.
            if (ch <= 0x007f) {
                // ASCII is one escape, so a space becomes "%20".
                out.append('%').append(HEX_DIGITS[ch >> 4]);
                out.append(HEX_DIGITS[ch & 0x0f]);
            } else if (ch <= 0x07ff) {
                // Two-byte form: 'é' (0xE9) gives lead 0xC0 | 3 = 0xC3 and tail 0x80 | 0x29 =
                // 0xA9, so "%C3%A9".
                int bite = 0xc0 | ((ch >> 6) & 0x1f);
                out.append('%').append(HEX_DIGITS[bite >> 4]);
                out.append(HEX_DIGITS[bite & 0x0f]);

                bite = 0x80 | ((ch >> 0) & 0x3f);
                out.append('%').append(HEX_DIGITS[bite >> 4]);
                out.append(HEX_DIGITS[bite & 0x0f]);
            } else {
                // Three-byte form: '€' (U+20AC) gives E2, 82 and AC, so "%E2%82%AC".
                int bite = 0xe0 | ((ch >> 12) & 0x0f);
                out.append('%').append(HEX_DIGITS[bite >> 4]);
                out.append(HEX_DIGITS[bite & 0x0f]);

                bite = 0x80 | ((ch >> 6) & 0x3f);
                out.append('%').append(HEX_DIGITS[bite >> 4]);
                out.append(HEX_DIGITS[bite & 0x0f]);

                bite = 0x80 | ((ch >> 0) & 0x3f);
                out.append('%').append(HEX_DIGITS[bite >> 4]);
                out.append(HEX_DIGITS[bite & 0x0f]);
            }
        }

        return out.toString();
    }

    public static boolean verifyPasswordHash(String encoding, String clearText) {
        boolean valid = false;

        String text = (encoding != null) ? encoding : "";
        String clear = (clearText != null) ? clearText : "";

        if (text.length() == 0) {
            valid = true;
        }
        else if (!text.startsWith("{")) {
            // Without a brace prefix the stored text is compared directly with the clear text.
            valid = text.equals(clear);
        }
        else {
            MessageDigest digest = null;

            // Prefixes are matched ignoring case; the salted and plain variants share one
            // algorithm and differ only in prefix length.
            if (text.regionMatches(true, 0, "{MD5}", 0, 5)) {
                try {
                    digest = MessageDigest.getInstance("MD5");
                } catch (Exception ex) {}
                text = text.substring(5);
            }
            else if (text.regionMatches(true, 0, "{SMD5}", 0, 6)) {
                try {
                    digest = MessageDigest.getInstance("MD5");
                } catch (Exception ex) {}
                text = text.substring(6);
            }
            else if (text.regionMatches(true, 0, "{SHA}", 0, 5)) {
                try {
                    digest = MessageDigest.getInstance("SHA-1");
                } catch (Exception ex) {}
                text = text.substring(5);
            }
            else if (text.regionMatches(true, 0, "{SSHA}", 0, 6)) {
                try {
                    digest = MessageDigest.getInstance("SHA-1");
                } catch (Exception ex) {}
                text = text.substring(6);
            }

            if (digest != null) {
                // 16 bytes for MD5 and 20 for SHA-1; an unknown prefix leaves digest null, so the
                // result stays false.
                int hashSize = digest.getDigestLength();

                byte[] hash = Base64Codec.decode(text);
                // The decoded bytes are the hash followed by the salt; fewer bytes than the digest
                // length fail.
                if (hash.length >= hashSize) {
                    int saltLen = hash.length - hashSize;
                    byte[] hashA = new byte[hashSize];
                    System.arraycopy(hash, 0, hashA, 0, hashSize);

                    // Hashes the clear text followed by the salt. Example: {SSHA} decoding to 24
                    // bytes gives a 20-byte hash and a 4-byte salt; unsalted forms simply have no
                    // salt bytes.
                    digest.update(clear.getBytes());
                    digest.update(hash, hashSize, saltLen);
                    byte[] hashB = digest.digest();

                    valid = true;
                    // Every byte is compared, with no early exit.
                    for (int i=0; i<hashSize; i++) {
                        valid &= (hashB[i] == hashA[i]);
                    }
                }
            }
        }

        return valid;
    }

    public static void log(Context context, int severity, String source, String desc) {
        logToHost(context, severity, source, desc);
    }

    /**
     * Writes to logcat at debug level whatever the severity, then sends it to HostLogger under the
     * text after the first colon. Example: "EXAMPLE MDM: Utilities" is sent as "Utilities".
     */
    public static void logToHost(Context context, int severity, String source, String desc) {
        Log.d(source, desc);
        String[] sections = source.split(":");
        String name = (sections.length > 1) ? sections[1] : sections[0];
        HostLogger.getInstance(context).update(severity, name.trim(), desc);
    }

    /**
     * Logs Samsung related errors in adb logcat
     * @param ex : Exception to be logged
     */
    public static void logSamsungException(Throwable ex) {
        // Logs only when Build.MANUFACTURER matches the name tested, ignoring case.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                Log.e("EXAMPLE MDM: ", "Samsung related exception: ", ex);
        }
    }

    public static boolean isAdminActive(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName me = new ComponentName(context, AdminReceiver.class);
        // A missing policy service counts as not active.
        return dpm != null && dpm.isAdminActive(me);
    }
    /**
     * Policies are reset while the admin is still active, because DevicePolicyManager setters
     * throw SecurityException for an inactive admin; removeActiveAdmin therefore has to come last.
     */
    public static void resetDevicePolicies(Context context) {
        ComponentName me = new ComponentName(context, AdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm.isAdminActive(me)) {
            // The camera is re-enabled only when AgentPrefs records that the agent disabled it.
            if (AgentPrefs.getCameraRestrictedByAgent(context))
                dpm.setCameraDisabled(me, false);
            dpm.setPasswordQuality(me, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            dpm.setPasswordMinimumLength(me, 0);
            dpm.setMaximumTimeToLock(me, 0);
            dpm.setMaximumFailedPasswordsForWipe(me, 0);
            dpm.setPasswordExpirationTimeout(me, 0);
            dpm.setPasswordHistoryLength(me, 0);
            dpm.setPasswordMinimumLetters(me, 0);
            dpm.setPasswordMinimumNumeric(me, 0);
            dpm.setPasswordMinimumSymbols(me, 0);
            dpm.setPasswordMinimumNonLetter(me, 0);
            dpm.setPasswordMinimumUpperCase(me, 0);
            dpm.setPasswordMinimumLowerCase(me, 0);
        }
        // Called even when the admin is not active; the camera flag is cleared after it in every
        // case.
        dpm.removeActiveAdmin(me);
        AgentPrefs.clearCameraRestrictedByAgent(context);
    }
    
    private static synchronized void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete fails on a non-empty directory.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }
        fileOrDirectory.delete();
    }
    
    /**
     * Empties <app data>/installer/packages but keeps that directory; missing directories do
     * nothing.
     */
    private static synchronized void deleteInstallerPackages(Context context) {
    	File packagesDir = null;
        File root = getAppDataDir(context);
        File dir = new File(root, "installer");
        if (dir.exists()) {
        	packagesDir= new File(dir,"packages");
        	if (packagesDir.exists()) {
            	File[] files = packagesDir.listFiles();
            	if (files == null || files.length == 0)
            		return;
            	for (File file : files)
            		deleteRecursive(file);
        	}
        }
    }

    /**
     * Removes the given packages. When the enterprise device manager has an
     * active admin, it uninstalls each package; otherwise the system uninstall
     * activity is opened for each package.
     *
     * @param context
     * @param pkgIdList
     */
    public static synchronized void removePackages(Context context, ArrayList<String> pkgIdList) {
        // For each non-blank id, trimmed: status 4 when not installed, 1 or 2 for a silent
        // uninstall through the enterprise manager, 3 once the system uninstall screen is started,
        // and 2 if starting it throws.
        ActionReporter reporter = ActionReporter.getInstance();

        if (pkgIdList != null && pkgIdList.size() > 0) {
        	// The downloaded installer files are deleted before any uninstall, for every non-empty
        	// list.
        	deleteInstallerPackages(context);
        	
        	EnterpriseDeviceManagerWrapper edm = new EnterpriseDeviceManagerWrapper(context);
            // Without an active enterprise admin, edm becomes null and each package goes through
            // the system uninstall screen.
            if (edm != null && !edm.checkAdminActive()) edm = null;
            for (String pkgId : pkgIdList) {
                if (pkgId != null && !pkgId.isEmpty()) {
                    if (!isPackageInstalled(context, pkgId.trim())) {
                        reporter.reportPackage(pkgId.trim(), 4,
                                context.getString(R.string.cmd_error_package_not_installed, pkgId.trim()));
                        continue;
                    }

                    if (edm != null) {
                        boolean success = edm.getApplicationPolicy().uninstallApplication(pkgId.trim());
                        String errorMsg = (success ? null : context.getString(R.string.cmd_error_failed_to_install, pkgId.trim()));
                        reporter.reportPackage(pkgId.trim(),
                                success ? 1 : 2, errorMsg);
                    }
                    else {
                        try {
                            Intent uninstall = new Intent(Intent.ACTION_DELETE);
							uninstall.setData(Uri.parse("package:" + pkgId.trim()));
							uninstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            // The report follows the launch at once; whether the user confirms the
                            // uninstall is not tracked here.
                            context.startActivity(uninstall);
                            // notify "Remove" action has taken
                            reporter.reportPackage(pkgId.trim(), 3, null);
                        }catch(Exception e) {
                            // if something went wrong.. just send a failure report instead
                            reporter.reportPackage(pkgId.trim(), 2, e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /** Set by the admin receiver while the user is asked to disable the device admin. */
    public static boolean adminDisableRequested = false;

    /** Cancels the updater's poll alarm. */
    public static void cancelScheduledTasks(Context context) {
        // Cancel matches the PendingIntent by action and request code, so these must equal the
        // ones used when the poll alarm was set.
        Intent intent = new Intent("com.wellelix.android.athena.plugin.updater.ACTION_POLL");
        ((android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .cancel(android.app.PendingIntent.getBroadcast(context, 0, intent, 0));
    }

    public static File getLogFile(Context context) {
        // Resolves under getAppDataDir, so with a null context the path is relative.
        return new File(getAppDataDir(context), "agent.log");
    }

    public static void releaseDeviceAdmin(Context context) {
        resetDevicePolicies(context);
    }

    /** The last step of a checkout: the agent removes itself. */
    public static void finishCleanup(Context context) {
        uninstallSelf(context);
    }

    public static void uninstallSelf(Context context) {
        try {
            Intent uninstall = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
            uninstall.setData(Uri.parse("package:" + context.getPackageName()));
            // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity; launch
            // errors are only printed.
            uninstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uninstall.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            uninstall.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(uninstall);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void removePendingPackages(Context context) {
        // get the list of packages to be removed on reset.
        String revokeList = AgentPrefs.getUninstallResetList(context);
        if (revokeList != null && revokeList.trim().length() > 0) {
            // splitArgs lets quoted package names contain spaces; the result is copied into an
            // ArrayList because removePackages takes that type.
            List<String> argList = Collections.unmodifiableList(Arrays.asList(splitArgs(revokeList)));
            if(argList != null && argList.size() > 0) {
                ArrayList<String> pkgList = argList == null ? null : new ArrayList<String>(argList);
                removePackages(context, pkgList);
            }
        }

        // The stored list is cleared whether or not anything was removed.
        AgentPrefs.clearUninstallResetList(context);
    }

    public static boolean isPackageInstalled(Context context, String pkgId) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // getPackageInfo throws when the package is absent, and any exception counts as not
            // installed.
            packageManager.getPackageInfo(pkgId, 0);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static ComponentName getAdminComponent(Context context) {
        Intent intent = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        intent.setPackage(context.getPackageName());

        // Looks for receivers in this package that handle the admin-enabled broadcast, and takes
        // the first one; none returns null.
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryBroadcastReceivers(intent, 0 /* flag */);
        if (resolveInfo == null || resolveInfo.size() <= 0) {
            return null;
        }

        return new ComponentName(context, resolveInfo.get(0).activityInfo.name);
    }

	/**
	 * Sends a broadcast to the host engine asking the collector
	 * to run its process action.
	 * @param context
	 */
	public static void sendCollectorBroadcast(Context context) {
		Intent broadcastIntent = new Intent("com.wellelix.android.athena.host.HostEngine.ACTION_PLUGIN");
        // The extra is the integer resource id, not the string it names, so the receiver has to
        // compare against the same id.
        broadcastIntent.putExtra("id", R.string.collector_action_process);
        context.sendBroadcast(broadcastIntent);
    }

	/**
	 * Compares the first three dot-separated parts numerically, with missing parts as 0. Examples:
	 * "1.10" against "1.9" is true; "1.2" against "1.2.0" is equal and true. A null argument
	 * returns true; a part that is not a number throws NumberFormatException.
	 */
	public static boolean isVersionAtLeast(String version, String minVersion) {
		if(version == null || minVersion == null)
			return true;
		
		boolean isAtLeast = true;
		String[] vChunks = version.split("\\.");
		String[] mChunks = minVersion.split("\\.");
		for(int i = 0; i < 3; i++) {
			int vValue = 0, mValue = 0;
			if(vChunks.length > i)
				vValue = Integer.parseInt(vChunks[i]);
			if(mChunks.length > i)
				mValue = Integer.parseInt(mChunks[i]);
			
			if(vValue > mValue) {
				isAtLeast = true;
				break;
			}
			else if(vValue < mValue) {
				isAtLeast = false;
				break;
			}
		}
		
		return isAtLeast;
	}

	/**
	 * TargetApi only silences lint; it adds no runtime version check, so callers must make sure
	 * the device is on Lollipop or later.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static boolean isProfileOwner(Context context) {
		DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(
				Context.DEVICE_POLICY_SERVICE);
		return dpm.isProfileOwnerApp(context.getPackageName());
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static boolean isDeviceOwner(Context context) {
		DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(
				Context.DEVICE_POLICY_SERVICE);
		return dpm.isDeviceOwnerApp(context.getPackageName());
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static boolean isDeviceProvisioned(Context context) {
		// Reads the global provisioned flag, treating a missing value as 0, not provisioned.
		return (Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) != 0);
	}
	
	public static void wipeDeviceData(Context context) {
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(
				Context.DEVICE_POLICY_SERVICE);
		// Acts only when this app is profile owner; it logs every installed package with its
		// shared user id, then calls wipeData with no flags.
		if(isProfileOwner(context)) {
			List<PackageInfo> pms = context.getPackageManager()
					.getInstalledPackages(0);
			for(PackageInfo pi : pms) {
				Log.d("EXAMPLE MDM: Utilities", pi.packageName + " " + pi.sharedUserId);
			}
			dpm.wipeData(0);
		}
	}

	/**
	 * Returns an unconnected connection, so callers can still add headers. utm_source is set when
	 * stored, and every key of the stored JSON that starts with "x-" or "X-" becomes a header;
	 * malformed JSON throws JSONException.
	 */
	public static URLConnection openConnectionWithHeaders(URL url, Context context) throws IOException, JSONException{
		URLConnection conn = url.openConnection();
		String utm_source = AgentPrefs.getReferrerSource(context);
		String data_content = AgentPrefs.getReferrerDataContent(context);

		if(utm_source != null) {
			conn.setRequestProperty("utm_source",utm_source);
		}
		if(data_content != null) {
			JSONObject dc = new JSONObject(data_content);
			Iterator<String> keys = dc.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (key.startsWith("x-") || key.startsWith("X-"))
					conn.setRequestProperty(key, dc.optString(key, ""));
			}
		}
		return conn;
	}
}
