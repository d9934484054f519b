// Stand-in for the support library's NotificationCompat (android.support.v4.app.at; builder at.d), over Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class at {

    public static class d {
        private final Notification.Builder builder;

        public d(Context context) {
            builder = new Notification.Builder(context);
        }

        /** Title. */
        public d c(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Content intent. */
        public d a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Ticker. */
        public d a(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        /** Small icon. */
        public d a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Builds the notification. */
        public Notification a() {
            return builder.build();
        }
    }
}
