package com.wellelix.android.athena.plugin.touchdown;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Handles communication with the MDM agent service.
 */
public class AgentServiceClient {

    /** The instance of this class. */
    private static AgentServiceClient instance = null;

    /** The application context. */
    private Context context = null;

    /**
     * Creates a new instance.
     *
     * @param context the context
     */
    private AgentServiceClient(Context context) {
        if (context == null) {
            throw new NullPointerException();
        }
        // Keeps the application context so the singleton never holds on to an Activity or Service
        // context past its lifetime.
        this.context = context.getApplicationContext();
    }

    /**
     * Asynchronously binds to the MDM agent service and sends the specified
     * command; the returned waiter receives the service's response.
     *
     * @param command the command to send
     * @return the waiter if the bind was successful, or {@code null} otherwise
     */
    public synchronized ResponseWaiter bindAgent(String command) {
        final Context context = this.context;

        // A null or empty command never binds and returns null, the same result as a failed bind.
        if (command == null || command.length() == 0) {
            return null;
        }

        // Null when this app's package name does not qualify or none of the candidate hosts is
        // installed.
        final String agentPackage = findAgentPackage();
        if (agentPackage == null) {
            return null;
        }

        final com.mdm.agent.aidl.ClientRegistration endpoint = new com.mdm.agent.aidl.ClientRegistration();
        endpoint.servicePackage = agentPackage;
        endpoint.serviceClass = "com.mdm.android.aidl.MDMAgentService";
        endpoint.action = "SYMANTEC";
        endpoint.clientPackage = context.getPackageName();
        endpoint.clientClass = "com.wellelix.android.athena.plugin.touchdown.ClientService";

        // The waiter is returned before onServiceConnected runs, so callers must await it with a
        // timeout rather than expect a value at once.
        final ResponseWaiter queue = new ResponseWaiter();
        final AgentConnection connection = new AgentConnection(endpoint, command, queue);
        final Intent intent = new Intent(endpoint.action);
        intent.setClassName(endpoint.servicePackage, endpoint.serviceClass);

        // When bindService returns false the connection never fires, so no waiter is handed out
        // that could only ever time out.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return null;
        }

        return queue;
    }

    /**
     * Returns the package name of the installed mail client hosting the agent
     * service.
     *
     * @return the package name, or {@code null} if none is found
     */
    public synchronized String findAgentPackage() {
        String packageName = null;
        // Only this agent's package looks for a host; every other package always gets null.
        if (!context.getPackageName().startsWith("com.wellelix.android.athena")) {
            return null;
        }

        // Candidates are tried in this fixed order and the first installed one wins; a missing
        // package makes getPackageInfo throw, which moves on to the next.
        try {
            packageName = context.getPackageManager().getPackageInfo("com.lanretro.securemail", 0).packageName;
            return packageName;
        } catch (Exception e) {
        }

        try {
            packageName = context.getPackageManager().getPackageInfo("com.nitrodesk.symantec.securemail", 0).packageName;
            return packageName;
        } catch (Exception e) {
        }

        try {
            packageName = context.getPackageManager().getPackageInfo("com.nitrodesk.honey.nitroid", 0).packageName;
            return packageName;
        } catch (Exception e) {
        }

        try {
            packageName = context.getPackageManager().getPackageInfo("com.nitrodesk.droid20.nitroid", 0).packageName;
        } catch (Exception e) {
        }

        return packageName;
    }

    /**
     * Returns the singleton instance of this class, creating it if necessary.
     *
     * @param context the application context
     * @return the singleton instance of this class
     */
    public static synchronized AgentServiceClient getInstance(Context context) {
        if (instance == null) {
            instance = new AgentServiceClient(context);
        }

        return instance;
    }

    /**
     * Sends the command once connected and delivers the agent's response.
     */
    private class AgentConnection implements ServiceConnection {

        private com.mdm.agent.aidl.ClientRegistration request = null;
        private String command = null;
        private ResponseWaiter waiter = null;

        public AgentConnection(com.mdm.agent.aidl.ClientRegistration request, String command, ResponseWaiter waiter) {
            this.request = request;
            this.command = command;
            this.waiter = waiter;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            String value = null;

            try {
                final com.mdm.agent.aidl.AgentService agent = com.mdm.agent.aidl.AgentService.Stub.asInterface(service);
                agent.register(request);

                final com.mdm.agent.aidl.AgentResult result = agent.execute(command);
                // A null result or non-zero status leaves value null; the finally block still
                // unbinds and delivers it.
                if (result == null || result.getStatus() != 0) {
                    return;
                }

                value = result.getValue();
            } catch (Exception ex) {
            } finally {
                // Runs on every path, exceptions included, so the binding is always released and
                // the waiter always gets a value or null.
                try {
                    context.unbindService(this);
                } catch (Exception ex) {
                }

                waiter.deliver(value);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Waits for a response for a query.
     */
    public static class ResponseWaiter {

        private final Object lock = new Object();
        private boolean ready = false;
        private String value = null;

        /**
         * Waits at most timeout milliseconds, and only once; a non-positive timeout returns at
         * once. Null comes back on timeout, failure, interruption or a null response alike.
         */
        public String await(long timeout) {
            synchronized (lock) {
                // Wait for the value to be delivered.
                if (timeout > 0 && !ready) {
                    try {
                        lock.wait(timeout);
                    } catch (InterruptedException e) {
                    }
                }

                return value;
            }
        }

        private void deliver(String v) {
            synchronized (lock) {
                // Only the first delivery counts; later calls are ignored.
                if (!ready) {
                    ready = true;
                    value = v;
                    lock.notifyAll();
                }
            }
        }

    }

}
