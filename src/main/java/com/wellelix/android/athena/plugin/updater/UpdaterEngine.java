package com.wellelix.android.athena.plugin.updater;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.ActionReporter;
import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.agent.LogScope;
import com.wellelix.android.athena.agent.Utilities;

import java.util.Date;

/**
 * Implements the Updater Plugin polling engine.
 */
/* package */ class UpdaterEngine {

    /** The host agent context. */
    private AgentContext host = null;

    /** The update settings. */
    private UpdaterSettings config = null;

    /** The application context. */
    private Context context = null;

    /** The persistent store for states. */
    private UpdaterDatabase database = null;

    /** The last requested poll receiver. */
    private PollReceiver receiver = null;

    /** The update polling asset updater task. */
    private AssetUpdater pollTask = null;

    /**
     * Creates a new instance with the specified configuration.
     *
     * @param host the host agent context
     * @param config the update configuration
     */
    public UpdaterEngine(AgentContext host, UpdaterSettings config) {
        if (host == null) {
            throw new NullPointerException();
        }

        if (config == null) {
            throw new NullPointerException();
        }

        this.host = host;
        this.config = config;
        this.context = host.getContext();
        this.database = UpdaterDatabase.getInstance(context);
    }

    /**
     * Schedules update polling.
     */
    public synchronized void start() {
        // Tears down any previous receiver and task first, so only one receiver is ever
        // registered.
        stop();

        // Create the update poll receiver.
        receiver = new PollReceiver();
        // The receiver is set before scheduling, so the configured interval is used; in stop the
        // receiver is null, so the same call cancels the alarm.
        scheduleNextPoll();
    }

    /**
     * Stops update polling and cancels any ongoing task.
     */
    public synchronized void stop() {
        // Stop any ongoing polling task.
        if (pollTask != null) {
            pollTask.wake();
            // Dropping the reference lets the next poll create a fresh task.
            pollTask = null;
        }

        // Unregister the poll receiver.
        if (receiver != null) {
            receiver.unregister();
            receiver = null;
        }

        // Stop any pending polling intents.
        scheduleNextPoll();
    }

    /**
     * Polls for updates now.
     */
    public synchronized void poll() {
        // While inventory collection runs no task starts, but the last poll time below is still
        // updated, so the next alarm moves a full interval later.
        if (AgentPrefs.getAgentAppInvInProcess(context)) {
            Utilities.logToHost(context, Log.INFO, "EXAMPLE MDM: UpdaterEngine", "App Inventory collection in process. It can take 5-10 mins the first time this inventory is collected.");
        } else if (pollTask == null || pollTask.isWoken()) {
            Utilities.logToHost(context, Log.INFO, "EXAMPLE MDM: UpdaterEngine", "Polling");
            pollTask = new AssetUpdater(host, config);
        } else {
            Utilities.logToHost(context, Log.INFO, "EXAMPLE MDM: UpdaterEngine", "Polling already in progress");
        }

        // Set the last poll time and schedule the next poll.
        saveLastPollTime(System.currentTimeMillis());
        // Rescheduling from the time just saved keeps polls one interval apart, whether they come
        // from the alarm or a manual poll.
        scheduleNextPoll();
    }

    /**
     * Returns the current polling status.
     *
     * @return the status results
     */
    public synchronized CommandResults getStatus() {
        final CommandResults status = new CommandResults();
        status.addValue(new Date(), "LocalTime");
        status.addValue((Object) config.getOptions().getServerUrl(), "ServerURL");
        // Raw Date and Long values; UpdaterPlugin formats them for display.
        status.addValue(Long.valueOf(config.getOptions().getPollInterval()), "PollInterval");
        status.addValue(new Date(getLastPollTime()), "LastPollTime");
        return status;
    }

    /**
     * Schedules the next polling intent.
     */
    private synchronized void scheduleNextPoll() {
        final Intent intent = new Intent("com.wellelix.android.athena.plugin.updater.ACTION_POLL");
        // The same action and request code 0 give an equal PendingIntent each time, so set
        // replaces the pending alarm and cancel removes it.
        final PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, 0);
        final AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // The interval is 0 when stopped or when no interval is configured; both cancel the alarm.
        long interval = receiver != null ? config.getOptions().getPollInterval() : 0;

        if (interval > 0) {
            final long nowMillis = System.currentTimeMillis();

            long targetTime = getLastPollTime();
            // A missing or future last poll time, such as after the clock moved back, is reset to
            // now. For example, with an interval of 3600000 and a last poll at T, the alarm is set
            // for T + 3600000.
            if (targetTime <= 0 || targetTime > nowMillis) {
                saveLastPollTime(nowMillis);
                targetTime = nowMillis;
            }

            manager.set(AlarmManager.RTC_WAKEUP, targetTime + interval, operation);
            ActionReporter.getInstance().status = 1;
        } else {
            manager.cancel(operation);

            // Reached on every stop() as well as when no interval is configured.
            ActionReporter.getInstance().reportError(host.getContext().getString(AppResources.StringIds.cmd_error_updater_poll));
        }
    }

    /**
     * Returns the last successful poll time.
     *
     * @return the last successful poll time
     */
    private synchronized long getLastPollTime() {
        final String stored = database.getProperty("last_poll_time");
        long value = 0;
        try {
            // An empty or invalid stored value reads as 0, meaning never polled.
            value = Long.parseLong(stored);
        } catch (Exception ex) {
        }

        return value;
    }

    /**
     * Saves the last successful poll time.
     *
     * @param timestamp the last successful poll time
     */
    private synchronized void saveLastPollTime(long timestamp) {
        // A non-positive timestamp deletes the property instead of storing it.
        final String value = timestamp > 0 ? Long.toString(timestamp) : null;
        database.setProperty("last_poll_time", value);
    }

    /**
     * Implements an update receiver.
     */
    private class PollReceiver extends BroadcastReceiver {

        /**
         * Creates a new instance.
         */
        public PollReceiver() {
            final IntentFilter filter1 = new IntentFilter();
            filter1.addAction("com.wellelix.android.athena.plugin.updater.ACTION_POLL");
            // Poll broadcasts are only accepted from senders holding this package's BROADCAST
            // permission.
            context.registerReceiver(this, filter1, context.getPackageName() + ".permission.BROADCAST", null);

            final IntentFilter filter2 = new IntentFilter();
            filter2.addAction(Intent.ACTION_TIME_CHANGED);
            // Time changes only trigger a reschedule, never a poll.
            context.registerReceiver(this, filter2);
        }

        /**
         * Unregisters this receiver.
         */
        public void unregister() {
            try {
                context.unregisterReceiver(this);
            } catch (Exception ex) {
            }
        }

        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (UpdaterEngine.this) {
                // Receivers replaced by start() or stop() ignore late broadcasts; only the current
                // receiver acts. Locking on the engine serializes this with its synchronized
                // methods.
                if (receiver != this) {
                    return;
                }

                if (intent.getAction().equals("com.wellelix.android.athena.plugin.updater.ACTION_POLL")) {
                    LogScope.acquire(context, 1, "Updater", 10000L);
                    poll();
                } else if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
                    scheduleNextPoll();
                }
            }
        }

    }

}
