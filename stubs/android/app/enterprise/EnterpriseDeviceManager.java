/*
 * Stand-in for the vendor device-management API (android.app.enterprise) that the agent's
 * enterprise/* wrappers reach by reflection on a device that has it. It is a plain in-memory
 * device: each policy keeps what it is told and answers from that, under the class, method and
 * field names the wrappers reflect on. The device's state lives as long as the application does.
 */
package android.app.enterprise;

import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EnterpriseDeviceManager {

    public enum EnterpriseSdkVersion { ENTERPRISE_SDK_VERSION_NONE, ENTERPRISE_SDK_VERSION_5_1 }

    private static Context device;
    private static boolean adminRemovable;
    private static MiscPolicy misc;
    private static ApplicationPolicy apps;
    private static SecurityPolicy security;
    private static VpnPolicy vpn;
    private static WifiPolicy wifi;
    private static EmailAccountPolicy email;
    private static ExchangeAccountPolicy exchange;
    private static RestrictionPolicy restriction;
    private static RestrictionPolicy roaming;

    public EnterpriseDeviceManager(Context context) {
        synchronized (EnterpriseDeviceManager.class) {
            // All policy state is static and is rebuilt whenever a different application context
            // constructs this class, so each Robolectric test application starts from a fresh
            // device; a real device keeps its policies whichever app asks.
            if (device != context.getApplicationContext()) {
                device = context.getApplicationContext();
                adminRemovable = true;
                misc = new MiscPolicy();
                apps = new ApplicationPolicy();
                security = new SecurityPolicy();
                vpn = new VpnPolicy();
                wifi = new WifiPolicy();
                email = new EmailAccountPolicy();
                exchange = new ExchangeAccountPolicy();
                restriction = new RestrictionPolicy();
                roaming = new RestrictionPolicy();
            }
        }
    }

    /**
     * This stub always reports 5.1, whatever the device; the real call reports the version the
     * device supports.
     */
    public EnterpriseSdkVersion getEnterpriseSdkVer() { return EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_1; }

    /** The device's own admin list decides. */
    public boolean isAdminActive(ComponentName admin) {
        DevicePolicyManager dpm = (DevicePolicyManager) device.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return admin != null && dpm.isAdminActive(admin);
    }

    public boolean getAdminRemovable() { return adminRemovable; }
    public boolean setAdminRemovable(boolean removable) { adminRemovable = removable; return true; }

    public MiscPolicy getMiscPolicy() { return misc; }
    public ApplicationPolicy getApplicationPolicy() { return apps; }
    public SecurityPolicy getSecurityPolicy() { return security; }
    public VpnPolicy getVpnPolicy() { return vpn; }
    public WifiPolicy getWifiPolicy() { return wifi; }
    public EmailAccountPolicy getEmailAccountPolicy() { return email; }
    public ExchangeAccountPolicy getExchangeAccountPolicy() { return exchange; }
    public RestrictionPolicy getRestrictionPolicy() { return restriction; }
    public RestrictionPolicy getRoamingPolicy() { return roaming; }

    public static class MiscPolicy {
        public String lockScreenString;
        public String getCurrentLockScreenString() { return lockScreenString; }
        public boolean changeLockScreenString(String text) { lockScreenString = text; return true; }
    }

    /** A black or white list, owned by the admin package that made it. */
    public static class AppControlInfo {
        public String adminPackageName;
        public List<String> entries = new ArrayList<String>();
    }

    public static class ApplicationPolicy {
        public final Set<String> disabled = new LinkedHashSet<String>();
        public final Set<String> uninstallBlocked = new LinkedHashSet<String>();
        public final Set<String> uninstalled = new LinkedHashSet<String>();
        /** Packages installed from archives (installApplication). */
        public final Set<String> installedArchives = new LinkedHashSet<String>();
        /** Home package to the packages with a shortcut on its home screen. */
        public final Map<String, Set<String>> homeShortcuts = new HashMap<String, Set<String>>();
        private final AppControlInfo black = list(), white = list();

        private static AppControlInfo list() {
            AppControlInfo info = new AppControlInfo();
            info.adminPackageName = device.getPackageName();
            return info;
        }

        private static boolean installed(String pkg) {
            try {
                device.getPackageManager().getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /** Installs the archive at path when the device can read it as a package. */
        public boolean installApplication(String path, boolean installOnSdCard) {
            // Nothing is installed and installOnSdCard is ignored: only the package name is
            // recorded. getPackageInfo still fails for that package, so enabling, disabling or
            // uninstalling it here returns false.
            android.content.pm.PackageInfo info = device.getPackageManager().getPackageArchiveInfo(path, 0);
            return info != null && installedArchives.add(info.packageName);
        }

        public boolean uninstallApplication(String pkg, boolean keepData) {
            if (!installed(pkg) || uninstallBlocked.contains(pkg)) return false;
            // Nothing is removed from the package manager and keepData is ignored. The name is
            // only recorded, so a second call for the same package returns false.
            return uninstalled.add(pkg);
        }

        public boolean getApplicationStateEnabled(String pkg) { return !disabled.contains(pkg); }
        public boolean setEnableApplication(String pkg) {
            if (!installed(pkg)) return false;
            disabled.remove(pkg);
            return true;
        }

        public boolean setDisableApplication(String pkg) {
            if (!installed(pkg)) return false;
            disabled.add(pkg);
            return true;
        }

        public boolean getApplicationUninstallationEnabled(String pkg) { return !uninstallBlocked.contains(pkg); }
        public void setApplicationUninstallationEnabled(String pkg) { uninstallBlocked.remove(pkg); }
        public void setApplicationUninstallationDisabled(String pkg) { uninstallBlocked.add(pkg); }

        public List<AppControlInfo> getAppPackageNamesAllBlackLists() { return java.util.Collections.singletonList(black); }
        public List<AppControlInfo> getAppPackageNamesAllWhiteLists() { return java.util.Collections.singletonList(white); }
        public boolean addAppPackageNameToBlackList(String entry) { return !black.entries.contains(entry) && black.entries.add(entry); }
        public boolean addAppPackageNameToWhiteList(String entry) { return !white.entries.contains(entry) && white.entries.add(entry); }
        public boolean removeAppPackageNameFromBlackList(String entry) { return black.entries.remove(entry); }
        public boolean removeAppPackageNameFromWhiteList(String entry) { return white.entries.remove(entry); }

        public boolean addHomeShortcut(String pkg, String homePkg) {
            if (!installed(pkg)) return false;
            if (!homeShortcuts.containsKey(homePkg)) homeShortcuts.put(homePkg, new LinkedHashSet<String>());
            homeShortcuts.get(homePkg).add(pkg);
            return true;
        }

        public boolean deleteHomeShortcut(String pkg, String homePkg) {
            return homeShortcuts.containsKey(homePkg) && homeShortcuts.get(homePkg).remove(pkg);
        }
    }

    /** One installed certificate. */
    public static class CertificateInfo {
        private final String alias;
        private final Certificate certificate;
        CertificateInfo(String alias, Certificate certificate) { this.alias = alias; this.certificate = certificate; }
        public String getAlias() { return alias; }
        public Certificate getCertificate() { return certificate; }
    }

    /** Keystore 1 holds CA certificates ("CACERT_"), 6 user certificates ("USRCERT_"). */
    public static class SecurityPolicy {
        private final Map<Integer, Map<String, Certificate>> stores = new HashMap<Integer, Map<String, Certificate>>();

        private Map<String, Certificate> store(int keystore) {
            if (!stores.containsKey(keystore)) stores.put(keystore, new LinkedHashMap<String, Certificate>());
            return stores.get(keystore);
        }

        /**
         * This stub always returns 1, whatever the keystore's state.
         */
        public int getCredentialStorageStatus() { return 1; }

        /** A password means a PKCS#12 bundle, whose first certificate is kept; else X.509 data. */
        public boolean installCertificateToKeystore(String type, byte[] data, String alias, String password, int keystore) {
            try {
                Certificate cert;
                if (password != null && password.length() > 0) {
                    KeyStore p12 = KeyStore.getInstance("PKCS12");
                    p12.load(new ByteArrayInputStream(data), password.toCharArray());
                    Enumeration<String> aliases = p12.aliases();
                    cert = p12.getCertificate(aliases.nextElement());
                } else {
                    cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
                }
                store(keystore).put(alias, cert);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        public boolean removeCertificate(String alias, String storeName) {
            return store("CACERT_".equals(storeName) ? 1 : 6).remove(alias) != null;
        }

        public List<CertificateInfo> getCertificatesFromKeystore(int keystore) {
            List<CertificateInfo> result = new ArrayList<CertificateInfo>();
            for (Map.Entry<String, Certificate> e : store(keystore).entrySet())
                result.add(new CertificateInfo(e.getKey(), e.getValue()));
            return result;
        }
    }

    public static class VpnPolicy {
        private static final List<String> TYPES = java.util.Arrays.asList(
                "PPTP", "L2TP_IPSEC_PSK", "L2TP_IPSEC", "IPSEC_XAUTH_PSK", "IPSEC_XAUTH_RSA", "IPSEC_HYBRID_RSA");
        private final Map<String, VpnAdminProfile> profiles = new LinkedHashMap<String, VpnAdminProfile>();

        private VpnAdminProfile get(String name) {
            VpnAdminProfile p = profiles.get(name);
            if (p == null) throw new IllegalArgumentException("No VPN profile " + name);
            return p;
        }

        public String[] getVpnList() { return profiles.keySet().toArray(new String[0]); }

        public boolean createProfile(VpnAdminProfile profile) {
            if (profile.profileName == null || profiles.containsKey(profile.profileName) || !TYPES.contains(profile.vpnType)) return false;
            profiles.put(profile.profileName, profile);
            return true;
        }

        public void deleteProfile(String name) { profiles.remove(name); }
        public String getType(String name) { return profiles.containsKey(name) ? get(name).vpnType : null; }
        public String getServerName(String name) { return get(name).serverName; }
        public void setServerName(String name, String server) { get(name).serverName = server; }
        public String getUserName(String name) { return get(name).userName; }
        public boolean setUserName(String name, String user) { get(name).userName = user; return true; }
        public String getUserPassword(String name) { return get(name).userPassword; }
        public boolean setUserPassword(String name, String password) { get(name).userPassword = password; return true; }
        public boolean setPPTPEncryptionEnabled(String name, boolean on) { get(name).PPTPEncryptionEnabled = on; return true; }
        public boolean isL2TPSecretEnabled(String name) { return get(name).L2TPSecretEnabled; }
        public String getL2TPSecret(String name) { return get(name).L2TPSecret; }
        public boolean setL2TPSecret(String name, boolean on, String secret) {
            get(name).L2TPSecretEnabled = on;
            get(name).L2TPSecret = secret;
            return true;
        }
        public String getIPSecPreSharedKey(String name) { return get(name).IPSecPreSharedKey; }
        public boolean setIPSecPreSharedKey(String name, String key) { get(name).IPSecPreSharedKey = key; return true; }
        public String getIPSecCaCertificate(String name) { return get(name).IPSecCaCertificate; }
        public boolean setIPSecCaCertificate(String name, String alias) { get(name).IPSecCaCertificate = alias; return true; }
        public String getIPSecUserCertificate(String name) { return get(name).IPSecUserCertificate; }
        public boolean setIPSecUserCertificate(String name, String alias) { get(name).IPSecUserCertificate = alias; return true; }
        public String getIpSecIdentifier(String name) { return get(name).ipSecIdentifier; }
        public boolean setIpSecIdentifier(String name, String id) { get(name).ipSecIdentifier = id; return true; }
    }

    /** Networks by SSID, each a map of its settings ("security", "psk", "wepKey1" ...). */
    public static class WifiPolicy {
        public final Map<String, Map<String, String>> networks = new LinkedHashMap<String, Map<String, String>>();

        private boolean put(String ssid, String key, String value) {
            Map<String, String> net = networks.get(ssid);
            if (net == null) return false;
            net.put(key, value);
            return true;
        }

        private String get(String ssid, String key) {
            return networks.containsKey(ssid) ? networks.get(ssid).get(key) : null;
        }

        public List<String> getNetworkSSIDList() { return new ArrayList<String>(networks.keySet()); }

        public boolean setNetworkSSID(String ssid) {
            if (ssid == null || ssid.length() == 0) return false;
            if (!networks.containsKey(ssid)) networks.put(ssid, new HashMap<String, String>());
            return true;
        }

        public boolean removeNetworkConfiguration(String ssid) { return networks.remove(ssid) != null; }
        public String getNetworkLinkSecurity(String ssid) { return get(ssid, "security"); }
        public boolean setNetworkLinkSecurity(String ssid, String security) { return put(ssid, "security", "NONE".equals(security) ? "Open" : security); }
        public boolean setNetworkWEPKeyId(String ssid, int id) { return put(ssid, "wepKeyId", Integer.toString(id)); }
        public boolean setNetworkWEPKey1(String ssid, String key) { return put(ssid, "wepKey1", key); }
        public boolean setNetworkPSK(String ssid, String psk) { return put(ssid, "psk", psk); }
        public boolean setNetworkPhase2(String ssid, String phase2) { return put(ssid, "phase2", phase2); }
        public String getNetworkIdentityValue(String ssid) { return get(ssid, "identity"); }
        public boolean setNetworkIdentityValue(String ssid, String id) { return put(ssid, "identity", id); }
        public String getNetworkAnonymousIdValue(String ssid) { return get(ssid, "anonymousId"); }
        public boolean setNetworkAnonymousIdValue(String ssid, String id) { return put(ssid, "anonymousId", id); }
        public boolean setNetworkPassword(String ssid, String password) { return put(ssid, "password", password); }
        public String getNetworkCaCertificate(String ssid) { return get(ssid, "caCertificate"); }
        public boolean setNetworkCaCertificate(String ssid, String alias) { return put(ssid, "caCertificate", alias); }
        public boolean setNetworkPrivateKey(String ssid, String alias) { return put(ssid, "privateKey", alias); }
        public String getNetworkClientCertificate(String ssid) { return get(ssid, "clientCertificate"); }
        public boolean setNetworkClientCertificate(String ssid, String alias) { return put(ssid, "clientCertificate", alias); }
    }

    /** One side (incoming or outgoing) of an account's server settings. */
    public static class HostAuth {
        public String mProtocol, mAddress, mLogin, mPassword, mDomain;
        public int mPort;
        public boolean mUseSSL, mUseTLS, mAcceptAllCertificates;

        HostAuth(String protocol, String address, int port, String login, String password,
                 boolean ssl, boolean tls, boolean acceptAll) {
            mProtocol = protocol; mAddress = address; mPort = port; mLogin = login; mPassword = password;
            mUseSSL = ssl; mUseTLS = tls; mAcceptAllCertificates = acceptAll;
        }
    }

    public static class Account {
        public int mId;
        public String mDisplayName, mEmailAddress, mSenderName, mSignature;
        public boolean mIsDefault;
        public HostAuth mHostAuthRecv, mHostAuthSend;
    }

    /** The accounts of one kind; ids start at 1, and -1 means none. */
    public abstract static class AccountStore {
        public final List<Account> accounts = new ArrayList<Account>();
        private int nextId = 1;

        long add(Account account) {
            account.mId = nextId++;
            accounts.add(account);
            return account.mId;
        }

        long find(String login, String address, String third, boolean exchange) {
            for (Account a : accounts) {
                HostAuth in = a.mHostAuthRecv;
                if (eq(in.mLogin, login) && eq(in.mAddress, address) && eq(exchange ? in.mDomain : in.mProtocol, third))
                    return a.mId;
            }
            return -1;
        }

        private static boolean eq(String a, String b) { return a == null ? b == null : a.equalsIgnoreCase(b); }

        public boolean deleteAccount(long id) {
            for (Account a : accounts)
                if (a.mId == id) return accounts.remove(a);
            return false;
        }

        public void sendAccountsChangedBroadcast() {
            device.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        }
    }

    public static class EmailAccountPolicy extends AccountStore {
        public long addNewAccount(String email, String inProtocol, String inAddress, int inPort, String inLogin, String inPassword,
                                  String outProtocol, String outAddress, int outPort, String outLogin, String outPassword,
                                  boolean outSsl, boolean outTls, boolean outAcceptAll,
                                  boolean inSsl, boolean inTls, boolean inAcceptAll, String signature, boolean isDefault) {
            if (email == null || !email.contains("@") || inAddress == null || outAddress == null) return -1;
            Account a = new Account();
            a.mEmailAddress = a.mDisplayName = a.mSenderName = email;
            a.mSignature = signature;
            a.mIsDefault = isDefault;
            a.mHostAuthRecv = new HostAuth(inProtocol, inAddress, inPort, inLogin, inPassword, inSsl, inTls, inAcceptAll);
            a.mHostAuthSend = new HostAuth(outProtocol, outAddress, outPort, outLogin, outPassword, outSsl, outTls, outAcceptAll);
            return add(a);
        }

        public Account[] getAllEmailAccounts() { return accounts.toArray(new Account[0]); }

        public long getAccountId(String login, String address, String protocol) { return find(login, address, protocol, false); }
    }

    /**
     * Exchange ActiveSync accounts. Of addNewAccount's settings this device keeps the names,
     * server, credentials, TLS flags and client certificate; the sync settings are not modelled.
     */
    public static class ExchangeAccountPolicy extends AccountStore {
        public String getDeviceId() {
            return "EAS" + Settings.Secure.getString(device.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        public long addNewAccount(String displayName, String email, String user, String server,
                                  int i5, int i6, boolean b7, String s8, String signature, String senderName,
                                  boolean b11, boolean b12, String domain, boolean ssl, boolean tls, boolean acceptAll,
                                  String password, String s18, int i19, int i20, int i21, int i22, int i23, int i24,
                                  int i25, int i26, boolean b27, int i28, int i29, byte[] certificate, String certificatePassword) {
            if (email == null || !email.contains("@") || server == null || server.length() == 0) return -1;
            if (certificate != null && !security.installCertificateToKeystore("CERT", certificate, email, certificatePassword, 6)) return -1;
            Account a = new Account();
            a.mDisplayName = displayName;
            a.mEmailAddress = email;
            a.mSenderName = senderName;
            a.mSignature = signature;
            a.mHostAuthRecv = new HostAuth("eas", server, ssl ? 443 : 80, user, password, ssl, tls, acceptAll);
            a.mHostAuthRecv.mDomain = domain;
            a.mHostAuthSend = a.mHostAuthRecv;
            return add(a);
        }

        public Account[] getAllEASAccounts() { return accounts.toArray(new Account[0]); }

        public long getAccountId(String server, String user, String domain) { return find(user, server, domain, true); }
    }

    /**
     * Restriction and roaming switches, all allowed at first. Some queries take a flag that
     * would show a message on a device; it is ignored here.
     */
    public static class RestrictionPolicy {
        public final Map<String, Boolean> allowed = new HashMap<String, Boolean>();

        private boolean set(String name, boolean on) { allowed.put(name, on); return true; }
        private boolean is(String name) { return !Boolean.FALSE.equals(allowed.get(name)); }

        public boolean setBackgroundData(boolean on) { return set("backgroundData", on); }
        public boolean isBackgroundDataEnabled() { return is("backgroundData"); }
        public boolean setBackup(boolean on) { return set("backup", on); }
        public boolean isBackupAllowed(boolean msg) { return is("backup"); }
        public boolean allowBluetooth(boolean on) { return set("bluetooth", on); }
        public boolean isBluetoothEnabled(boolean msg) { return is("bluetooth"); }
        public boolean setCameraState(boolean on) { return set("camera", on); }
        public boolean isCameraEnabled(boolean msg) { return is("camera"); }
        public boolean setCellularData(boolean on) { return set("cellularData", on); }
        public boolean isCellularDataAllowed() { return is("cellularData"); }
        public boolean setClipboardEnabled(boolean on) { return set("clipboard", on); }
        public boolean isClipboardAllowed(boolean msg) { return is("clipboard"); }
        public boolean allowFactoryReset(boolean on) { return set("factoryReset", on); }
        public boolean isFactoryResetAllowed() { return is("factoryReset"); }
        public boolean setHomeKeyState(boolean on) { return set("homeKey", on); }
        public boolean isHomeKeyEnabled() { return is("homeKey"); }
        public boolean setMicrophoneState(boolean on) { return set("microphone", on); }
        public boolean isMicrophoneEnabled(boolean msg) { return is("microphone"); }
        public boolean setMockLocation(boolean on) { return set("mockLocation", on); }
        public boolean isMockLocationEnabled() { return is("mockLocation"); }
        public boolean setEnableNFC(boolean on) { return set("nfc", on); }
        public boolean isNFCEnabled() { return is("nfc"); }
        public boolean setScreenCapture(boolean on) { return set("screenCapture", on); }
        public boolean isScreenCaptureEnabled(boolean msg) { return is("screenCapture"); }
        public boolean allowSettingsChanges(boolean on) { return set("settingsChanges", on); }
        public boolean isSettingsChangesAllowed(boolean msg) { return is("settingsChanges"); }
        public boolean setTethering(boolean on) { return set("tethering", on); }
        public boolean isTetheringEnabled() { return is("tethering"); }
        public boolean setBluetoothTethering(boolean on) { return set("bluetoothTethering", on); }
        public boolean isBluetoothTetheringEnabled() { return is("bluetoothTethering"); }
        public boolean setUsbTethering(boolean on) { return set("usbTethering", on); }
        public boolean isUsbTetheringEnabled() { return is("usbTethering"); }
        public boolean setWifiTethering(boolean on) { return set("wifiTethering", on); }
        public boolean isWifiTetheringEnabled() { return is("wifiTethering"); }
        public boolean setAllowNonMarketApps(boolean on) { return set("nonMarketApps", on); }
        public boolean isNonMarketAppAllowed() { return is("nonMarketApps"); }
        public boolean setUsbDebuggingEnabled(boolean on) { return set("usbDebugging", on); }
        public boolean isUsbDebuggingEnabled() { return is("usbDebugging"); }
        public boolean setUsbMediaPlayerAvailability(boolean on) { return set("usbMediaPlayer", on); }
        public boolean isUsbMediaPlayerAvailable(boolean msg) { return is("usbMediaPlayer"); }
        public boolean setUsbMassStorage(boolean on) { return set("usbMassStorage", on); }
        public boolean isUsbMassStorageEnabled(boolean msg) { return is("usbMassStorage"); }
        public boolean allowVpn(boolean on) { return set("vpn", on); }
        public boolean isVpnAllowed() { return is("vpn"); }
        public boolean allowWiFi(boolean on) { return set("wifi", on); }
        public boolean isWiFiEnabled(boolean msg) { return is("wifi"); }
        public boolean allowGoogleCrashReport(boolean on) { return set("crashReport", on); }
        public boolean isGoogleCrashReportAllowed() { return is("crashReport"); }
        public boolean allowOTAUpgrade(boolean on) { return set("otaUpgrade", on); }
        public boolean isOTAUpgradeAllowed() { return is("otaUpgrade"); }
        public boolean allowPowerOff(boolean on) { return set("powerOff", on); }
        public boolean isPowerOffAllowed() { return is("powerOff"); }
        public boolean allowSDCardWrite(boolean on) { return set("sdCardWrite", on); }
        public boolean isSdCardEnabled() { return is("sdCardWrite"); }
        public boolean allowStatusBarExpansion(boolean on) { return set("statusBarExpansion", on); }
        public boolean isStatusBarExpansionAllowed() { return is("statusBarExpansion"); }
        public boolean allowWallpaperChange(boolean on) { return set("wallpaperChange", on); }
        public boolean isWallpaperChangeAllowed() { return is("wallpaperChange"); }
        public boolean allowLockScreenView(int view, boolean on) { return set("lockScreenView" + view, on); }
        public boolean isLockScreenViewAllowed(int view) { return is("lockScreenView" + view); }
        public boolean allowSVoice(boolean on) { return set("sVoice", on); }
        public boolean isSVoiceAllowed() { return is("sVoice"); }
        public boolean allowSafeMode(boolean on) { return set("safeMode", on); }
        public boolean isSafeModeAllowed() { return is("safeMode"); }
        public boolean allowDeveloperMode(boolean on) { return set("developerMode", on); }
        public boolean isDeveloperModeAllowed() { return is("developerMode"); }

        public boolean setRoamingData(boolean on) { return set("roamingData", on); }
        public boolean isRoamingDataEnabled() { return is("roamingData"); }
        public boolean setRoamingPush(boolean on) { return set("roamingPush", on); }
        public boolean isRoamingPushEnabled() { return is("roamingPush"); }
        public boolean setRoamingSync(boolean on) { return set("roamingSync", on); }
        public boolean isRoamingSyncEnabled() { return is("roamingSync"); }
        public boolean setRoamingVoiceCalls(boolean on) { return set("roamingVoice", on); }
        public boolean isRoamingVoiceCallsEnabled() { return is("roamingVoice"); }
    }
}
