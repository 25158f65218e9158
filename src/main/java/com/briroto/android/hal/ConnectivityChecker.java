package com.briroto.android.hal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.briroto.android.lib.Debug;

/**
 * Tells whether the device has a network connection, through the SDK's app context. Before any
 * context is known, or without the permission to ask, the device counts as connected.
 */
class ConnectivityChecker
{
    public static boolean isConnected()
    {
        // A null app context counts as connected.
        return isConnected(AndroidContextHolder.getAppContext());
    }

    public static boolean isConnected(Context context)
    {
        if (null == context)
        {
            return true;
        }
        try
        {
            ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null == manager)
            {
                // Counting an unknown state as connected lets callers go on using the network
                // instead of waiting.
                return true;
            }
            NetworkInfo info = manager.getActiveNetworkInfo();
            // No active network gives null, which counts as not connected.
            return (null != info) && info.isConnected();
        }
        catch (SecurityException e)
        {
            Debug.log(4, "[ConnectivityChecker] no permission to read the network state");
            return true;
        }
    }
}
