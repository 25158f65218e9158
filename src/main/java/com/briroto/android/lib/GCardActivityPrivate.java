package com.briroto.android.lib;

import com.briroto.android.api.GCardActivity;
import com.briroto.android.api.GCardEvent;
import com.briroto.android.hal.GVector;

/**
 * Adds start and stop, fetch bookkeeping and event loading to a card's activity.
 */
interface GCardActivityPrivate extends GCardActivity
{
    /**
     * Takes the instance the activity runs under; stop is its counterpart.
     */
    void start(GBrirotoPrivate briroto);

    void stop();

    void setCardId(String cardId);

    void setSynced(boolean synced);

    /**
     * Two separate flags: one for a fetch under way, one for a fetch still owed.
     */
    void setFetching(boolean fetching);

    boolean isFetching();

    void setNeedToFetch(boolean needToFetch);

    boolean needToFetch();

    void clearEvents();

    /**
     * Adds the events not held yet; the ones already held are removed from the argument.
     */
    void addEvents(GVector<GCardEvent> events);

    /**
     * Marks the most recent event as the latest one synced.
     */
    void updateLatestSynced();

    /**
     * Spelled "Synched" here, while the marking method is updateLatestSynced.
     */
    GCardEvent getLatestSynched();
}
