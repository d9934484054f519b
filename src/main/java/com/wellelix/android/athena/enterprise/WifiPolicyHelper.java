/*
 * Wraps a Wi-Fi policy object through reflection, reading and writing settings of saved networks
 * keyed by SSID. The constructor fetches the policy from the given object into wifiPolicy, which
 * every method reads; if that lookup fails the field stays null and each method hits a
 * NullPointerException, logs it and returns its fallback. Getters return null on failure, setters
 * false, and listNetworkSsids an empty list. Several methods reshape values: link security is
 * shortened, the WEP key is read from the slot the platform reports but written to slot 1, and the
 * client certificate is also written as the private key.
 */
package com.wellelix.android.athena.enterprise;

import com.wellelix.android.athena.agent.Utilities;

import java.util.Collections;
import java.util.List;

public final class WifiPolicyHelper {
	private Object wifiPolicy = null;
	
	/**
	 * Package-private; a pm lacking a public no-argument getWifiPolicy method is only logged,
	 * leaving wifiPolicy null.
	 */
	WifiPolicyHelper(Object pm) {
		try {
			wifiPolicy = pm.getClass().getMethod("getWifiPolicy").invoke(pm);
		} catch (Exception e) {
			Utilities.logSamsungException(e);
		}
	}
	
	public List<String> listNetworkSsids() {
    	List<String> profiles = null;
    	 try {
    		 // The cast is unchecked, so elements are not verified as strings until used; a null
    		 // returned by the platform passes through as null, since only an exception selects
    		 // the empty list.
    		 profiles = (List<String>) wifiPolicy.getClass().getMethod("getNetworkSSIDList").invoke(wifiPolicy);
		} catch (Exception e) {
			Utilities.logSamsungException(e);
			profiles = Collections.emptyList();
		}
        return profiles;
    }
    
    public boolean setNetworkSsid(String ssid) {
    	try {
    		// Setters here cast the platform result to Boolean, so a null result throws on
    		// unboxing and reports false like any other failure.
    		return (Boolean)wifiPolicy.getClass().getMethod("setNetworkSSID", String.class).invoke(wifiPolicy, ssid);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
			return false;
    	}
    }
    
    public boolean removeNetworkConfiguration(String ssid) {
    	try {
    		return (Boolean)wifiPolicy.getClass().getMethod("removeNetworkConfiguration", String.class).invoke(wifiPolicy, ssid);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
			return false;
    	}
    }
    
    /**
     * Returns "NONE" for an open network, otherwise the last word of the platform's link security value.
     */
    public String getNetworkLinkSecurity(String ssid) {
    	// A null link security value throws NullPointerException on equals and yields null.
    	try {
    		String type = (String)wifiPolicy.getClass().getMethod("getNetworkLinkSecurity", String.class).invoke(wifiPolicy, ssid);
    		// lastIndexOf(' ') + 1 picks the last word: "AB CD" has its last space at 2, so
    		// substring(3) is "CD"; a value with no space gives -1 + 1 = 0 and is returned whole.
    		return type.equals("Open") ? "NONE" : type.substring(type.lastIndexOf(' ') + 1);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
    		return null;
    	}
    }

    /**
     * Passes security unchanged, so it does not reverse the "NONE" or last-word mapping that
     * getNetworkLinkSecurity applies.
     */
    public boolean setNetworkLinkSecurity(String ssid, String security) {
    	try {
    		return (Boolean)wifiPolicy.getClass().getMethod("setNetworkLinkSecurity", String.class, String.class).invoke(wifiPolicy, ssid, security);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
			return false;
    	}
    }
    
    public String getNetworkWepKey(String ssid) {
    	try {
    		// The key id picks the getter by name: id 2 calls getNetworkWEPKey2; an id with no
    		// matching method raises NoSuchMethodException and gives null, and a null id fails on
    		// unboxing.
    		int i = (Integer)wifiPolicy.getClass().getMethod("getNetworkWEPKeyId", String.class).invoke(wifiPolicy, ssid);
    		return (String)wifiPolicy.getClass().getMethod("getNetworkWEPKey" + i, String.class).invoke(wifiPolicy, ssid);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
    		return null;
    	}
    }
    
    public boolean setNetworkWepKey(String ssid, String key) {
    	try {
    		// always stores the key in slot 1
    		wifiPolicy.getClass().getMethod("setNetworkWEPKeyId", String.class, int.class).invoke(wifiPolicy, ssid, 1);
    		// The key id call's result is ignored, so the return value reflects only whether key 1
    		// was set; if the id call throws, the key is not written and false is returned.
    		return (Boolean)wifiPolicy.getClass().getMethod("setNetworkWEPKey1", String.class, String.class).invoke(wifiPolicy, ssid, key);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
			return false;
    	}
    }
    
    public String getNetworkPsk(String ssid) {
    	try {
    		return (String)wifiPolicy.getClass().getMethod("getNetworkPSK", String.class).invoke(wifiPolicy, ssid);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
    		return null;
    	}
    }
    
    public boolean setNetworkPsk(String ssid, String psk) {
    	try {
    		return (Boolean)wifiPolicy.getClass().getMethod("setNetworkPSK", String.class, String.class).invoke(wifiPolicy, ssid, psk);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
			return false;
    	}
    }
    
	/**
	 * The phase2, identity, anonymous id, password and certificate accessors below follow one
	 * pattern: a single call by name with the SSID, returning null or false on any exception.
	 */
	public String getNetworkPhase2(String ssid) {
    	try {
    		return (String)wifiPolicy.getClass().getMethod("getNetworkPhase2", String.class).invoke(wifiPolicy, ssid);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
    		return null;
    	}
    }
    
    public boolean setNetworkPhase2(String ssid, String phase2) {
    	try {
    		return (Boolean)wifiPolicy.getClass().getMethod("setNetworkPhase2", String.class, String.class).invoke(wifiPolicy, ssid, phase2);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
			return false;
    	}
    }
    
	public String getNetworkIdentityValue(String ssid) {
    	try {
    		return (String)wifiPolicy.getClass().getMethod("getNetworkIdentityValue", String.class).invoke(wifiPolicy, ssid);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
    		return null;
    	}
    }
    
    public boolean setNetworkIdentityValue(String ssid, String identity) {
    	try {
    		return (Boolean)wifiPolicy.getClass().getMethod("setNetworkIdentityValue", String.class, String.class).invoke(wifiPolicy, ssid, identity);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
			return false;
    	}
    }
    
    public String getNetworkAnonymousIdValue(String ssid) {
    	try {
    		return (String)wifiPolicy.getClass().getMethod("getNetworkAnonymousIdValue", String.class).invoke(wifiPolicy, ssid);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
    		return null;
    	}
    }
    
    public boolean setNetworkAnonymousIdValue(String ssid, String anonymousId) {
    	try {
    		return (Boolean)wifiPolicy.getClass().getMethod("setNetworkAnonymousIdValue", String.class, String.class).invoke(wifiPolicy, ssid, anonymousId);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
			return false;
    	}
    }
    
    public String getNetworkPassword(String ssid) {
    	try {
    		return (String)wifiPolicy.getClass().getMethod("getNetworkPassword", String.class).invoke(wifiPolicy, ssid);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
    		return null;
    	}
    }
    
    public boolean setNetworkPassword(String ssid, String password) {
    	try {
    		return (Boolean)wifiPolicy.getClass().getMethod("setNetworkPassword", String.class, String.class).invoke(wifiPolicy, ssid, password);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
			return false;
    	}
    }
        
	public String getNetworkCaCertificate(String ssid) {
    	try {
    		return (String)wifiPolicy.getClass().getMethod("getNetworkCaCertificate", String.class).invoke(wifiPolicy, ssid);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
    		return null;
    	}
    }
    
    public boolean setNetworkCaCertificate(String ssid, String cacert) {
    	try {
    		return (Boolean)wifiPolicy.getClass().getMethod("setNetworkCaCertificate", String.class, String.class).invoke(wifiPolicy, ssid, cacert);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
			return false;
    	}
    }
    
	public String getNetworkClientCertificate(String ssid) {
    	try {
    		return (String)wifiPolicy.getClass().getMethod("getNetworkClientCertificate", String.class).invoke(wifiPolicy, ssid);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
    		return null;
    	}
    }
    
    /**
     * Writes clientCert first through setNetworkPrivateKey, ignoring its result, and then as the
     * client certificate; the returned value comes only from the second call, and an exception in
     * the first skips the second and returns false.
     */
    public boolean setNetworkClientCertificate(String ssid, String clientCert) {
    	try {
    		wifiPolicy.getClass().getMethod("setNetworkPrivateKey", String.class, String.class).invoke(wifiPolicy, ssid, clientCert);
    		return (Boolean)wifiPolicy.getClass().getMethod("setNetworkClientCertificate", String.class, String.class).invoke(wifiPolicy, ssid, clientCert);
    	} catch (Exception e) {
    		Utilities.logSamsungException(e);
			return false;
    	}
    }
}
