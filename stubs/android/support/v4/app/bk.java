// Stand-in for the support library's TaskStackBuilder (android.support.v4.app.bk), over android.app.TaskStackBuilder.
package android.support.v4.app;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;

public class bk {

    private final TaskStackBuilder builder;

    private bk(Context context) {
        builder = TaskStackBuilder.create(context);
    }

    public static bk a(Context context) {
        return new bk(context);
    }

    /** Adds the parent stack of this activity. */
    public bk a(Class<?> activity) {
        builder.addParentStack(activity);
        return this;
    }

    /** Adds the next intent. */
    public bk a(Intent intent) {
        builder.addNextIntent(intent);
        return this;
    }

    public PendingIntent a(int requestCode, int flags) {
        return builder.getPendingIntent(requestCode, flags);
    }
}
