/*
 * Watches connectivity while the SDK runs and asks the server post to send at once each time the
 * device goes from disconnected to connected. start stores the context and SDK, takes the current
 * state as the baseline and registers for connectivity broadcasts. onReceive compares each new
 * state with the stored one. stop unregisters and drops the references, after which broadcasts
 * trigger nothing.
 */
package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;

/**
 * Watches the network while the SDK runs: when the device gets connected again, the server post
 * sends what it holds at once.
 */
class ConnectivityListener extends BroadcastReceiver
{
    public ConnectivityListener()
    {
    }

    public void start(Context context, GBrirotoPrivate briroto)
    {
        _context = context;
        _briroto = briroto;
        // This baseline feeds onReceive: after starting offline, the first connected broadcast
        // counts as a reconnection.
        _connected = ConnectivityChecker.isConnected(context);
        try
        {
            _context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        catch (Exception e)
        {
            Debug.ex(e, false);
        }
    }

    public void stop()
    {
        // A listener that was never started has nothing registered, so unregistering is skipped.
        if (null != _context)
        {
            try
            {
                _context.unregisterReceiver(this);
            }
            catch (Exception e)
            {
                Debug.ex(e, false);
            }
        }
        _context = null;
        _briroto = null;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean connected = ConnectivityChecker.isConnected(context);
        // Only a change from false to true posts; a connected broadcast after another connected
        // one does nothing.
        boolean reconnected = connected && !_connected;
        _connected = connected;
        Debug.log(3, "[ConnectivityListener] connected: " + connected);

        if (reconnected && (null != _briroto) && _briroto.isStarted())
        {
            _briroto.getServerPost().doPost();
        }
    }

    private Context _context;
    private GBrirotoPrivate _briroto;
    private boolean _connected;
}
