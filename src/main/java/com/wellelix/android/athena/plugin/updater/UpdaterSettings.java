/*
 * Wraps a ConfigProvider, passes every key lookup straight through, and reads the poll options
 * once at construction from keys beginning with "plugin_updater_option". Changes in the delegate
 * after that are not reflected in getOptions.
 */
package com.wellelix.android.athena.plugin.updater;

import android.content.Context;

import com.wellelix.android.athena.agent.ConfigException;
import com.wellelix.android.athena.agent.ConfigProvider;
import com.wellelix.android.athena.agent.Utilities;

/**
 * Implements settings for the Updater Plugin.
 */
/* package */ class UpdaterSettings implements ConfigProvider {

    /** The configuration provider. */
    private ConfigProvider delegate = null;

    private PollOptions options = null;

    private Context context = null;

    /**
     * Creates a new instance with the specified delegate.
     *
     * @param context the context
     * @param delegate the delegate
     */
    public UpdaterSettings(Context context, ConfigProvider delegate) {
        // The delegate is needed at once, because the PollOptions constructor reads values through
        // it.
        if (delegate == null) {
            throw new NullPointerException();
        }

        this.context = context;
        this.delegate = delegate;
        // This has to follow the delegate assignment, since PollOptions calls getValue during
        // construction.
        options = new PollOptions("plugin_updater_option");
    }

    @Override
    public String getValue(String name) {
        return delegate.getValue(name);
    }

    @Override
    public String[] matchKeys(String name) {
        return delegate.matchKeys(name);
    }

    public PollOptions getOptions() {
        return options;
    }

    /**
     * Implements options for UpdaterEngine.
     */
    public class PollOptions {

        private String serverUrl = null;
        private long pollInterval = 0;
        private String feedbackUrl = null;

        /**
         * Creates a new instance.
         *
         * @param prefix the configuration prefix
         */
        private PollOptions(String prefix) {
            // These calls go to the outer getValue and therefore to the delegate.
            serverUrl = getValue(prefix + "_server_url");
            feedbackUrl = getValue(prefix + "_notification_feedback_url");

            try {
                String value = getValue(prefix + "_poll_interval");
                // An empty value leaves the interval at 0, which UpdaterEngine treats as polling
                // off and cancels its alarm.
                if (value.length() > 0) {
                    pollInterval = Utilities.parseIntWithUnits(value);
                   if (pollInterval < 0) {
                        // A negative value is raised as NumberFormatException, a subclass of
                        // IllegalArgumentException. It is therefore caught below together with
                        // parse errors and reported as a ConfigException naming the key.
                        throw new NumberFormatException();
                    }
                    // This converts seconds to milliseconds, for example "60" to 60000. The
                    // multiplication is done on the long field, so it cannot overflow int.
                    pollInterval *= 1000;
                }
            } catch (IllegalArgumentException ex) {
                throw new ConfigException("Invalid Value: " + prefix + "_poll_interval");
            }
        }

        public String getServerUrl() {
            return serverUrl;
        }

        public long getPollInterval() {
            return pollInterval;
        }

        public String getFeedbackUrl() {
            return feedbackUrl;
        }
    }
}
