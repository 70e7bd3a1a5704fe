/*
 * Keeps the application context in a static field, so isConnected can be called from anywhere
 * without a context; init must run first, because isConnected reads that field.
 */
package com.dramedex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system whether the device has a connected network.
 */
public class ConnectivityUtil
{
    private static Context context;

    /**
     * @param applicationContext The application context, handed over once by AudioCacheService.
     */
    public static void init(Context applicationContext)
    {
        context = applicationContext;
    }

    public static boolean isConnected()
    {
        final ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }
}
