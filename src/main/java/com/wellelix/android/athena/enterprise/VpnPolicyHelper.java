/*
 * Wraps a VPN policy object reached through reflection, so no platform enterprise type appears in
 * this class's signatures, and each public method maps to one or two platform calls looked up by
 * name at call time. The constructor fetches the policy once from the object it is given and keeps
 * it in vpnPolicy, which every other method reads. Each method catches any exception, logs it
 * through Utilities.logSamsungException and returns a fallback: false for setters, null for
 * getters and an empty list for listProfiles. createProfile and getProfileType translate between
 * the caller's "L2TP_IPSEC_RSA" type name and the platform's "L2TP_IPSEC".
 */
package com.wellelix.android.athena.enterprise;

import com.wellelix.android.athena.agent.Utilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class VpnPolicyHelper {
	/**
	 * Null until the constructor's lookup succeeds; if that fails it stays null, each later
	 * method's getClass() call throws NullPointerException inside its try, and the method returns
	 * its fallback value.
	 */
	private Object vpnPolicy = null;
	
	/**
	 * Package-private, so only code in this package creates it; pm must expose a public
	 * no-argument getVpnPolicy method, and a missing method or a failing call is only logged,
	 * which leaves the helper in its null state.
	 */
	VpnPolicyHelper(Object pm) {
		try {
			vpnPolicy = pm.getClass().getMethod("getVpnPolicy").invoke(pm);
		} catch (Exception e) {
			Utilities.logSamsungException(e);
		}
	}
	
	public List<String> listProfiles() {
    	List<String> profiles = null;
    	 try {
    		 // Arrays.asList returns a fixed-size view of the platform array, so callers cannot
    		 // add or remove entries; a null array throws NullPointerException and falls through
    		 // to the empty list below.
    		 profiles = Arrays.asList((String[]) vpnPolicy.getClass().getMethod("getVpnList").invoke(vpnPolicy));
		} catch (Exception e) {
			Utilities.logSamsungException(e);
			// Collections.emptyList is immutable, so on failure callers also get a list that
			// rejects changes.
			profiles = Collections.emptyList();
		}
        return profiles;
    }
    
    /**
     * Builds a VpnAdminProfile through its public no-argument constructor and public fields, then
     * hands it to the policy's createProfile; the result is that call's Boolean, or false on any
     * exception, including a null vpnType.
     */
    public boolean createProfile(String name, String vpnType) {
    	try {
    		// Maps the caller's name to the platform's, so createProfile("x", "L2TP_IPSEC_RSA")
    		// stores type "L2TP_IPSEC", which getProfileType later turns back into
    		// "L2TP_IPSEC_RSA".
    		if (vpnType.equals("L2TP_IPSEC_RSA"))
    			vpnType = "L2TP_IPSEC";
    		Object vpnProfile = Class.forName("android.app.enterprise.VpnAdminProfile").getConstructor().newInstance();
    		vpnProfile.getClass().getField("profileName").set(vpnProfile, name);
    		vpnProfile.getClass().getField("vpnType").set(vpnProfile, vpnType);
    		// The server name, pre-shared key and user certificate fields are all set to "0" at
    		// creation; setServerName and the IPSec setters below write these values by profile
    		// name afterwards.
    		vpnProfile.getClass().getField("serverName").set(vpnProfile, "0");
    		// Only the two PSK types get a pre-shared key field and only L2TP_IPSEC and
    		// IPSEC_XAUTH_RSA get a user certificate field; any other type string sets neither.
    		if (vpnType.equals("L2TP_IPSEC_PSK") || vpnType.equals("IPSEC_XAUTH_PSK"))
    			vpnProfile.getClass().getField("IPSecPreSharedKey").set(vpnProfile, "0");
    		else if (vpnType.equals("L2TP_IPSEC") || vpnType.equals("IPSEC_XAUTH_RSA"))
    			vpnProfile.getClass().getField("IPSecUserCertificate").set(vpnProfile, "0");
    		// getMethod is given the runtime class of the profile, so it matches a createProfile
    		// whose parameter type is exactly that class; a null Boolean result would throw on
    		// unboxing and also yield false.
    		return (Boolean)vpnPolicy.getClass().getMethod("createProfile", vpnProfile.getClass()).invoke(vpnPolicy, vpnProfile);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
			return false;
    	}
    }
    
    /**
     * Method.invoke returns null for a void method, so this reports true whenever the call
     * completes without throwing and false if it returns any object.
     */
    public boolean deleteProfile(String profileName) {
    	try {
    		// success when the call returns nothing
    		return vpnPolicy.getClass().getMethod("deleteProfile", String.class).invoke(vpnPolicy, profileName) == null;
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
			return false;
    	}
    }
    
    public String getProfileType(String profileName) {
    	try {
    		// A null type from the platform makes equals throw NullPointerException, so that case
    		// also ends in the catch and returns null.
    		String type = (String)vpnPolicy.getClass().getMethod("getType", String.class).invoke(vpnPolicy, profileName);
    		if (type.equals("L2TP_IPSEC"))
    			type = "L2TP_IPSEC_RSA";
    		return type;
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
    		return null;
    	}
    }
    
    public String getProfileState(String profileName) {
    	try {
    		return (String)vpnPolicy.getClass().getMethod("getState", String.class).invoke(vpnPolicy, profileName);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
    		return null;
    	}
    }
    
    public String getServerName(String profileName) {
    	try {
    		return (String)vpnPolicy.getClass().getMethod("getServerName", String.class).invoke(vpnPolicy, profileName);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
    		return null;
    	}
    }
    
    /**
     * Uses the same null-return check as deleteProfile rather than a Boolean result.
     */
    public boolean setServerName(String profileName, String serverName) {
    	try {
    		// success when the call returns nothing
    		return vpnPolicy.getClass().getMethod("setServerName", String.class, String.class).invoke(vpnPolicy, profileName, serverName) == null;
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
			return false;
    	}
    }
    
    public String getUserName(String profileName) {
    	try {
    		return (String)vpnPolicy.getClass().getMethod("getUserName", String.class).invoke(vpnPolicy, profileName);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
    		return null;
    	}
    }
    
    /**
     * Unlike setServerName, this and the setters below cast the platform's result to Boolean, so a
     * null result throws on unboxing and returns false.
     */
    public boolean setUserName(String profileName, String userName) {
    	try {
    		return (Boolean)vpnPolicy.getClass().getMethod("setUserName", String.class, String.class).invoke(vpnPolicy, profileName, userName);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
			return false;
    	}
    }
    
    public String getUserPassword(String profileName) {
    	try {
    		return (String)vpnPolicy.getClass().getMethod("getUserPassword", String.class).invoke(vpnPolicy, profileName);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
    		return null;
    	}
    }
    
    public boolean setUserPassword(String profileName, String password) {
    	try {
    		return (Boolean)vpnPolicy.getClass().getMethod("setUserPassword", String.class, String.class).invoke(vpnPolicy, profileName, password);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
			return false;
    	}
    }
    
	public boolean isPptpEncryptionEnabled(String profileName) {
    	try {
    		return (Boolean)vpnPolicy.getClass().getMethod("isPPTPEncryptionEnabled", String.class).invoke(vpnPolicy, profileName);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
			return false;
    	}
    }
    
	/**
	 * The parameter list names primitive boolean.class so the lookup matches a boolean, not
	 * Boolean, parameter; enabled is boxed for invoke.
	 */
	public boolean setPptpEncryptionEnabled(String profileName, boolean enabled) {
    	try {
    		return (Boolean)vpnPolicy.getClass().getMethod("setPPTPEncryptionEnabled", String.class, boolean.class).invoke(vpnPolicy, profileName, enabled);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
			return false;
    	}
    }
    
	/**
	 * Reads the secret only when isL2TPSecretEnabled returns true; a disabled secret, a null flag
	 * or any exception all give null, so callers cannot tell these cases apart.
	 */
	public String getL2tpSecret(String profileName) {
    	try {
    		if ((Boolean) vpnPolicy.getClass().getMethod("isL2TPSecretEnabled", String.class).invoke(vpnPolicy, profileName))
        		return (String)vpnPolicy.getClass().getMethod("getL2TPSecret", String.class).invoke(vpnPolicy, profileName);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
    	}
    	return null;
    }
    
	public boolean setL2tpSecret(String profileName, String secret) {
    	try {
    		// The enabled flag follows the secret: "abc" passes true, while null or "" passes
    		// false, turning the secret off in the same call.
    		return (Boolean)vpnPolicy.getClass().getMethod("setL2TPSecret", String.class, boolean.class, String.class).invoke(vpnPolicy, profileName, secret != null && secret.length() > 0, secret);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
			return false;
    	}
    }
    
	public String getIpSecPreSharedKey(String profileName) {
    	try {
    		return (String)vpnPolicy.getClass().getMethod("getIPSecPreSharedKey", String.class).invoke(vpnPolicy, profileName);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
    		return null;
    	}
    }
    
	public boolean setIpSecPreSharedKey(String profileName, String secret) {
    	try {
    		return (Boolean)vpnPolicy.getClass().getMethod("setIPSecPreSharedKey", String.class, String.class).invoke(vpnPolicy, profileName, secret);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
			return false;
    	}
    }
    
    public String getIpSecCaCertificate(String profileName) {
    	try {
    		return (String)vpnPolicy.getClass().getMethod("getIPSecCaCertificate", String.class).invoke(vpnPolicy, profileName);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
    		return null;
    	}
    }
    
    public boolean setIpSecCaCertificate(String profileName, String secret) {
    	try {
    		return (Boolean)vpnPolicy.getClass().getMethod("setIPSecCaCertificate", String.class, String.class).invoke(vpnPolicy, profileName, secret);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
			return false;
    	}
    }
    
    public String getIpSecUserCertificate(String profileName) {
    	try {
    		return (String)vpnPolicy.getClass().getMethod("getIPSecUserCertificate", String.class).invoke(vpnPolicy, profileName);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
    		return null;
    	}
    }
    
    public boolean setIpSecUserCertificate(String profileName, String secret) {
    	try {
    		return (Boolean)vpnPolicy.getClass().getMethod("setIPSecUserCertificate", String.class, String.class).invoke(vpnPolicy, profileName, secret);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
			return false;
    	}
    }
    
    /**
     * The platform method names switch here from IPSec to IpSec casing; getMethod matches names
     * exactly, so they must stay as written.
     */
    public String getIpSecIdentifier(String profileName) {
    	try {
    		return (String)vpnPolicy.getClass().getMethod("getIpSecIdentifier", String.class).invoke(vpnPolicy, profileName);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
    		return null;
    	}
    }
    
    public boolean setIpSecIdentifier(String profileName, String ident) {
    	try {
    		return (Boolean)vpnPolicy.getClass().getMethod("setIpSecIdentifier", String.class, String.class).invoke(vpnPolicy, profileName, ident);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
			return false;
    	}
    }
    
}
