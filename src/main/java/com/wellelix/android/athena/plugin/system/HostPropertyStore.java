/*
 * Reads host configuration through a wrapped ConfigProvider and turns it into two parsed views: a
 * pair of system restriction flags and an unmodifiable list of Wi-Fi network entries. Both views
 * are built once, in the constructor, by reading keys through this store's getString, so a bad
 * value makes construction itself fail with ConfigException. Each network entry reads its settings
 * from keys that share a prefix made of the network list key and the entry's id. Plain getValue
 * and matchKeys calls go straight through to the wrapped provider.
 */
package com.wellelix.android.athena.plugin.system;

import com.wellelix.android.athena.agent.ConfigException;
import com.wellelix.android.athena.agent.ConfigProvider;
import com.wellelix.android.athena.agent.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class HostPropertyStore implements ConfigProvider
{
    private ConfigProvider provider = null;
    private SystemOptions options = null;
    private List<NetworkEntry> networks;

    /**
     * Assigns the provider before building options and networks, because both are read through
     * this store during construction.
     */
    public HostPropertyStore(ConfigProvider provider)
    {
        if(provider == null)
        {
            throw new NullPointerException();
        }
        
        this.provider = provider;
        
        options = new SystemOptions("plugin_system_option");
        
        // Any ConfigException from a network entry propagates out of this call, so one bad entry
        // fails the whole constructor.
        networks = this.loadNetworks("plugin_system_android_wifi_network");
    }

    @Override
    public String getValue(String key) 
    {
        // Delegates to the wrapped provider with no parsing or caching.
        return this.provider.getString(key);
    }

    @Override
    public String[] matchKeys(String key) 
    {
        return this.provider.getStringArray(key);
    }
    
	public SystemOptions getOptions() 
	{
		return options;
	}
	/**
	 * Holds two restriction flags parsed from keys built by appending suffixes to the given key,
	 * for example "plugin_system_option" plus "_restrict_IMEI". Boolean.parseBoolean returns false
	 * for any value other than "true" in any case, so odd values quietly become false; the catch
	 * covers failures raised while reading the keys, and then resets both flags and throws a
	 * ConfigException naming both keys. The field initializers run before this constructor body,
	 * so they do not overwrite the parsed values.
	 */
	public class SystemOptions
	{
		private SystemOptions(String key) 
		{
			try
			{
				restrictImei = Boolean.parseBoolean(HostPropertyStore.this.getString(key+"_restrict_IMEI"));
				restrictMacAddress = Boolean.parseBoolean(HostPropertyStore.this.getString(key+"_restrict_macaddress"));
			}
            catch(Exception exception)
            {
            	restrictImei=false;
            	restrictMacAddress=false;
                throw new ConfigException("Error parsing values. please check: "+key+"_restrict_IMEI, "+key+"_restrict_macaddress");
            }
		}


		private boolean restrictImei= false;
		private boolean restrictMacAddress= false;
		
		public boolean isRestrictImei() {
			return restrictImei;
		}
		public boolean isRestrictMacAddress() {
			return restrictMacAddress;
		}
		
	}
    /**
     * Builds one entry per id from the list stored under key, giving each entry the prefix key +
     * "_" + id; for example, id "home" makes the entry read
     * "plugin_system_android_wifi_network_home_ssid" and so on.
     */
    private List<NetworkEntry> loadNetworks(String key)
    {
        List<NetworkEntry> networkList = new ArrayList<NetworkEntry>();

        String[] ids = Utilities.splitArgs(this.getString(key));
        
        for(String id : ids)
        {
            networkList.add(new NetworkEntry(key + "_" + id));
        }
        
        // Callers get a view that throws UnsupportedOperationException on add or remove, so the
        // loaded list stays fixed after construction.
        return Collections.unmodifiableList(networkList);
    }
    
    public List<NetworkEntry> getNetworks()
    {
        return this.networks;
    }

    /**
     * Parsed settings for one Wi-Fi network; the constructor reads every key as prefix + suffix
     * and fails with ConfigException on a missing SSID or on any numeric or boolean field that its
     * parser rejects.
     */
    public class NetworkEntry
    { 
        private String ssid = null;
        private String bssid = null;
        private String fqdn;
        private boolean hidden = false;
        private int networkId = 0;
        private String presharedKey = null;
        private int priority = 0;
        private int status = 0;
        private String[] wepKeys = null;
        private int wepTxKeyIndex = 0;
        
        private String[] allowedAuthAlgorithms = null;
        private String[] allowedGroupCiphers = null;
        private String[] allowedKeyManagement = null;
        private String[] allowedPairwiseCiphers = null;
        private String[] allowedProtocols = null;
        private int eapMethod = -1;
        private int phase2Method;
        private String identity = null;
        private String password = null;
        
        private NetworkEntry(String key)
        {
            // Wrapped in double quotes, e.g. MyNet becomes "MyNet" with the quotes, the form
            // WifiConfiguration.SSID takes for a plain-text name; an empty name leaves only the quotes.
            this.ssid = "\""+HostPropertyStore.this.getString(key + "_ssid")+"\"";
            if(this.ssid.length() == 2)
            {
                // A missing SSID aborts this entry, and with it the enclosing store's
                // construction.
                throw new ConfigException("Missing Value: " + key + "_ssid");
            }
            
            // Empty BSSID or FQDN values leave the field null instead of storing an empty string;
            // the same temporary variable is reused for the FQDN.
            String tempBssid = HostPropertyStore.this.getString(key+"_bssid");
            if(tempBssid.length() > 0)
            {
                this.bssid = tempBssid;
            }
            
            tempBssid = HostPropertyStore.this.getString(key+"_fqdn");
            if(tempBssid.length() > 0)
            {
                this.fqdn = tempBssid;
            }
            
            try
            {
                this.hidden = Utilities.parseBoolean(HostPropertyStore.this.getString(key + "_is_ssid_hidden"));
            }
            catch(IllegalArgumentException exception)
            {
                throw new ConfigException("Invalid Value: " + key + "_is_ssid_hidden");
            }
            
            try
            {
                // An IllegalArgumentException from the parser, which includes
                // NumberFormatException, is rethrown as ConfigException naming the key; the same
                // pattern is used for priority, status and the WEP transmit key index.
                this.networkId = Utilities.parseIntWithUnits(HostPropertyStore.this.getString(key + "_networkid"));
            }
            catch(IllegalArgumentException exception)
            {
                throw new ConfigException("Invalid Value: " + key + "_networkid");
            }
            
            String presharedString = HostPropertyStore.this.getString(key + "_presharedkey");
            if(presharedString.length() > 0)
            {
                // Quoted like the SSID, so secret becomes "secret" with the quotes; it stays null
                // when empty.
                this.presharedKey = "\""+presharedString+"\"";
            }
            
            try
            {
                this.priority = Utilities.parseIntWithUnits(HostPropertyStore.this.getString(key + "_priority"));
            }
            catch(IllegalArgumentException exception)
            {
                throw new ConfigException("Invalid Value: " + key + "_priority");
            }
            
            try
            {
                this.status = Utilities.parseIntWithUnits(HostPropertyStore.this.getString(key + "_status"));
            }
            catch(IllegalArgumentException exception)
            {
                throw new ConfigException("Invalid Value: " + key + "_status");
            }
                      
            String wepKeysString = HostPropertyStore.this.getString(key + "_wepkeys");
            if(wepKeysString.length() > 0)
            {
                // Split on single spaces, so "k1 k2" gives two keys; the array stays null when the
                // value is empty.
                this.wepKeys = wepKeysString.split(" ");
            }
            
            try
            {
                this.wepTxKeyIndex = Utilities.parseIntWithUnits(HostPropertyStore.this.getString(key + "_weptxkeyindex"));
            }
            catch(IllegalArgumentException exception)
            {
                throw new ConfigException("Invalid Value: " + key + "_weptxkeyindex");
            }
            
            // Unlike the WEP keys these are always split, and "".split(" ") returns one empty
            // string, so an unset value yields [""]; ManagementService skips empty elements when
            // setting bits.
            this.allowedAuthAlgorithms=HostPropertyStore.this.getString(key + "_allowedauthalgorithms").split(" ");
            this.allowedGroupCiphers = HostPropertyStore.this.getString(key + "_allowedgroupciphers").split(" ");
            this.allowedKeyManagement = HostPropertyStore.this.getString(key + "_allowedkeymanagement").split(" ");
            this.allowedPairwiseCiphers = HostPropertyStore.this.getString(key + "_allowedpairwiseciphers").split(" ");
            this.allowedProtocols = HostPropertyStore.this.getString(key + "_allowedprotocols").split(" ");
            
            String eapString = HostPropertyStore.this.getString(key + "_eap");
            // eapMethod stays at -1 when the value is empty, which applyEnterpriseConfig treats as
            // no EAP settings; phase2Method stays 0.
            if(eapString.length() > 0)
            {
                this.eapMethod = Integer.parseInt(eapString);
            }
            String phase2String = HostPropertyStore.this.getString(key + "_phase2");
            if(phase2String.length() > 0)
            {
                this.phase2Method = Integer.parseInt(phase2String);
            }
                        
            String username = HostPropertyStore.this.getString( key + "_username");
            // Empty username and password leave identity and password null.
            if(username.length() > 0)
            {
                this.identity = username;
            }
            
            String password = HostPropertyStore.this.getString(key + "_password");
            if(password.length() > 0)
            {
                this.password = password;
            }
        }

        public String getSsid() {
            return ssid;
        }

        public String getBssid() {
            return bssid;
        }

        public String getFqdn() {
            return fqdn;
        }

        public boolean isHidden() {
            return hidden;
        }

        public int getNetworkId() {
            return networkId;
        }

        public String getPresharedKey() {
            return presharedKey;
        }

        public int getPriority() {
            return priority;
        }

        public int getStatus() {
            return status;
        }

        public String[] getWepKeys() {
            return wepKeys;
        }

        public int getWepTxKeyIndex() {
            return wepTxKeyIndex;
        }

        public String[] getAllowedAuthAlgorithms() {
            return allowedAuthAlgorithms;
        }

        public String[] getAllowedGroupCiphers() {
            return allowedGroupCiphers;
        }

        public String[] getAllowedKeyManagement() {
            return allowedKeyManagement;
        }

        public String[] getAllowedPairwiseCiphers() {
            return allowedPairwiseCiphers;
        }

        public String[] getAllowedProtocols() {
            return allowedProtocols;
        }

        public int getEapMethod() {
            return eapMethod;
        }

        public int getPhase2Method() {
            return phase2Method;
        }

        public String getIdentity() {
            return identity;
        }

        public String getPassword() {
            return password;
        }
    }
}
