package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * The activity feed of one card, oldest event first. Listener 23 reports its changes.
 */
public interface GCardActivity extends GEventSink
{
    GArray<GCardEvent> getEvents();

    /**
     * Events run oldest first, so the newest one is at the end of getEvents.
     */
    GCardEvent getMostRecentEvent();

    String getCardId();

    boolean isSynced();
}
