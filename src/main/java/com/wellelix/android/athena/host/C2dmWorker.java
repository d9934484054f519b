package com.wellelix.android.athena.host;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.wellelix.android.athena.agent.AbstractCallback;
import com.wellelix.android.athena.agent.ActionReporter;
import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.LogScope;
import com.wellelix.android.athena.agent.Utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.TreeSet;

/**
 * Processes C2DM/GCM intents serially on a single background thread.
 * 
 * Also manages announcements to the back-end.
 * 
 */
class C2dmWorker {

  /**
   * Guards updates to the registrationId.
   */
  private final Object lock = new Object();

  // The agent engine this worker belongs to.
  private AgentContext engine = null;

  // We store a reference to the Context for convenience.
  private Context context = null;

  // Sender ID read from the config, used for registration attempts.
  private String senderId = null;

  // URL read from the config, used for announcing to the back-end.
  private String announceUrl = null;

  // URL read from the config, used for delivering received messages to
  // the back-end.
  private String postUrl = null;

  // Created in the constructor and never modified.
  private RetryReceiver retryReceiver = null;

  // The thread that does all of the work.
  private Thread workerThread = null;

  // Set to the registration ID we received from the registration request.
  private String registrationId = null;

  // The amount of time to wait until the next registration request,
  // and is modified for each retry.
  private long registerBackoff = 0L;

  // The amount of time to wait until the next announce attempt,
  // and is modified for each retry.
  private long announceBackoff = 0L;

  // Target component for the register/unregister intents.
  private ComponentName gcmComponent = null;

  /**
   * @param engine AgentContext.
   * @param config HostConfig.
   */
  public C2dmWorker(AgentContext engine, HostConfig config) {
    if (engine == null) {
      throw new NullPointerException();
    } else if (config == null) {
      throw new NullPointerException();
    }

    // Save our context.
    this.engine = engine;
    this.context = this.engine.getContext();

    // Read some options that we need.
    this.senderId = config.getOption().getSenderEmail();
    this.announceUrl = config.getOption().getRegisterUrl();
    this.postUrl = config.getOption().getFeedbackUrl();
    
    // The post URL is stored even when the worker thread is not started below.
    AgentPrefs.setFeedbackUrl(this.context, postUrl);

    // Create the RETRY receiver.
    this.retryReceiver = new RetryReceiver();

    // Prepare for sending intents to GCM dispatcher; set before the worker starts,
    // whose first step sends one.
    this.gcmComponent = new ComponentName("com.google.android.gms",
        "com.google.android.gms.gcm.PushMessagingRegistrarProxy");

    // Create the worker thread, but only start it if sender and announce URL are set.
    this.workerThread = new WorkerThread(this, "C2DM");
    // Without both a sender ID and an announce URL there is nothing to register or announce, so
    // the thread stays unstarted and stop() finds it not alive.
    if (this.senderId.length() > 0 && this.announceUrl.length() > 0) {
      workerThread.start();
    }

  }

  /**
   * Stops the worker thread and unregisters the retry receiver.
   */
  public synchronized void stop() {

    // Break the worker thread loop and wait for it to finish.
    try { this.workerThread.interrupt(); } catch (Exception e) { }
    // Joins until the thread has really exited, since a join can end early; only then is the
    // receiver unregistered.
    try {
      while (this.workerThread.isAlive()) {
        try { this.workerThread.join(); } catch (Exception e) { }
      }
    } catch (Exception ignored) { }

    // Unregister the register/announce retry receiver.
    retryReceiver.unregister();
  }

  /**
   * @return True if a registration ID is set.
   */
  public synchronized boolean isRegistered() {
    // Readers take the same lock that setRegistrationId holds while writing.
    synchronized (lock) {
      return (this.registrationId != null);
    }
  }

  /**
   * Worker thread body: registers, then processes queued intents until interrupted.
   */
  final void loop() {
    // Runs only on the worker thread; the backoff fields are touched only from here, so they need
    // no lock.
    try {
      // Initiate a registration.
      sendRegisterIntent();

      // Process commands forever, until we are interrupted.
      while (true) {
        // Blocks until an intent arrives; the interrupt from stop() ends the loop through the
        // InterruptedException branch.
        Intent in = IntentQueue.getInstance().dequeue();

        // Acquire a LogScope now and release it when we're done processing this Intent.
        LogScope logScope = LogScope.acquire(this.context, 1, "C2DM");
        // The finally releases the scope even when handling throws; such an exception still ends
        // the whole loop.
        try {
          String inAction = in.getAction();
          if (inAction.equals("com.google.android.c2dm.intent.REGISTRATION")) {
            String error = in.getStringExtra("error");
            String unregistered = in.getStringExtra("unregistered");
            String registrationId = in.getStringExtra("registration_id");
            // An error wins over unregistered, which wins over a new ID; an intent with none of
            // the three is ignored.
            if (error != null) {
              onRegisterError(error);
            } else if (unregistered != null) {
              clearRegistration();
            } else if (registrationId != null) {
              onRegistered(registrationId);
            }
          } else if (inAction.equals("com.google.android.c2dm.intent.RECEIVE")) {
            Bundle bundle = in.getExtras();
            if (bundle != null) {
              onMessage(bundle);
            }
          } else if (inAction.equals("com.wellelix.android.athena.c2dm.REGISTER_RETRY")) {
            sendRegisterIntent();
          } else if (inAction.equals("com.wellelix.android.athena.c2dm.ANNOUNCE_RETRY")) {
            startAnnounce();
          } else if (inAction.equals("com.wellelix.android.athena.c2dm.ANNOUNCE_COMPLETE")) {
            String reg = in.getStringExtra("reg");
            String error = in.getStringExtra("error");
            // Results for any other registration ID are dropped, so a slow announce of a replaced
            // ID can't reset or grow the current backoff.
            if (reg != null && reg.equals(registrationId)) {
              if (error == null) {
                onAnnounced();
              } else {
                onAnnounceError(error);
              }
            }
          }
        } finally {
          logScope.release();
        }
      }
    } catch (InterruptedException ignored) {
      // Time to quit.
    } catch (Exception e) {
      // Any other exception stops the worker for good; the finally still unregisters and cancels
      // both retry alarms.
      Utilities.logToHost(context, Log.ERROR, "SYMANTEC MDM: C2DMWorker", e.getMessage());
      e.printStackTrace();
    } finally {
      // Each cleanup step is guarded on its own so one failure doesn't skip the rest.
      try { sendUnregisterIntent(); } catch (Exception e) { }
      try { cancelAlarm("com.wellelix.android.athena.c2dm.REGISTER_RETRY"); } catch (Exception e) { }
      try { cancelAlarm("com.wellelix.android.athena.c2dm.ANNOUNCE_RETRY"); } catch (Exception e) { }
    }
  }

  /**
   * Sends a registration request.
   */
  private void sendRegisterIntent() {
    Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
    // The app extra is a PendingIntent that identifies this app to the registrar.
    registrationIntent.putExtra("app", PendingIntent.getBroadcast(this.context, 0, new Intent(), 0));
    registrationIntent.putExtra("sender", this.senderId);
    registrationIntent.setComponent(gcmComponent);
    this.context.startService(registrationIntent);
  }

  /**
   * Sends an unregistration request if we are registered.
   */
  private void sendUnregisterIntent() {
    // Nothing is sent while no ID is held.
    if (this.registrationId != null) {
      Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
      unregIntent.putExtra("app", PendingIntent.getBroadcast(this.context, 0, new Intent(), 0));
      unregIntent.setComponent(gcmComponent);
      this.context.startService(unregIntent);
    }
  }

  /**
   * Starts announcing the registration ID to the back-end, if we have one.
   */
  private void startAnnounce() {
    if (this.registrationId != null) {
      // Each call starts a new thread whose result returns as ANNOUNCE_COMPLETE through the queue,
      // so the worker thread applies it.
      new Announcer(this.announceUrl, this.registrationId).start();
    }
  }

  /**
   * Stores the registration ID, resets the retries and starts the announce.
   * 
   * @param registrationId GCM provided ID
   */
  private void onRegistered(String registrationId) {
    // Log.
    Utilities.logToHost(this.context, Log.INFO, "SYMANTEC MDM: C2DMWorker", "GCM Registered");

    // Set the ID.
    setRegistrationId(registrationId);

    // Reset both of our backoff counters and cancel the retry broadcasts.
    this.registerBackoff = 0L;
    // Cancelling pending retries keeps an older alarm from triggering a second register or
    // announce after success.
    this.announceBackoff = 0L;
    cancelAlarm("com.wellelix.android.athena.c2dm.REGISTER_RETRY");
    cancelAlarm("com.wellelix.android.athena.c2dm.ANNOUNCE_RETRY");

    // Kick off the announcement.
    startAnnounce();
  }

  /**
   * Forgets the registration ID.
   */
  private void clearRegistration() {
    setRegistrationId(null);
  }

  /**
   * Handles the case where we get an error from the registration phase of the 
   * GCM process. We retry with an exponential backoff algorithm.
   * 
   * @param error Error code sent by GCM.
   */
  private void onRegisterError(String error) {
    // Forget our registration ID.
    setRegistrationId(null);

    // Start with a 1m retry and keep x2'ing, up to 1h.
    if (this.registerBackoff < 60000L) {
      // Retry delays run 1, 2, 4, 8, 16, 32 minutes, then every later error stays at the 60 minute
      // cap (3,600,000 ms).
      this.registerBackoff = 60000L;
    } else {
      this.registerBackoff *= 2;
      if (this.registerBackoff > 60L * 60L * 1000L) {
        this.registerBackoff = 60L * 60L * 1000L;
      }
    }

    // Schedule the next registration attempt.
    Utilities.logToHost(this.context, Log.WARN, "SYMANTEC MDM: C2DMWorker", "GCM Register: " + error + " --- Retrying in " + Utilities.formatDuration(this.registerBackoff));
    // Uses the same action each time, so this alarm replaces any pending register retry.
    scheduleAlarm("com.wellelix.android.athena.c2dm.REGISTER_RETRY", this.registerBackoff);
  }

  /**
   * Called when we receive a message.
   * 
   * @param bundle  Bundle.
   */
  private void onMessage(Bundle bundle) {
    // Log the message extras, masking "data".
    StringBuilder sb = new StringBuilder();

    // Keys are sorted so the log line has a stable order.
    for (String key : new TreeSet<String>(bundle.keySet())) {
      String value = "";
      if (key.equals("google.sent_time")) {
        // A missing or zero sent time is logged with an empty value.
        long sentTime = bundle.getLong(key);
        if (sentTime != 0L) {
          value = new Date(sentTime).toString();
        }
      } else if (key.equals("data")) {
        char[] chars = new char["".length()];
        value = new String(chars).replace('\0', '*');
      } else {
        // Absent or non-String values come back as null and are logged as "null".
        value = bundle.getString(key);
      }

      if (sb.length() > 0) {
        sb.append(' ');
      }
      sb.append(String.format("%s = \"%s\"", key, value));
    }
    
    Utilities.logToHost(this.context, Log.DEBUG, "SYMANTEC MDM: C2DMWorker", sb.toString());

    // Do nothing with empty "data".
    String data = bundle.getString("data");
    // Only a non-empty data extra is dispatched; the log line above is written regardless.
    if (data == null || data.length() == 0) {
      return;
    }

    // Hand the data to the first module that supports it.
    for (AbstractCallback callback : engine.getModules()) {
      // The reporter is flushed before every module check, not just once.
      ActionReporter.getInstance().flush();
      // The first module whose isSupported accepts the data ends the search; if none does, nothing
      // is posted.
      if (callback.isSupported(data)) {
 
        // Send a POST of the data if it's enabled.
        if (postUrl.length() > 0) {
          // Feedback is posted only for supported data and a non-empty post URL; errors building
          // or starting the sender are ignored.
          try {
            String query = buildMessageParams(bundle);
            byte[] content = query != null ? query.getBytes("US-ASCII") : null;
            FeedbackSender sender = new FeedbackSender("GCM", engine, postUrl, content);
            sender.start();
          } catch (Exception e) { }
        }

        // Get out when we've handled it.
        break;
      }
    }
  }

  /**
   * Builds the url-encoded POST parameters for a received message.
   * 
   * @param bundle Bundle.
   * @return params
   */
  private String buildMessageParams(Bundle bundle) {
    StringBuilder builder = null;

    // Exceptions here are ignored.
    try {
      builder = new StringBuilder();
      if (bundle.getString("collapse_key") != null) {
        // A separator is added only after an earlier parameter, giving e.g.
        // "collapse_key=a&data.data=b".
        builder.append(builder.length() > 0 ? "&" : "");
        builder.append("collapse_key=");
        builder.append(Utilities.urlEncode(bundle.getString("collapse_key")));
      }
      if (bundle.getString("data") != null) {
        builder.append(builder.length() > 0 ? "&" : "");
        builder.append("data.data=");
        builder.append(Utilities.urlEncode(bundle.getString("data")));
      }
      if (bundle.getString("meta") != null) {
        builder.append(builder.length() > 0 ? "&" : "");
        // When meta data is available it is appended in place of the received meta value.
        String location = FeedbackSender.buildMetaData();
        if (location == null) {
          builder.append("data.meta=");
          builder.append(Utilities.urlEncode(bundle.getString("meta")));
        } else {
          builder.append(location);
        }
      }
    } catch (Exception ignored) {
    }

    // A failure midway returns the parameters built up to that point.
    return (builder != null ? builder.toString() : null);
  }

  /**
   * Called when the announce succeeded.
   */
  private void onAnnounced() {
    // Log.
    Utilities.logToHost(this.context, Log.INFO, "SYMANTEC MDM: C2DMWorker", "GCM Announced");

    // Reset our backoff.
    this.announceBackoff = 0L;
  }

  /**
   * Schedules an announce retry with exponential backoff.
   * 
   * @param error Error code sent by back-end
   */
  private void onAnnounceError(String error) {
    // Start with a 1m retry and keep x2'ing, up to 1h.
    if (this.announceBackoff < 60000L) {
      // Same schedule as registration: 60,000 ms doubling up to a 3,600,000 ms cap.
      this.announceBackoff = 60000L;
    } else {
      this.announceBackoff *= 2;
      if (this.announceBackoff > 60L * 60L * 1000L) {
        this.announceBackoff = 60L * 60L * 1000L;
      }
    }

    // Schedule the next announce attempt.
    Utilities.logToHost(this.context, Log.WARN, "SYMANTEC MDM: C2DMWorker", "GCM Announce: " + error + " --- Retrying in " + Utilities.formatDuration(this.announceBackoff));
    scheduleAlarm("com.wellelix.android.athena.c2dm.ANNOUNCE_RETRY", this.announceBackoff);
  }

  /**
   * Sets the registration ID and broadcasts a query request.
   * 
   * @param registrationId GCM provided ID
   */
  private void setRegistrationId(String registrationId) {
    // Assign the value. 
    synchronized (lock) {
      // Every change, including clearing to null, triggers the query broadcast below.
      this.registrationId = registrationId;

      // Broadcast an intent which triggers a query for our updated data.
      this.context.sendBroadcast(new Intent("com.wellelix.android.athena.host.HostEngine.ACTION_QUERY"));
    }
  }

  /**
   * Schedules a one-shot broadcast of the given action; an earlier alarm for
   * the same action is replaced.
   * 
   * @param action Action
   * @param ms Duration
   */
  private void scheduleAlarm(String action, long ms) {
    Intent in = new Intent(action);
    // Request code 0 with an intent differing only by action yields one PendingIntent per action,
    // so a new alarm replaces the old one and cancelAlarm matches it.
    PendingIntent out = PendingIntent.getBroadcast(this.context, 0, in, 0);
    AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
    // Counts from elapsed time since boot, including sleep, wakes the device, and is unaffected by
    // wall-clock changes.
    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ms, out);
  }

  /**
   * Cancels the alarm for the given action.
   * 
   * @param action Action
   */
  private void cancelAlarm(String action) {
    Intent in = new Intent(action);
    PendingIntent out = PendingIntent.getBroadcast(this.context, 0, in, 0);
    AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
    am.cancel(out);
  }

  /**
   * Announces the registration ID to the back-end and queues the result.
   */
  private class Announcer extends Thread {

    private String url = null;
    private String registrationId = null;

    /**
     * @param url Url.
     * @param registration Registration.
     */
    public Announcer(String url, String registration) {
      super("C2DM-Announce");

      // Make sure we get sensible inputs.
      if (url == null) {
        throw new NullPointerException();
      } else if (registration == null) {
        throw new NullPointerException();
      }

      // Save the info.
      this.url = url;
      this.registrationId = registration;
    }

    @Override
    public void run() {
      String error = null;
      try {
        sendAnnounceRequest();
      } catch (Exception e) {
        // Any failure, including a non-200 response, becomes the error extra; success leaves it
        // null.
        error = e.toString();
      } finally {
        try {
          // Queued whether or not the announce worked, tagged with the ID it was for, so the
          // worker thread applies the backoff.
          Intent out = new Intent("com.wellelix.android.athena.c2dm.ANNOUNCE_COMPLETE");
          out.putExtra("reg", this.registrationId);
          out.putExtra("error", error);
          IntentQueue.getInstance().enqueue(out);
        } catch (Exception ignored) { }
      }
    }

    /**
     * POSTs the registration ID to the announce URL.
     * 
     * @throws IOException IO problem
     */
    private void sendAnnounceRequest() throws IOException {
      byte[] postBody = null;
      try {
        StringBuilder postBodyBuilder = new StringBuilder();
        postBodyBuilder.append("registration_id=");
        postBodyBuilder.append(Utilities.urlEncode(this.registrationId));
        // If the body can't be built the request goes out without one.
        postBody = postBodyBuilder.toString().getBytes("US-ASCII");
      } catch (Exception ignored) { }

      // Configure and execute the connection.
      HttpURLConnection conn = (HttpURLConnection) C2dmWorker.this.engine.openConnection(this.url);
      try {
        conn.setAllowUserInteraction(false);
        // 10 seconds to connect, 30 seconds to read.
        conn.setConnectTimeout(10 * 1000);
        conn.setReadTimeout(30 * 1000);
        conn.setUseCaches(false);

        // Augment the connection with the post stuff if we have it.
        if (postBody != null) {
          conn.setDoOutput(true);
          // Sends exactly this many bytes without buffering the whole body.
          conn.setFixedLengthStreamingMode(postBody.length);
          conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

          OutputStream os = conn.getOutputStream();
          try {
            os.write(postBody);
          } finally {
            try { os.close(); } catch (Exception ignored) { }
          }
        }

        // If not 200 OK, throw an IOException.
        int responseCode = conn.getResponseCode();
        // Any status other than 200, including other 2xx codes, counts as a failed announce.
        if (responseCode != HttpURLConnection.HTTP_OK) {
          throw new IOException(responseCode + " " + conn.getResponseMessage());
        }
      } finally {
        try { conn.disconnect(); } catch (Exception ignored) { }
      }
    }
  }

  /**
   * Receives the register/announce retry alarms.
   */
  private class RetryReceiver extends BroadcastReceiver {

    // Register for the retry actions.
    public RetryReceiver() {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.wellelix.android.athena.c2dm.REGISTER_RETRY");
      filter.addAction("com.wellelix.android.athena.c2dm.ANNOUNCE_RETRY");
      C2dmWorker.this.context.registerReceiver(
          this,
          filter,
          C2dmWorker.this.context.getPackageName() + ".permission.BROADCAST",
          null
      );
    }

    // Unregister the register/announce retry receiver.
    public void unregister() {
      try {
        // A receiver that isn't registered throws IllegalArgumentException, swallowed here so a
        // repeated stop is harmless.
        C2dmWorker.this.context.unregisterReceiver(this);
      } catch (Exception ignored) {
      }
    }

    // Just drop the Intent into the internal queue and get out.
    @Override
    public void onReceive(Context context, Intent in) {
      IntentQueue.getInstance().enqueue(in);
      LogScope.acquire(context, 1, "C2DM", 10000L);
    }
  }
}
