// Stand-in for the mail client app's agent service (outside code, bound by AgentServiceClient):
// keeps the client registration and the mail accounts in its preferences; "wipe" removes the accounts.
package mailclient;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.mdm.agent.aidl.AgentResult;
import com.mdm.agent.aidl.AgentService;
import com.mdm.agent.aidl.ClientRegistration;

public class MailAgentService extends Service {
	private SharedPreferences accounts() {
		return getSharedPreferences("mailclient_accounts", Context.MODE_PRIVATE);
	}

	/** Adds a mail account to the stand-in client. */
	public static void addAccount(Context context, String address) {
		context.getSharedPreferences("mailclient_accounts", Context.MODE_PRIVATE).edit().putString(address, address).commit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AgentService.Stub() {
			@Override
			public void register(ClientRegistration registration) {
				accounts().edit().putString("_client", registration.clientPackage + "/" + registration.clientClass).commit();
			}

			@Override
			public AgentResult execute(String command) {
				if (!"wipe".equals(command)) return new AgentResult(1, "unsupported: " + command);
				int removed = 0;
				SharedPreferences.Editor editor = accounts().edit();
				for (String key : accounts().getAll().keySet()) {
					if (!key.startsWith("_")) { editor.remove(key); removed++; }
				}
				editor.commit();
				return new AgentResult(0, "removed " + removed);
			}
		};
	}
}
