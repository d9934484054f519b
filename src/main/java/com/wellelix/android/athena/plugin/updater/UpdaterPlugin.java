/*
 * Connects the host agent to an UpdaterEngine and exposes that engine's poll and status
 * operations. onEvent builds the settings and the engine, and onStart and onStop pass through to
 * them. A poll can come from four places: isEnabled with the poll code, isSupported with "updater
 * poll" arguments, a SOAP Poll call through decode, or a form post to the index page. Status is
 * read through getProperty, a SOAP Query, or the HTML page, which formats it first. onEvent must
 * run before the other methods, because only onStart and onStop check for a missing engine.
 */
package com.wellelix.android.athena.plugin.updater;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.AbstractCallback;
import com.wellelix.android.athena.agent.ActionReporter;
import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.agent.HttpRequest;
import com.wellelix.android.athena.agent.HttpResponse;
import com.wellelix.android.athena.agent.ResultDecoder;
import com.wellelix.android.athena.agent.SoapException;
import com.wellelix.android.athena.agent.SoapRequest;
import com.wellelix.android.athena.agent.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Implements the core updater plugin.
 */
public class UpdaterPlugin extends AbstractCallback implements ResultDecoder {

    /** The default plugin name. */
    private static String defaultName = "Updater";

    /** The plugin name; not static to allow dynamic renaming. */
    private String pluginName = defaultName;

    /** The host agent context. */
    private AgentContext hostContext = null;

    /** The settings for the plugin. */
    private UpdaterSettings settings = null;

    /** The update engine for the plugin. */
    private UpdaterEngine engine = null;

    /* (non-Javadoc)
     * @see com.wellelix.android.athena.agent.AbstractCallback#getName()
     */
    @Override
    public String getName() {
        // This is "Updater" until onEvent is given a non-empty name.
        return pluginName;
    }

    /* (non-Javadoc)
     * @see
     * com.wellelix.android.athena.agent.AbstractCallback#getVersion()
     */
    @Override
    public String getVersion() {
        // The version string also serves as the plugin's URL path: buildHostParams passes it to
        // templates as PluginPath, and it is the prefix matched in canHandleOperation.
        return "/updater/";
    }

    /* (non-Javadoc)
     * @see com.wellelix.android.athena.agent.AbstractCallback#getCodes()
     */
    @Override
    public int[] getCodes() {
        // This is the only code advertised, and isEnabled reacts to it.
        return new int[] { AppResources.StringIds.updater_action_poll };
    }

    /* (non-Javadoc)
     * @see com.wellelix.android.athena.agent.AbstractCallback#onEvent(java.lang.String, com.wellelix.android.athena.agent.AgentContext)
     */
    @Override
     public void onEvent(String name, AgentContext context) {
        // A null or empty name leaves the current name in place.
        if (name != null && name.length() > 0) {
            pluginName = name;
        }

        hostContext = context;

        // The host response is the delegate for all settings lookups. UpdaterSettings reads the
        // poll options in its constructor, so a bad poll interval throws ConfigException here, and
        // the engine is then never created.
        settings = new UpdaterSettings(hostContext.getContext(), hostContext.getResponse());

        // Create the update engine.
        engine = new UpdaterEngine(hostContext, settings);
    }

    /* (non-Javadoc)
     * @see com.wellelix.android.athena.agent.AbstractCallback#onStart()
     */
    @Override
    public void onStart() {
        if (engine != null) {
            // start calls stop first, so calling onStart again replaces the receiver and alarm
            // instead of adding a second one.
            engine.start();
        }
    }

    /* (non-Javadoc)
     * @see com.wellelix.android.athena.agent.AbstractCallback#onStop()
     */
    @Override
    public void onStop() {
        if (engine != null) {
            engine.stop();
        }
    }

    /* (non-Javadoc)
     * @see com.wellelix.android.athena.agent.AbstractCallback#isEnabled(int)
     */
    @Override
    public boolean isEnabled(int code) {
        // The poll is a side effect of this query.
        if (code == AppResources.StringIds.updater_action_poll) {
            engine.poll();
        }

        // Always reported as not enabled.
        return false;
    }

    /* (non-Javadoc)
     * @see com.wellelix.android.athena.agent.AbstractCallback#canHandleOperation(com.wellelix.android.athena.agent.HttpRequest)
     */
    @Override
    public boolean canHandleOperation(HttpRequest request) {
        final String path = Utilities.getPathFromUrl(request.getResource());
        // Only these three exact paths are claimed, so a path such as "/updater/other" is left to
        // other handlers.
        return path.equals("/updater/") || path.equals("/updater/index.html") || path.equals("/updater/soap/");
    }

    /* (non-Javadoc)
     * @see com.wellelix.android.athena.agent.AbstractCallback#handleOperation(com.wellelix.android.athena.agent.HttpRequest, java.io.InputStream, java.io.OutputStream)
     */
    @Override
    public void handleOperation(HttpRequest request, InputStream input, OutputStream output) throws IOException {
        final String path = Utilities.getPathFromUrl(request.getResource());
        if (path.equals("/updater/")) {
            serveIndex(request, input, output);
        } else if (path.equals("/updater/index.html")) {
            serveIndex(request, input, output);
        } else if (path.equals("/updater/soap/")) {
            // The host parses the SOAP request and calls back into decode, because this object is
            // passed as the ResultDecoder.
            hostContext.transfer(request, input, output, this);
        } else {
            hostContext.writeInt(output, 404);
        }
    }

    /* (non-Javadoc)
     * @see com.wellelix.android.athena.agent.AbstractCallback#isSupported(java.lang.String)
     */
    @Override
    public boolean isSupported(String arguments) {
        final String args[] = Utilities.splitArgs(arguments);
        // "updater poll" records the command, sets the action, polls and returns true. Any other
        // "updater" subcommand is accepted without doing anything, and a lone "updater" has too
        // few arguments and returns false.
        if (args.length > 1 && args[0].equals("updater")) {
            if (args[1].equals("poll")) {
                ActionReporter.getInstance().recordCommand(args, "updater");
                ActionReporter.getInstance().action = "poll";
                engine.poll();
            }
            return true;
        } else {
            return false;
        }
    }

    /* (non-Javadoc)
     * @see com.wellelix.android.athena.agent.AbstractCallback#getProperty(java.lang.String)
     */
    @Override
    public Object getProperty(String name) {
        // name must not be null, and any name except "UpdaterStatus" gives null.
        if (name.equals("UpdaterStatus")) {
            return engine.getStatus();
        } else {
            return null;
        }
    }

    @Override
    public Object decode(SoapRequest request) throws SoapException {
        // Poll returns void.class to mark a result with no value. Query returns the unformatted
        // status with its Date and Long values. An unknown namespace or method ends in
        // SoapException.
        if (request.getNamespace().equals("urn:Updater")) {
            if (request.getMethodName().equals("Poll")) {
                engine.poll();
                return void.class;
            } else if (request.getMethodName().equals("Query")) {
                return engine.getStatus();
            }
        }

        throw new SoapException("Unsupported Method");
    }

    /**
     * Generates and sends an HTML response for the http request.
     *
     * @param request the request
     * @param input the input stream
     * @param output the output response
     * @throws IOException if an I/O error occurs
     */
    private void serveIndex(HttpRequest request, InputStream input, OutputStream output) throws IOException {
        // A GET, or any post that is not a form, reads as "". Such a request shows the status
        // page, while a form post with a non-empty reason starts a poll and redirects back to the
        // page.
        final String data = readPostBody(request, input);
        if (Utilities.getQueryParam(data, "reason").length() > 0) {
            engine.poll();
            redirect(output, "index.html");
        } else {
            final CommandResults results = engine.getStatus();

            // The values are swapped in place for display strings. The casts depend on getStatus
            // storing a Date and a Long under these keys. A LastPollTime of Date(0), the value
            // when no poll time is stored, formats as an empty string.
            results.setValue("LocalTime", (Object) formatDate((Date)results.getValue("LocalTime")));
            results.setValue("PollInterval", (Object) formatInterval((Long)results.getValue("PollInterval")));
            results.setValue("LastPollTime", (Object) formatDate((Date)results.getValue("LastPollTime")));

            final CommandResults root = buildHostParams();
            root.addValue(results, "UpdaterStatus");

            // Only gzip can be passed on. For example, "deflate, gzip" becomes "gzip", while a
            // missing header or one without gzip becomes null.
            String acceptEncoding = request.getHeader("Accept-Encoding");
            if (!Utilities.containsCsvValue(acceptEncoding, "gzip")) {
                acceptEncoding = null;
            } else {
                acceptEncoding = "gzip";
            }

            hostContext.writeEntry(output, "/updater/index.html", root, acceptEncoding);
        }
    }

    /**
     * Builds a set of parameters to pass to page templates.
     *
     * @return the template parameters
     */
    private CommandResults buildHostParams() {
        // The values come from the underscore-prefixed keys of the host configuration.
        final CommandResults tags = new CommandResults();
        tags.addValue((Object) getName(), "PluginName");
        tags.addValue((Object) getVersion(), "PluginPath");

        tags.addValue((Object) settings.getValue("_app_name"), "HostName");
        tags.addValue((Object) settings.getValue("_app_package"), "HostPackage");
        tags.addValue((Object) settings.getValue("_app_version"), "HostVersion");

        tags.addValue((Object) settings.getValue("_device_id"), "DeviceID");
        tags.addValue((Object) settings.getValue("_device_phone"), "DevicePhone");
        tags.addValue((Object) settings.getValue("_device_serial"), "DeviceSerial");
        tags.addValue((Object) settings.getValue("_device_cpu"), "DeviceCPU");
        tags.addValue((Object) settings.getValue("_device_build"), "DeviceBuild");
        tags.addValue((Object) settings.getValue("_device_level"), "DeviceLevel");
        tags.addValue((Object) settings.getValue("_device_maker"), "DeviceMaker");
        tags.addValue((Object) settings.getValue("_device_model"), "DeviceModel");
        tags.addValue((Object) settings.getValue("_device_version"), "DeviceVersion");
        return tags;
    }

    /**
     * Returns a formatted date.
     *
     * @param date the date
     * @return the formatted date
     */
    private static String formatDate(Date date) {
        // A time of zero or less, meaning no poll recorded, is shown as blank.
        if (date.getTime() <= 0) {
            return "";
        } else {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe
            // and must not be shared. The time zone is the device default.
            return new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aa z", Locale.US).format(date);
        }
    }

    /**
     * Returns a formatted duration.
     *
     * @param interval the duration in milliseconds
     * @return the formatted interval
     */
    private static String formatInterval(long interval) {
        return Utilities.formatDuration(interval);
    }

    /**
     * Reads in the content of a form post.
     *
     * @param request the http request
     * @param input the http input stream
     * @return the post body
     * @throws IOException if an I/O error occurs
     */
    private static String readPostBody(HttpRequest request, InputStream input) throws IOException {
        // The Content-Type must match exactly, so a header with a charset suffix also yields "".
        if (!"POST".equals(request.getMethod())) {
            return "";
        } else if (!"application/x-www-form-urlencoded".equals(request.getHeader("Content-Type"))) {
            return "";
        }

        // A missing or non-numeric length stays -1 and is rejected below, along with anything over
        // 8192 bytes. A length of 0 gives an empty string.
        int contentLength = -1;
        try {
            contentLength = Integer.parseInt(request.getHeader("Content-Length"));
        } catch (NumberFormatException ex) {
        }

        if (contentLength < 0 || contentLength > 8192) {
            throw new IOException();
        }

        final byte buf[] = new byte[contentLength];

        // ptr counts the bytes still missing, and each read fills from offset length minus ptr.
        // For example, with a length of 10 and a first read of 6, ptr becomes 4 and the next read
        // starts at offset 6. Any read that returns 0 or -1 before the buffer is full throws.
        for (int ptr = contentLength; ptr > 0; ) {
            final int read = input.read(buf, buf.length - ptr, ptr);
            if (read <= 0) {
                throw new IOException();
            }
            ptr -= read;
        }

        return new String(buf, "UTF-8");
    }

    /**
     * Issues a simple '301 Moved Permanently' response.
     *
     * @param output the output stream
     * @param location the redirect location
     * @throws IOException if an I/O error occurs
     */
    private static void redirect(OutputStream output, String location) throws IOException {
        final HttpResponse response = new HttpResponse();
        response.setStatus(HttpURLConnection.HTTP_MOVED_PERM);
        response.setMessage(HttpResponse.statusText(HttpURLConnection.HTTP_MOVED_PERM));
        // The response is only an HTTP/1.0 status line and a Location header with the relative
        // target.
        response.setProtocol("HTTP/1.0");
        response.addHeader("Location", location);
        response.write(output);
    }

}
