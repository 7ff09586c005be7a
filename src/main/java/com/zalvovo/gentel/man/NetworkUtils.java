/*
 * Holds a single static Context, so setContext must run before isNetworkAvailable is called.
 */
package com.zalvovo.gentel.man;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService.onCreate hands it the
 * application context.
 */
public final class NetworkUtils
{
    private static Context context;

    private NetworkUtils() {}

    static void setContext(Context applicationContext)
    {
        context = applicationContext;
    }

    public static boolean isNetworkAvailable()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, as when a test clears it, reads as unavailable.
        return info != null && info.isConnected();
    }
}
