package com.briroto.enroute.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;

/**
 * Typed getters over the dictionary returned by asPrimitive(); durations are long values, and the
 * constants in this package are in milliseconds.
 */
public interface GOrgConfig extends GCommon
{
    /**
     * Returns the Primitive configuration dictionary associated with this org.
     *
     */
    public GPrimitive asPrimitive();

    /**
     * Period after which an active session times out.
     *
     */
    public long getActiveSessionTimeout();

    /**
     * Returns the advanced XOA routing profile.
     *
     */
    public GPrimitive getAdvancedXoaProfile();

    /**
     * Phase to set for agent when they've arrived at their destination
     *
     */
    public String getArrivalPhase();

    /**
     * Duration used when finishing automatically.
     *
     */
    public long getAutoFinishDuration();

    /**
     * Period between automatic refreshes.
     *
     */
    public long getAutoRefreshPeriod();

    /**
     * Default geofence radius for all tasks in the organization.
     *
     */
    public long getBaseGeofenceRadius();

    /**
     * Returns the branding identifier.
     *
     */
    public String getBrandingId();

    /**
     * Returns the completion phases for the organization.
     *
     */
    public GArray<String> getCompletionPhases();

    /**
     * Returns the default duration.
     *
     */
    public long getDefaultDuration();

    /**
     * Period between ETA queries.
     *
     */
    public long getEtaQueryPeriod();

    /**
     * Final phase to set for operation when they've finished
     *
     */
    public String getFinalPhase();

    /**
     * Returns any phase configs which exist.
     *
     */
    public GHashtable<String, GPhaseConfig> getPhaseConfigMap();

    /**
     * Returns the routing profile.
     *
     */
    public GPrimitive getRoutingProfile();

    /**
     * Returns the session control mode (SESSION_CONTROL_MODE_*).
     *
     */
    public String getSessionControlMode();

    /**
     * Returns the stop duration.
     *
     */
    public long getStopDuration();

    /**
     * Default geofence radius for tasks.
     *
     */
    public long getTaskGeofenceRadius();

    /**
     * Returns the VoIP profile.
     *
     */
    public GPrimitive getVoipProfile();

    /**
     * Returns true if device support is enabled.
     *
     */
    public boolean isDeviceSupportEnabled();

    /**
     * Returns true if phase support is enabled.
     *
     */
    public boolean isPhaseSupportEnabled();

    /**
     * Returns true if routing is enabled.
     *
     */
    public boolean isRoutingEnabled();

    /**
     * Read together with getSessionControlMode(), whose values are the SESSION_CONTROL_MODE_*
     * strings.
     */
    public boolean isSessionModeEnabled();

    /**
     * Returns true if voip should be enabled.
     *
     */
    public boolean isVoipEnabled();

    /**
     * Returns true if tickets should be extended automatically.
     *
     */
    public boolean shouldAutoExtend();

    /**
     * Returns true if tasks should be finished automatically.
     *
     */
    public boolean shouldAutoFinish();

    /**
     * Returns true if data should be refreshed automatically.
     *
     */
    public boolean shouldAutoRefresh();

    /**
     * Returns true if an arrived task should be completed.
     *
     */
    public boolean shouldCompleteArrivedTask();

    /**
     * Returns true if the client app should confirm the duration of a finished task.
     *
     */
    public boolean shouldConfirmDuration();

    /**
     * Returns true if location updates should be kept alive.
     *
     */
    public boolean shouldKeepLocationAlive();

    /**
     * Returns true if speed should be included.
     *
     */
    public boolean shouldShareSpeed();
}
