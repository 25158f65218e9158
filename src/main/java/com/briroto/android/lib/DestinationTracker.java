/*
 * Tracks a destination derived from tickets that are added and removed, with start and stop bound
 * to a library instance, pause and reset controls, and a query for the current destination.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;

/* package private */ interface DestinationTracker extends GCommon {
    public void start(final GBrirotoPrivate briroto);
    public void stop();
    public void setPaused(final boolean paused);
    public void reset();
    public boolean isActive();
    public void addTicket(final GTicketPrivate ticket);
    public void removeTicket(final GTicketPrivate ticket);
    public GLatLng getDestination();
}
