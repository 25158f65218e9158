package com.briroto.android.api;

import com.briroto.android.core.GPrimitive;

/**
 * A local trigger; the triggers manager reports it with TRIGGERS_TRIGGER_ACTIVATED when it fires.
 */
public interface GTrigger
{
    String getId();

    String getName();

    /**
     * 1 geo, 2 chrono, 3 ETA.
     */
    int getType();

    GTimeConstraint getTimeConstraint();

    /**
     * True when the trigger's ticket is sent when it fires.
     */
    boolean autoSend();

    /**
     * The ticket that is sent when the trigger fires, if autoSend is true.
     */
    GTicket getTicket();

    void encode(GPrimitive primitive, int flags);

    /**
     * Reads the form that encode writes.
     */
    void decode(GPrimitive primitive);
}
