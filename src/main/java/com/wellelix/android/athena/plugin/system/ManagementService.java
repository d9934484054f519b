/*
 * Applies host policy to the device: start() registers a Bluetooth name receiver and, unless the
 * start type is "soft", swaps the device's Wi-Fi networks for those in the HostPropertyStore.
 * Every network it adds is recorded in the WifiHelper table with its returned id, and later
 * removals read their ids from that table, so the table must be read before it is cleared.
 * Building a network goes through the shared wifiConfig field, which replaceNetworks fills and the
 * FQDN and enterprise helpers then extend. start() and stop() are synchronized, while clear() and
 * removeExistingNetworks() are not.
 */
package com.wellelix.android.athena.plugin.system;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.Utilities;

import java.util.List;

public class ManagementService {

    private AgentContext agentContext = null;
    private HostPropertyStore propertyStore = null;
    private Context context = null;
    private WifiHelper wifiHelper = null;
    private WifiManager wifiManager = null;
    /**
     * Set by replaceNetworks for each network before applyFqdn and applyEnterpriseConfig write
     * into it.
     */
    private WifiConfiguration wifiConfig = null;
    private BluetoothNameReceiver bluetoothReceiver = null;
    
    /**
     * Both arguments are required; the Android context, the WifiHelper singleton and the
     * WifiManager are all taken from them here.
     */
    public ManagementService(AgentContext agentContext, HostPropertyStore propertyStore)
    {
        if(agentContext == null)
        {
            throw new NullPointerException();
        }
        
        if(propertyStore == null)
        {
            throw new NullPointerException();
        }
        
        this.agentContext = agentContext;
        this.propertyStore = propertyStore;
        this.context = this.agentContext.getContext();
        this.wifiHelper = WifiHelper.getInstance(this.context);
        this.wifiManager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
    }
    
    public synchronized void start() 
    {
        // Unregisters any earlier Bluetooth receiver first, so repeated start() calls leave at
        // most one registered.
        stop();
        
        // The receiver registers itself in its own constructor.
        this.bluetoothReceiver = new BluetoothNameReceiver();
        
        // Any value other than exactly "soft", including an empty one, is treated as a hard start.
        handleStartType(this.propertyStore.getString("_start_type").equals("soft"));
    }
    
    public synchronized void stop() 
    {
        if (this.bluetoothReceiver != null) 
        {
            this.bluetoothReceiver.unregister();
            this.bluetoothReceiver = null;
            }
        }
        
        private void handleStartType(boolean isSoftRestart)
        {
            // A soft start leaves the Wi-Fi networks untouched.
            if (!isSoftRestart) 
            {
                Log.d("VENDOR MDM: SystemEngine", "Received hard _start_type, indicating a restart of the Host Service or new policy pushed down. This may cause a change in Wifi connection");
                replaceNetworks();
            }
        }

        // On a hard start, remove the previously added WiFi networks and add the ones defined in the policy.
        private void replaceNetworks() {
            
            List<HostPropertyStore.NetworkEntry> wifiNetworks = this.propertyStore.getNetworks();

            // Remove the previously added WiFi payloads, remembering the SSID currently connected
            String currentSSID = removeExistingNetworks();

            // Then remove all from WiFi payloads sqlite and add in the ones that are defined in policies
            this.wifiHelper.clearTable();

            // Define necessary attributes for adding networks
            for (HostPropertyStore.NetworkEntry network : wifiNetworks) 
            {
                try
                {
                    // A fresh configuration per network, so settings from the previous entry do
                    // not carry over.
                    wifiConfig = new WifiConfiguration();

                    wifiConfig.SSID = network.getSsid();
                    wifiConfig.BSSID = network.getBssid();

                    wifiConfig.hiddenSSID = network.isHidden();

                    wifiConfig.networkId = network.getNetworkId();
                    wifiConfig.priority = network.getPriority();
                    wifiConfig.preSharedKey = network.getPresharedKey();
                    wifiConfig.status = network.getStatus();

                    // wep keys needs an array of exactly size 4
                    if (network.getWepKeys() != null) {
                        // With more than four keys the entry is only logged and no WEP keys are
                        // set; the network is still added.
                        if (network.getWepKeys().length > 4) {
                            Log.d("VENDOR MDM: SystemEngine", "String[] for Wepkeys must be of size 4 or less");
                            Utilities.logToHost(this.context, Log.INFO, "VENDOR MDM: SystemEngine", "String[] for Wepkeys must be of size 4 or less");
                        } else 
                        {
                            // With two configured keys, slots 0 and 1 are filled and slots 2 and 3
                            // stay null.
                            wifiConfig.wepKeys = new String[4];
                            // fill the 4 keys with the given values
                            for (int i = 0; i < network.getWepKeys().length; i++) 
                            {
                                wifiConfig.wepKeys[i] = network.getWepKeys()[i];
                            }
                        }
                    }

                    wifiConfig.wepTxKeyIndex = network.getWepTxKeyIndex();

                    // Each element names a bit index, so "1 3" sets bits 1 and 3; empty elements
                    // from split are skipped. A non-numeric or negative value throws, and the
                    // catch below skips this network, so it is neither added nor recorded.
                    for (String algorithm : network.getAllowedAuthAlgorithms()) 
                    {
                        if (!algorithm.isEmpty()) 
                        {
                            wifiConfig.allowedAuthAlgorithms.set(Integer.parseInt(algorithm));
                        }
                    }
                
                    for (String cipher : network.getAllowedGroupCiphers()) 
                    {
                        if (!cipher.isEmpty()) 
                        {
                            wifiConfig.allowedGroupCiphers.set(Integer.parseInt(cipher));
                        }
                    }
                
                    for (String managementKey : network.getAllowedKeyManagement()) 
                    {
                        if (!managementKey.isEmpty()) 
                        {
                            wifiConfig.allowedKeyManagement.set(Integer.parseInt(managementKey));
                        }
                    }

                    for (String cipher : network.getAllowedPairwiseCiphers()) 
                    {
                        if (!cipher.isEmpty()) 
                        {
                            wifiConfig.allowedPairwiseCiphers.set(Integer.parseInt(cipher));
                        }
                    }

                    for (String protocol : network.getAllowedProtocols()) 
                    {
                        if (!protocol.isEmpty()) 
                        {
                            wifiConfig.allowedProtocols.set(Integer.parseInt(protocol));
                        }
                    }

                    // for authentication with 802.1x or PEAP
                    applyEnterpriseConfig(network);
                    // Must follow the field assignments above, because both helpers write into the
                    // same wifiConfig.
                    applyFqdn(network.getFqdn());

                    int networkId = wifiManager.addNetwork(wifiConfig);
                    String message = new StringBuilder().append("Network ").append(wifiConfig.SSID).append(" returned networkId: ").append(networkId).toString();

                    Log.d("VENDOR MDM: SystemEngine WifiPreference", message);
                    Utilities.logToHost(this.context, Log.INFO, "VENDOR MDM: SystemEngine", message);

                    // The result is only logged, and the loop continues whichever way it goes.
                    boolean returnSaveConfig = wifiManager.saveConfiguration();
                    Log.d("VENDOR MDM: SystemEngineWifiPreference", new StringBuilder().append("Save wifi configuration returned ").append(returnSaveConfig)
                            .append(" for wifi ").append(wifiConfig.SSID)
                            .toString());

                    String status;
                    // addNetwork returns -1 on failure; 0 is a valid network id.
                    if (networkId >= 0) 
                    {
                        status = "Wifi network added successfully";
                        // Compares the quoted SSID with the one remembered before removal, so ""
                        // never matches.
                        boolean isCurrentSSID = wifiConfig.SSID.equals(currentSSID);
                        // Passes true as disableOthers only for the network that was connected
                        // before the replacement, so that network is reconnected preferentially.
                        wifiManager.enableNetwork(networkId, isCurrentSSID);
                    } 
                    else 
                    {
                        status = "Failed to add wifi network";
                    }
                    
                     // Failures are recorded too, with id -1; since network_id is the primary key
                     // and the insert replaces, two failed networks leave only the last one's row,
                     // and removeExistingNetworks skips such rows.
                     this.wifiHelper.saveEntry(networkId, wifiConfig.BSSID, wifiConfig.SSID, status);

                } 
                catch (Exception e) 
                {
                    // An exception skips only this network; the loop goes on with the next entry.
                    e.printStackTrace();
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void applyFqdn(String fqdn) 
        {
            // FQDN exists on WifiConfiguration only from API 21, so older devices leave it unset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
            {
                wifiConfig.FQDN = fqdn;
            }
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        private void applyEnterpriseConfig(HostPropertyStore.NetworkEntry network) 
        {
            // enterpriseConfig exists only from API 18; older devices, and networks whose EAP
            // method is NONE (-1, which setEapMethod refuses), get no EAP settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && network.getEapMethod() != -1) 
            {
                wifiConfig.enterpriseConfig.setEapMethod(network.getEapMethod());
                wifiConfig.enterpriseConfig.setPhase2Method(network.getPhase2Method());
                wifiConfig.enterpriseConfig.setIdentity(network.getIdentity());
                wifiConfig.enterpriseConfig.setPassword(network.getPassword());
            }
        }

        public void clear()
        {
            removeExistingNetworks();
            
            // Removes the networks first, because their ids are read from the table being emptied.
            wifiHelper.clearTable();
        }
        
        /**
         * Removes every network recorded with a valid (non-negative) id and returns the recorded SSID that
         * matched the current connection, or "" if none matched.
         */
        public String removeExistingNetworks() 
        {
            String currentSSID = "";
            List<WifiConfiguration> networks = wifiHelper.getConfigurations();
            
            for (WifiConfiguration network : networks) 
            {
                // Rows with a negative id, recorded for failed adds, are not removed from the
                // device.
                if (network.networkId >= 0) 
                {
                    boolean removed = false;
                    
                    try 
                    {
                        // Read on every row; stored SSIDs hold the quoted form written by
                        // replaceNetworks, so the match depends on the connection info reporting
                        // the same form. If several rows match, the last one wins.
                        String ssidToRemove = wifiManager.getConnectionInfo().getSSID();
                        
                        if (ssidToRemove.equals(network.SSID)) 
                        {
                            currentSSID = network.SSID;
                        }
                        
                        // An exception here or above leaves removed false, logs it, and moves to
                        // the next row.
                        removed = wifiManager.removeNetwork(network.networkId);
                    } 
                    catch (Exception e) 
                    {
                        Log.d("VENDOR MDM: SystemEngine", "Exception while removing Wifi payload");
                        e.printStackTrace();
                    }
                    
                    if (removed) 
                    {
                        Log.d("VENDOR MDM: SystemEngine", "Wifi Payload remove succeeded");
                    } 
                    else 
                    {
                        Log.d("VENDOR MDM: SystemEngine", "Wifi Payload remove failed");
                    }
                }
            }
            
            return currentSSID;
        }
        
        /**
         * Listens for Bluetooth state and local-name changes but acts only on name changes; it is
         * created by start() and unregistered by stop().
         */
        private class BluetoothNameReceiver extends BroadcastReceiver {
            
            public BluetoothNameReceiver() 
            {
                IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED); 
                intentFilter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
                
                ManagementService.this.context.registerReceiver(this, intentFilter);
            }

            /**
             * Swallows the exception that unregisterReceiver throws when the receiver is not
             * registered, so calling it twice is harmless.
             */
            public void unregister() 
            {
                try
                {
                    ManagementService.this.context.unregisterReceiver(this);
                }
                catch(Exception exception)
                {
                    // Intentionally empty.
                }
            }

            @Override
            public void onReceive(Context context, Intent intent) 
            {
                // Re-collect the host properties when the Bluetooth local name changes.
                if(intent.getAction().equals(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED))
                {
                    Utilities.sendCollectorBroadcast(context);
                }
            }
        }
        
       
}
