package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;

/**
 * This class hold the build values for the lib.
 * @hide
 */
public class Config
{
	/**
	 * Version parts of the SDK build, for example 2.1.0 build 18.
	 */
	public static final int ENROUTE_SDK_MAJOR = 2;
	public static final int ENROUTE_SDK_MINOR = 1;
	public static final int ENROUTE_SDK_BUGFIX = 0;
	public static final int ENROUTE_SDK_ITER = 0;
	public static final int ENROUTE_SDK_STATUS = 0;
	public static final int ENROUTE_SDK_BUILD = 18;

    /**
     * The minimum app build
     */
    public static final int MIN_APP_BUILD = 1;

    /**
     * Indicates if the SDK should confirm the duration.
     */
    public static final boolean CONFIRM_DURATION = true;

    /**
     * Indicates if automatic extension is enabled.
     */
    public static final boolean AUTO_EXTEND = true;

    /**
     * Default stopover time (milliseconds).
     */
    public static final long DEFAULT_STOPOVER_TIME = 360000;

    /**
     * Default duration
     */
    public static final int DEFAULT_DURATION = 3600000;
    
    /**
     * Automatic refresh period (milliseconds)
     */
    public static final long AUTO_REFRESH_PERIOD = 30000;

    /**
     * Indicates if automatic refresh is enabled
     */
    public static final boolean AUTO_REFRESH = false;

    /**
     * Partner id used for user messages
     */
    public static final int USER_MESSAGE_PARTNER_ID = 2152;

    /**
     * Indicates if the SDK should share speed.
     */
    public static final boolean SHARE_SPEED = true;

    /**
     * Default radius to use for geo-trigger events.
     */
    public static final long DEFAULT_GEO_TRIGGER_RADIUS = 100;

    /**
     * Default query period for eta query records
     */
    public static final long DEFAULT_ETA_QUERY_PERIOD = 60000;


    /**
     * The default delay before we do a manual refresh(ms)
     */
    public static long MANUAL_REFRESH_DELAY()
    {
        return 5000;
    }

	/**
     * The URL prefix for all https.
     */
    public static String HTTPS()
    {
        return CoreFactory.createString("https://");
    }

	/**
     * The HTTP path for the current API version.
     */
    public static String API_VERSION()
    {
        // Full-URL form of the version path; BatchQueue builds its relative "api/v1/" prefix
        // itself.
        return CoreFactory.createString("/api/v1/");
    }

    /**
     * The base URL of the enterprise's endpoint.
     */
    public static String BASE_URL()
    {
        return CoreFactory.createString("api.service.example");
    }

    /**
     * The client ID for the enterprise.
     */
    public static String CLIENT_ID()
    {
        return CoreFactory.createString("YOUR_CLIENT_ID");
    }

    /**
     * 50000 is a radius in the same units as DEFAULT_GEO_TRIGGER_RADIUS.
     */
    public static final long XOA_DEFAULT_GEOFENCE_FILTER_RADIUS = 50000;
}
