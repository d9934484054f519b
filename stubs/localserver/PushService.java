/*
 * Stand-in for the platform push service (the C2DM/GCM registrar of Google Play services and its
 * message delivery), which is outside code: register() answers an app's REGISTER request with a
 * REGISTRATION broadcast carrying a registration id made from the app and sender, and send()
 * delivers a message's extras to the app as a RECEIVE broadcast, as the platform does to the app's
 * C2DMReceiver.
 */
package localserver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class PushService {
	private PushService() { }

	/** Answers a com.google.android.c2dm.intent.REGISTER request; returns the registration id. */
	public static String register(Context context, Intent request) {
		PendingIntent app = request.getParcelableExtra("app");
		String pkg = app.getCreatorPackage();
		// The id is made locally from a hash of package and sender, so it never changes; the real
		// registrar gets it from Google's servers.
		String id = "reg-" + Integer.toHexString((pkg + "/" + request.getStringExtra("sender")).hashCode());
		Intent reply = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		reply.setPackage(pkg);
		reply.addCategory(pkg);
		reply.putExtra("registration_id", id);
		context.sendBroadcast(reply);
		return id;
	}

	/** Delivers a push message (extras such as "data" and "collapse_key") to the app. */
	public static void send(Context context, String pkg, Bundle extras) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.setPackage(pkg);
		message.addCategory(pkg);
		message.putExtras(extras);
		context.sendBroadcast(message);
	}
}
