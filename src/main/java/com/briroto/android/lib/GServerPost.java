package com.briroto.android.lib;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;

/**
 * The connection to the SDK's server: authentication, the endpoint queue and location upload.
 */
public interface GServerPost extends GServerPostPrivate
{
    /**
     * @param account the stored account (GConfigPrivate.getCurrentAccount()), or null
     */
    void start(GBrirotoPrivate briroto, GPrimitive account);

    /**
     * Stopping drops any callback still waiting in whenEndpointsSent.
     */
    void stop();

    void setActive(boolean active);

    void setPaused(boolean paused);

    /**
     * getAuthState reports the result; 3 means authenticated.
     */
    void authenticate();

    /**
     * 3 once authenticated.
     */
    int getAuthState();

    /**
     * The token of the live connection; GConfigPrivate keeps a stored token apart from it.
     */
    String getAccessToken();

    boolean isSslEnabled();

    /**
     * @param time when the fix was taken, in milliseconds of GBriroto.getTime()
     */
    void addLocation(long time, GLocation location);

    boolean haveDataToPost();

    /**
     * Locations are counted apart from the other post data.
     */
    boolean haveLocationsToPost();

    boolean areEndpointsPartiallyInvoked();

    /**
     * True when only some of the locations have gone up.
     */
    boolean areLocationsPartiallyUploaded();

    /**
     * Posts now; doPost(delay) waits the given milliseconds first.
     */
    void doPost();

    /**
     * @param delay in milliseconds
     */
    void doPost(int delay);

    void resetPostTimer();

    /**
     * Takes a single rate, while the server's three values go through setServerPostRate.
     */
    void setPostRate(int postRate);

    /**
     * The post rates the server asks for.
     */
    void setServerPostRate(int postRate, int postRateLimit, boolean postRateHigh);

    /**
     * Runs done once no endpoint waits or is out, each sent and answered or given up; at once
     * when none is, or while paused. Stopping drops it.
     */
    void whenEndpointsSent(Runnable done);
}
