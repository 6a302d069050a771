package com.melnolia.sirensound.loudsiren.ringtone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network. AudioCacheService hands it the application context
 * when it is created; before that no network is reported.
 */
public final class NetworkState
{
    static Context
        context;

    public static boolean isAvailable()
    {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info =
            connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
