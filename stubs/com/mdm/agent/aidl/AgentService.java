// Stand-in for the mail client's AIDL interface com.mdm.agent.aidl.AgentService (outside code):
// register a client, execute a command. Stub answers in-process binds only (no transact proxy).
package com.mdm.agent.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AgentService extends IInterface {
	void register(ClientRegistration registration) throws RemoteException;

	AgentResult execute(String command) throws RemoteException;

	abstract class Stub extends Binder implements AgentService {
		private static final String DESCRIPTOR = "com.mdm.agent.aidl.AgentService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static AgentService asInterface(IBinder binder) {
			// Remote binders give null here; generated AIDL code wraps them in a Proxy.
			return (binder == null) ? null : (AgentService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
