/*
 * Answers whether the device has a connection, and whether it is Wi-Fi, by asking the
 * ConnectivityManager for the active network. init must store a context before the checks mean
 * anything. Until then getActiveNetworkInfo returns null, so every check reports false.
 */
package com.valvovel.music_tik_tok.tiktok;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks. The application Context is set once, by AudioCacheService.onCreate().
 */
public final class NetworkUtils
{
    private static Context appContext;

    private NetworkUtils()
    {
    }

    static void init(Context context)
    {
        // Keeping the application context rather than the caller's avoids holding an activity or
        // service past its life.
        appContext = context.getApplicationContext();
    }

    public static boolean isNetworkAvailable()
    {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected()
    {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * No user setting limits automatic downloads, so any connection allows them.
     */
    public static boolean isDownloadAllowed()
    {
        return isNetworkAvailable();
    }

    private static NetworkInfo getActiveNetworkInfo()
    {
        if(appContext == null)
        {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
