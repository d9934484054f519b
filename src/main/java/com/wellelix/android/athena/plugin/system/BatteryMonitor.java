/*
 * Keeps the most recent battery status extras, starting when start() registers a receiver for
 * battery-changed broadcasts. The receiver copies each broadcast's extras into a shared field, and
 * getStatus() hands out a copy of it. start(), stop(), the receiver and getStatus() all coordinate
 * through one lock, so the receiver and the caller threads never see a half-updated reference.
 */
package com.wellelix.android.athena.plugin.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

class BatteryMonitor 
{
    /**
     * Guards both receiver and batteryStatus; the inner receiver synchronizes on this same object.
     */
    private final Object lock = new Object();
    private Context context = null; 
    private BatteryReceiver receiver = null;
    /**
     * Null until the first battery broadcast with extras arrives, so getStatus() returns null
     * before then.
     */
    private Bundle batteryStatus = null;
    
    public BatteryMonitor(Context context)
    {
        this.context = context;
    }
    
    public void start() 
    {
        synchronized(lock) 
        {
            // A null context makes start() a no-op, and a non-null receiver means it is already
            // registered, so calling start() twice registers only once.
            if(this.context != null && this.receiver == null) 
            {
                this.receiver = new BatteryReceiver();
                
                // Register for battery status updates.
                IntentFilter filter = new IntentFilter(); 
                filter.addAction(Intent.ACTION_BATTERY_CHANGED);
                this.context.registerReceiver(this.receiver, filter);
            }
        }
    }
    
    public void stop() 
    {
        synchronized (lock) 
        {
            try
            {
                // Does nothing if start() never registered a receiver.
                if(this.receiver != null)
                {
                    // Stop our listener from receiving any more update intents.
                    this.context.unregisterReceiver(this.receiver);
                    // Cleared only after a successful unregister; if unregisterReceiver throws,
                    // the field keeps its value and a later start() will not register again.
                    this.receiver = null;
                }
            }
            catch(Exception exception)
            {
                // Intentionally empty.
            }
        }
    }
    
    public Bundle getStatus()
    {
        synchronized(lock) 
        {
            // Returns a new Bundle built from the stored one, so changes made by the caller do not
            // reach the monitor's state.
            return this.batteryStatus == null ? null : new Bundle(this.batteryStatus);
        }
    }
    
    /**
     * Inner class, so it writes the outer batteryStatus field under the outer lock.
     */
    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) 
            {
                Bundle statusObject = intent.getExtras();
                
                // Broadcasts without extras leave the previous status in place rather than
                // clearing it.
                if(statusObject != null)
                {
                    synchronized (lock) 
                    {
                        // Stores a copy, so the monitor's state does not depend on the broadcast's
                        // own Bundle.
                        batteryStatus = new Bundle(statusObject);
                    }
                }
            }
        }
    }
}
