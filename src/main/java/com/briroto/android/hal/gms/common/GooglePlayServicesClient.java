package com.briroto.android.hal.gms.common;

import android.os.Bundle;

/**
 * Base of the gms6 and gms7 client layers. It holds the callback interfaces that their proxies
 * forward the Play Services callbacks to.
 */
public abstract class GooglePlayServicesClient
{
    //=========================================================================
    // Inner Interfaces
    //=========================================================================
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);

        void onDisconnected();

        void onNetworkLost();
    }

    /**
     * Receives the wrapped result, so listeners read getErrorCode without touching Play Services
     * types.
     */
    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }
}
