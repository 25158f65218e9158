package com.briroto.android.api;

import com.briroto.android.core.GPrimitive;

/**
 * The SDK settings an app may read and change; changes are reported on listener 11.
 */
public interface GConfig extends GEventSink
{
    /**
     * Expire-on-arrival mode of new tickets with a destination; 0 is off.
     */
    void setExpireOnArrival(int expireOnArrival);

    int getExpireOnArrival();

    /**
     * Like every change made here, this is reported on listener 11.
     */
    void allowLocationSharing(boolean value);

    boolean isSharingLocation();

    void allowSpeedSharing(boolean value);

    boolean isSharingSpeed();

    void setAutoWatchPublicGroup(boolean value);

    boolean isPublicGroupAutoWatched();

    /**
     * When on, a user's track keeps only the span given by getTrackTrimLength.
     */
    void setTrackTrimmingEnabled(boolean value);

    boolean isTrackTrimmingEnabled();

    /**
     * How far back a user's track is kept, in milliseconds.
     */
    long getTrackTrimLength();

    /**
     * In milliseconds.
     */
    long getInviteLifetime();

    int getMaximumTicketDuration();

    int getPostRatePeriod();

    int getMaximumNicknameLength();

    long getAccountCreationTime();

    void setDebug(boolean debug);

    /**
     * The stored settings themselves, not a copy.
     */
    GPrimitive getContents();

    boolean isDebug();

    String getDeviceId();

    void setCardsEnabled(boolean value);

    boolean areCardsEnabled();

    /**
     * Stores the provider (key "src": 1, 3 or 4; 3 needs "data" with app_id and app_code); false
     * when it is not accepted.
     */
    boolean setDirectionsProvider(GPrimitive config);

    /**
     * The provider config that setDirectionsProvider stored.
     */
    GPrimitive getDirectionsProvider();

    /**
     * Sets the arrival-detection profiles used for expire-on-arrival.
     */
    void setXoaProfile(GPrimitive profile);

    GPrimitive getXoaProfile();
}
