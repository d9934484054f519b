/*
 * Answers three questions about the active network: whether it is available, what type it is and
 * whether it is roaming. Each call fetches the active NetworkInfo again through activeNetwork. A
 * missing service or no active network counts as unavailable, type -1 and not roaming.
 */
package com.lanretro.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The active network's state, read from ConnectivityManager.
 */
public final class NetworkUtil {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager is treated like having no active network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * @param connectedOnly true to require a connected network; false also accepts one that is
     *                      still connecting.
     */
    public static boolean isNetworkAvailable(Context context, boolean connectedOnly) {
        NetworkInfo info = activeNetwork(context);
        return info != null && (connectedOnly ? info.isConnected() : info.isConnectedOrConnecting());
    }

    /** Returns the ConnectivityManager.TYPE_* of the active network, or -1 when there is none. */
    public static int getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info == null ? -1 : info.getType();
    }

    public static boolean isRoaming(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isRoaming();
    }
}
