package com.briroto.android.hal;

/**
 * Creates the Android side of the SDK: threads, locks, storage, HTTP and the device providers.
 */
public class HalFactory
{

    // Android side (context, service, account import, device readers, intents, images)

    public static GContextHolder createContextHolder(android.content.Context context)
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
    public static com.briroto.android.lib.GAccountProvider createAccountImporter(android.content.Context context, com.briroto.android.core.GHandler handler, String host)
    {
        return new AuthAccountProvider(context, handler, host);
    }

    public static GSmsProvider createSmsProvider(android.content.Context context)
    {
        return new SmsProvider(context);
    }

    public static GPhoneHistoryProvider createPhoneHistoryProvider(android.content.Context context)
    {
        return new AndroidPhoneHistoryProvider(context);
    }

    public static GIntent createIntent()
    {
        return new AndroidIntent();
    }

    public static GInvocationAgent createInvocationAgent(android.content.Context context)
    {
        return new AndroidInvocationAgent(context);
    }

    /**
     * An empty drawable, to be filled with setBuffer and decompress.
     */
    public static GDrawablePrivate createDrawable()
    {
        return new AndroidDrawable((android.graphics.Bitmap)null);
    }

    /**
     * Reads the SMS inbox and hears incoming SMS (the messages manager's source).
     */
    public static GSmsReceiver createSmsReceiver(android.content.Context context)
    {
        return new SmsInboxReceiver(context);
    }

    // Location, regions, activity, battery and Wi-Fi

    /**
     * The Play services fused provider when it is there, else the platform LocationManager.
     */
    public static com.briroto.android.core.GLocationProvider createLocationProvider(android.content.Context context)
    {
        return LocationProviderFuse.isSupported(context) ? new LocationProviderFuse(context) : new LocationAvailability(context);
    }

    /**
     * The built-in location profile 0 to 3; null for other ids.
     */
    public static com.briroto.android.core.GLocationProfile createLocationProfile(int profileId)
    {
        return LocationAvailability.createProfile(profileId);
    }

    /**
     * Play services geofences when they are there, else the platform proximity alerts.
     */
    public static com.briroto.android.core.GProximityProvider createProximityProvider(android.content.Context context)
    {
        return GeofenceProximityProvider.isSupported(context) ? new GeofenceProximityProvider(context) : new LocationManagerProximityProvider(context);
    }

    /**
     * Whether the platform watches regions well: with Play services geofences, or with proximity
     * alerts on a device that has GPS.
     */
    public static boolean isProximityReliable(android.content.Context context)
    {
        try
        {
            if (GeofenceProximityProvider.isSupported(context))
            {
                return true;
            }
            android.location.LocationManager locationManager = (android.location.LocationManager)context.getSystemService(android.content.Context.LOCATION_SERVICE);
            return (null != locationManager) && locationManager.getAllProviders().contains(android.location.LocationManager.GPS_PROVIDER);
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    public static GActivityProvider createActivityProvider(android.content.Context context)
    {
        return new ActivityRecognitionProvider(context);
    }

    public static GBatteryProvider createBatteryProvider(android.content.Context context)
    {
        return new BatteryProvider(context);
    }

    /**
     * The handler is not needed: the platform reports Wi-Fi changes on the main thread.
     */
    public static GWifiProvider createWifiProvider(android.content.Context context, com.briroto.android.core.GHandler handler)
    {
        return new AndroidWifiProvider(context);
    }

    // Threads, locks, HTTP and storage (transport)

    /**
     * A handler running its tasks on the main thread.
     */
    public static com.briroto.android.core.GHandler createHandler()
    {
        return new AndroidHandler();
    }

    /**
     * A thread, not yet started, for one worker of a job queue.
     */
    public static Thread createThread(Runnable worker)
    {
        Thread thread = new Thread(worker, "briroto-job");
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
        return new AndroidSemaphore();
    }

    public static GHttpConnection createHttpConnection()
    {
        return new AndroidHttpConnection();
    }

    public static GKeychain openKeychain(android.content.Context context, String keychainId)
    {
        return new AndroidKeychain(context, keychainId);
    }

    public static GSharedPreferences openSharedPreferences(android.content.Context context, String name)
    {
        return new AndroidSharedPreferences(context, name);
    }

    /**
     * The SDK's directory of the given name (null for its base directory), internal or on
     * external storage; null when it does not exist.
     */
    public static GDirectory openDirectory(android.content.Context context, String name, boolean toInternal)
    {
        return FileDirectory.openDirectory(context, name, toInternal, false);
    }

    /**
     * As openDirectory, creating the directory when it does not exist yet.
     */
    public static GDirectory createDirectory(android.content.Context context, String name, boolean toInternal)
    {
        return FileDirectory.openDirectory(context, name, toInternal, true);
    }
}
