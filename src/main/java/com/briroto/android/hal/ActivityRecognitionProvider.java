/*
 * Wraps a Play Services activity recognition client so that several listeners can receive the most
 * probable detected activity. The first registerUpdates connects the client and registers a
 * broadcast receiver under an action name specific to this instance. Each listener gets its own
 * PendingIntent, requested at once if the client is connected or later from onConnected.
 * removeUpdates cancels that listener's PendingIntent and, when the map is empty, disconnects and
 * unregisters the receiver. onDisconnected clears every stored PendingIntent so that the next
 * onConnected requests them again, and incoming results are mapped by toActivityType and sent to
 * every listener.
 */
package com.briroto.android.hal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.briroto.android.hal.gms.common.ConnectionResult;
import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.common.GooglePlayServicesUtil;
import com.briroto.android.hal.gms.common.Permission;
import com.briroto.android.hal.gms.location.ActivityRecognitionClient;
import com.briroto.android.hal.gms.location.ActivityRecognitionResult;
import com.briroto.android.hal.gms.location.DetectedActivity;

import java.util.Iterator;
import java.util.Map;

class ActivityRecognitionProvider
        implements GActivityProvider,
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener
{
    ///////////////////////////////////////////////////////////////////////////
    // Internal class
    ///////////////////////////////////////////////////////////////////////////

    private class ListenerEntry
    {
        /**
         * Update interval in milliseconds, passed to requestActivityUpdates for this listener.
         */
        public long            interval = 0;
        /**
         * Null until updates have been requested while connected; onDisconnected resets it to
         * null, which marks the entry for a new request on reconnect.
         */
        public PendingIntent   pendingIntent = null;
    }

    private class ActivityReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // Broadcasts that carry no recognition result are ignored.
                if (ActivityRecognitionResult.hasResult(intent))
                {
                    // Get the update
                    ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                    DetectedActivity activity = result.getMostProbableActivity();
                    if (null != activity)
                    {
                        // Get the best choice
                        int type = toActivityType(activity.getType());
                        int confidence = activity.getConfidence();

                        // Reach out to all of our listeners
                        Iterator<Map.Entry<GActivityListener, ListenerEntry>> itrEntries = m_listeners.entrySet().iterator();
                        while (itrEntries.hasNext())
                        {
                            Map.Entry<GActivityListener, ListenerEntry> entry = itrEntries.next();
                            GActivityListener obs = entry.getKey();
                            obs.activityRecognized(type, confidence);
                        }
                    }
                }
            }
            catch (Throwable t) { /* ignored */ }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Implementation
    ///////////////////////////////////////////////////////////////////////////

    public static boolean isSupported(Context context)
    {
        try
        {
            // All four checks must pass: Play Services present, the version check with 4000000,
            // activity recognition available and the permission granted. Any exception counts as
            // unsupported.
            return GooglePlayServicesUtil.isSupported(context)
                    && GooglePlayServicesUtil.isVersionSupported(context, 4000000)
                    && GooglePlayServicesUtil.isActivityRecognitionSupported(context)
                    && AndroidContextHolder.hasPermission(context, Permission.ACTIVITY_RECOGNITION);
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    public ActivityRecognitionProvider(Context context)
    {
        m_context = context;
        // When unsupported, the client, map, action name and intent stay null, so each public
        // method tests m_supported before touching them.
        m_supported = isSupported(context);
        if (m_supported)
        {
            m_connected = false;
            // This object serves as both the connection callback and the failure listener.
            m_client = GooglePlayServicesUtil.createActivityRecognitionClient(context, this, this);
            m_listeners = new GHashtable<GActivityListener, ListenerEntry>();
            m_actionName = buildActionName();
            m_intent = createIntent();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // GActivityProvider interface
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean isSupported()
    {
        return m_supported;
    }

    @Override
    public void registerUpdates(GActivityListener listener, long milliseconds)
    {
        // A listener that is already registered is ignored, so its first interval stays in effect.
        if (m_supported && !m_listeners.containsKey(listener))
        {
            // Regster the pending intent with the recognition client
            ListenerEntry entry = new ListenerEntry();
            entry.interval = milliseconds;
            m_listeners.put(listener, entry);

            // If this is the first then kick everything off
            if (1 == m_listeners.size())
            {
                // Connect and register to get broadcasts
                m_client.connect();
                m_receiver = new ActivityReceiver();
                // The filter uses m_actionName, the same action carried by m_intent, so the
                // PendingIntents built in requestUpdates are delivered to this receiver.
                m_context.registerReceiver(m_receiver, new IntentFilter(m_actionName));
            }

            // Reqister if we're already connected
            if (m_connected)
            {
                entry.pendingIntent = requestUpdates(milliseconds);
            }
        }
    }

    @Override
    public void removeUpdates(GActivityListener listener)
    {
        if (m_supported)
        {
            ListenerEntry entry = m_listeners.get(listener);
            if (null != entry)
            {
                // Remove from our list of listeners
                m_listeners.remove(listener);

                // Let the recognition client go if we're connected
                PendingIntent pendingIntent = entry.pendingIntent;
                // While disconnected there is nothing to remove, and onDisconnected has already
                // cleared the stored intent.
                if (m_connected && null != pendingIntent)
                {
                    m_client.removeActivityUpdates(pendingIntent);
                }

                // If there are no more listeners then we can shutdown
                if (0 == m_listeners.size())
                {
                    m_client.disconnect();
                    m_connected = false;

                    m_context.unregisterReceiver(m_receiver);
                    m_receiver = null;
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Helpers
    ///////////////////////////////////////////////////////////////////////////

    private int toActivityType(int detectedType)
    {
        // Map the detected activity type onto the provider's activity codes
        switch (detectedType)
        {
            case 0:
                return 1;

            case 1:
                return 2;

            case 2:
                return 3;

            case 3:
                return 4;

            case 5:
                return 5;

            // Detected types 0, 1, 2, 3 and 5 map to 1, 2, 3, 4 and 5; type 4 and any other value
            // map to 0, so 4 returns 0 while 5 returns 5.
            default:
                return 0;
        }

    }

    private PendingIntent requestUpdates(long interval)
    {
        // Ask the client to start requesting updates
        PendingIntent pendingIntent = PendingIntent.getBroadcast(m_context, m_nextRequestCode++, m_intent, 0);
        m_client.requestActivityUpdates(interval, pendingIntent);
        return pendingIntent;
    }

    private String buildActionName()
    {
        // The package name and this object's identity hashCode make the action differ between apps
        // and between provider instances, so one provider does not pick up another's results.
        return "com.briroto.android.hal.activity.CHANGED_" + m_context.getPackageName() + "_" + hashCode();
    }

    private Intent createIntent()
    {
        Intent intent = new Intent(m_actionName);
        // Limiting the intent to this package keeps the result broadcast inside the app.
        intent.setPackage(m_context.getPackageName());
        return intent;
    }

    ///////////////////////////////////////////////////////////////////////////
    // ConnectionCallbacks interface
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onConnected(Bundle bundle)
    {
        // Mark as connected
        m_connected = true;

        // Request updates on our listeners
        Iterator<Map.Entry<GActivityListener, ListenerEntry>> itrEntries = m_listeners.entrySet().iterator();
        while (itrEntries.hasNext())
        {
            Map.Entry<GActivityListener, ListenerEntry> entry = itrEntries.next();
            ListenerEntry info = entry.getValue();
            // Entries that already hold a PendingIntent are skipped, so a repeated onConnected
            // does not request the same listener twice.
            if (null == info.pendingIntent)
            {
                info.pendingIntent = requestUpdates(info.interval);
            }
        }
    }

    @Override
    public void onDisconnected()
    {
        m_connected = false;

        // Wipe out all intents, so they can be requested on the
        // next successful connection
        Iterator<Map.Entry<GActivityListener, ListenerEntry>> itrEntries = m_listeners.entrySet().iterator();
        while (itrEntries.hasNext())
        {
            Map.Entry<GActivityListener, ListenerEntry> entry = itrEntries.next();
            ListenerEntry info = entry.getValue();
            // Only the references are cleared, with no removeActivityUpdates call; onConnected
            // requests fresh updates for each entry.
            info.pendingIntent = null;
        }
    }

    @Override
    public void onNetworkLost()
    {
        // Losing the network is handled exactly like a disconnect.
        onDisconnected();
    }

    ///////////////////////////////////////////////////////////////////////////
    // OnConnectionFailedListener interface
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
    }

    ///////////////////////////////////////////////////////////////////////////
    // Variables
    ///////////////////////////////////////////////////////////////////////////

    private Context                                             m_context;
    /**
     * Computed once in the constructor and not changed afterwards.
     */
    private boolean                                             m_supported;

    /**
     * Set by onConnected; cleared by onDisconnected, onNetworkLost and by removeUpdates when the
     * last listener goes.
     */
    private boolean                                             m_connected;
    private ActivityRecognitionClient                           m_client;
    /**
     * Keyed by listener; each value holds that listener's interval and its current PendingIntent.
     */
    private GHashtable<GActivityListener, ListenerEntry>        m_listeners;

    private String                                              m_actionName;
    private Intent                                              m_intent;
    private ActivityReceiver                                    m_receiver;
    /**
     * Goes up on every requestUpdates call and is never reset.
     */
    private int                                                 m_nextRequestCode = 0;
}
