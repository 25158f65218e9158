package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * Holds the local triggers; events go out on BrirotoEvents.LISTENER_TRIGGERS.
 */
public interface GTriggersManager extends GEventSink
{
    /**
     * When it fires, the trigger is reported as TRIGGERS_TRIGGER_ACTIVATED on LISTENER_TRIGGERS.
     */
    void addLocalTrigger(GTrigger trigger);

    void removeLocalTrigger(GTrigger trigger);

    GArray<GTrigger> getLocalTriggers();
}
