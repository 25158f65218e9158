package com.briroto.android.hal;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.LocationManager;

import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.lib.GAccountProvider;

/**
 * Creates the Android side of the SDK: threads, locks, storage, HTTP and the device providers.
 */
public class HalFactory
{
    // Android side (context, service, account import, device readers, intents, images)

    public static GContextHolder createContextHolder(Context context)
    {
        return new AndroidContextHolder(context);
    }

    public static GServiceWrapper createServiceWrapper()
    {
        return new BrirotoServiceWrapper();
    }

    /**
     * Imports an account from another app sharing accounts on the server host.
     */
    public static GAccountProvider createAccountImporter(Context context, GHandler handler, String host)
    {
        return new AuthAccountProvider(context, handler, host);
    }

    public static GSmsProvider createSmsProvider(Context context)
    {
        return new SmsProvider(context);
    }

    public static GPhoneHistoryProvider createPhoneHistoryProvider(Context context)
    {
        return new AndroidPhoneHistoryProvider(context);
    }

    public static GIntent createIntent()
    {
        return new AndroidIntent();
    }

    public static GInvocationAgent createInvocationAgent(Context context)
    {
        return new AndroidInvocationAgent(context);
    }

    /**
     * An empty drawable, to be filled with setBuffer and decompress.
     */
    public static GDrawablePrivate createDrawable()
    {
        // The cast selects AndroidDrawable's Bitmap constructor; with null there is no image until
        // a buffer is decompressed.
        return new AndroidDrawable((Bitmap)null);
    }

    /**
     * Reads the SMS inbox and hears incoming SMS (the messages manager's source).
     */
    public static GSmsReceiver createSmsReceiver(Context context)
    {
        return new SmsInboxReceiver(context);
    }

    // Location, regions, activity, battery and Wi-Fi

    /**
     * The Play services fused provider when it is there, else the platform LocationManager.
     */
    public static GLocationProvider createLocationProvider(Context context)
    {
        // The choice is made on each call, so a provider keeps its backend even if Play services
        // changes later.
        return LocationProviderFuse.isSupported(context) ? new LocationProviderFuse(context) : new LocationAvailability(context);
    }

    /**
     * The built-in location profile 0 to 3; null for other ids.
     */
    public static GLocationProfile createLocationProfile(int profileId)
    {
        // Ids other than 0 to 3 give null, which callers must check.
        return LocationAvailability.createProfile(profileId);
    }

    /**
     * Play services geofences when they are there, else the platform proximity alerts.
     */
    public static GProximityProvider createProximityProvider(Context context)
    {
        // As for location, Play services is checked once for each provider made.
        return GeofenceProximityProvider.isSupported(context) ? new GeofenceProximityProvider(context) : new LocationManagerProximityProvider(context);
    }

    /**
     * Whether the platform watches regions well: with Play services geofences, or with proximity
     * alerts on a device that has GPS.
     */
    public static boolean isProximityReliable(Context context)
    {
        // Any failure in these checks counts as not reliable instead of reaching the caller.
        try
        {
            if (GeofenceProximityProvider.isSupported(context))
            {
                return true;
            }
            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            // A missing location service counts as no GPS.
            return (null != locationManager) && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    public static GActivityProvider createActivityProvider(Context context)
    {
        return new ActivityRecognitionProvider(context);
    }

    public static GBatteryProvider createBatteryProvider(Context context)
    {
        return new BatteryProvider(context);
    }

    /**
     * The handler is not needed: the platform reports Wi-Fi changes on the main thread.
     */
    public static GWifiProvider createWifiProvider(Context context, GHandler handler)
    {
        return new AndroidWifiProvider(context);
    }

    // Threads, locks, HTTP and storage (transport)

    /**
     * A handler running its tasks on the main thread.
     */
    public static GHandler createHandler()
    {
        return new AndroidHandler();
    }

    /**
     * A thread, not yet started, for one worker of a job queue.
     */
    public static Thread createThread(Runnable worker)
    {
        // The fixed name marks SDK workers in thread dumps.
        Thread thread = new Thread(worker, "briroto-job");
        // As a daemon, a worker blocked on its queue never keeps the JVM from exiting.
        thread.setDaemon(true);
        return thread;
    }

    public static GMutex createMutex()
    {
        return new AndroidMutex();
    }

    /**
     * A semaphore with no permits.
     */
    public static GSemaphore createSemaphore()
    {
        // acquire blocks until notify adds a permit, so the first acquire waits.
        return new AndroidSemaphore();
    }

    public static GHttpConnection createHttpConnection()
    {
        // A new connection for each request, as setUrl may be called only once.
        return new AndroidHttpConnection();
    }

    public static GKeychain openKeychain(Context context, String keychainId)
    {
        return new AndroidKeychain(context, keychainId);
    }

    public static GSharedPreferences openSharedPreferences(Context context, String name)
    {
        return new AndroidSharedPreferences(context, name);
    }

    /**
     * The SDK's directory of the given name (null for its base directory), internal or on
     * external storage; null when it does not exist.
     */
    public static GDirectory openDirectory(Context context, String name, boolean toInternal)
    {
        // False only looks the directory up; createDirectory passes true to make it.
        return FileDirectory.openDirectory(context, name, toInternal, false);
    }

    /**
     * As openDirectory, creating the directory when it does not exist yet.
     */
    public static GDirectory createDirectory(Context context, String name, boolean toInternal)
    {
        return FileDirectory.openDirectory(context, name, toInternal, true);
    }
}
