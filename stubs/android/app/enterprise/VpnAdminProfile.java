/*
 * Stand-in for the vendor device-management API's VPN profile (see EnterpriseDeviceManager): the
 * fields the agent sets when it creates a profile, and the settings the VPN policy keeps on it.
 */
package android.app.enterprise;

public class VpnAdminProfile {
    public String profileName, vpnType, serverName, IPSecPreSharedKey, IPSecUserCertificate;
    public String userName, userPassword, L2TPSecret, IPSecCaCertificate, ipSecIdentifier;
    public boolean PPTPEncryptionEnabled, L2TPSecretEnabled;
}
