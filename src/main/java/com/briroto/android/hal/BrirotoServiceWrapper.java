package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.briroto.android.api.GBriroto;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;

/**
 * Ties the service lifecycle to one briroto instance. start() wires up the local service,
 * listeners, clock receiver and push registration, and stop() tears them down.
 */
class BrirotoServiceWrapper implements GServiceWrapper
{    
    /**
     * Watches for clock changes and resynchronizes the time bias when the
     * wall clock has jumped.
     */
    private class ClockChangeReceiver extends BroadcastReceiver
    {
        private Context context;
        private long wallClockAnchor = -1;
        private long elapsedClockAnchor = -1;        
                        
        public void register(Context context)
        {
            // register for time change broadcasts
            this.context = context;
            // Both anchors are captured together so that hasClockJumped compares wall time and
            // elapsed time over the same interval.
            this.wallClockAnchor = System.currentTimeMillis();
            this.elapsedClockAnchor = SystemClock.elapsedRealtime();
            IntentFilter i = new IntentFilter(Intent.ACTION_TIME_CHANGED);
            this.context.registerReceiver(this, i);
        }
        public void stop()
        {
            this.context.unregisterReceiver(this);
        }
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            // We're only interested in action when the clock is set
            String action = intent.getAction();
            if (Intent.ACTION_TIME_CHANGED.equals(action) && BrirotoService.isTimeSynchronizationEnabled())
            {
                // BrirotoService._briroto is null after stop(). Because of the short-circuit, the
                // anchors are refreshed only when an instance exists.
                if (BrirotoService._briroto != null && hasClockJumped())
                {
                    // Reset the time bias so that it is fetched again,
                    // then post to the server.
                    BrirotoService._briroto.getCorrectedTime().flushBiasSetFlag();
                    BrirotoService._briroto.getServerPost().doPost();
                }
            }
        }
        
        /**
         * elapsedRealtime is unaffected by setting the clock, so it serves as the reference. For
         * example, 10 minutes elapsed against 30 minutes of wall time gives 1,200,000 ms, which is
         * above the 300,000 ms threshold and counts as a jump.
         */
        private boolean hasClockJumped()
        {
            // the clock jump is defined here as more than a 5m difference between
            // elapsed wall clock time and elapsed SystemClock difference
            boolean jumped = false;
            long newWallAnchor = System.currentTimeMillis();
            long newElapsedAnchor = SystemClock.elapsedRealtime();
            long wallDiff = Math.abs(newWallAnchor - this.wallClockAnchor);
            long elapsedDiff = Math.abs(newElapsedAnchor - this.elapsedClockAnchor);
            if (Math.abs(wallDiff - elapsedDiff) > 300000)
            {
                jumped = true;
            }
            // The anchors are moved even when no jump was found, so each check measures only the
            // time since the previous broadcast.
            this.wallClockAnchor = newWallAnchor;
            this.elapsedClockAnchor = newElapsedAnchor;
            return jumped;
        }
    }
            
    private Context context;
    private AccountSyncProvider accountSharing;
    private ConnectivityListener connectivityListener;
    private ClockChangeReceiver clockChangeReceiver;

    @Override
    public void start(GBriroto briroto)
    {
        GBrirotoPrivate _briroto = (GBrirotoPrivate) briroto;
        this.context = _briroto.getContextHolder().getContext();

        // This is set before the receivers are created, because ClockChangeReceiver reads it on
        // every time-change broadcast.
        BrirotoService._briroto = _briroto;
        
        // Start the service
        Debug.log(1, "ServiceWrapper.start() - calling local startService()");
        startLocalService();
        BrirotoService.initializeNotifications();
        
        // If account sharing is enabled, start the sync provider.
        if (_briroto.isAccountSharingEnabled())
        {
            accountSharing = new AccountSyncProvider();
            accountSharing.start(_briroto);
        }
        
        // Monitor connectivity changes
        connectivityListener = new ConnectivityListener();
        connectivityListener.start(this.context, _briroto);
        
        // Setup a broadcast receiver for clock adjustment events
        clockChangeReceiver = new ClockChangeReceiver();
        clockChangeReceiver.register(this.context);
        
        // Check the type of push notification to set up
        String pushType = Platform.getPushType();
        if (Helpers.safeEquals(pushType, "google"))
        {
            // Register for Google GCM push.
            GCM.register();
        }
        else
        {
            // Register for Amazon Device Messaging.
            try
            {
                // Catching Throwable also covers errors raised when ADM classes are absent at
                // runtime, so start() still completes without push.
                ADMWrapper adm = new ADMWrapper();
                adm.register(this.context);
            }
            catch (Throwable ignore)
            {
            }
        }
    } 
    
    @Override
    public void stop()
    {        
        // Each helper is stopped and nulled, so a repeated stop() skips these steps. The local
        // service is still stopped every time.
        if (clockChangeReceiver != null)
        {
            clockChangeReceiver.stop();
            clockChangeReceiver = null;
        }
        if (connectivityListener != null)
        {
            connectivityListener.stop();
            connectivityListener = null;
        }
        if (accountSharing != null)
        {
            accountSharing.stop();
            accountSharing = null;
        }
        BrirotoService._briroto = null;
        Debug.log(1, "ServiceWrapper.stopService() - calling local stopService()");
        stopLocalService();
    }

    @Override
    public void setActive(boolean active) 
    {
        // Only activation restarts the service. setActive(false) does nothing here.
        if (active)
        {
            Debug.log(1, "ServiceWrapper.setActive() - calling local startService()");
            startLocalService();
        }
    }

    private void startLocalService()
    {
        Intent intent = new Intent(context, BrirotoService.class);
        // setPackage restricts the intent to this application's package.
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    private void stopLocalService()
    {
        Intent intent = new Intent(context, BrirotoService.class);
        intent.setPackage(context.getPackageName());
        context.stopService(intent);
    }
}
