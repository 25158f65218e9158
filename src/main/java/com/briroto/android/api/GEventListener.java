package com.briroto.android.api;

/**
 * Receives the events of the sinks it is added to.
 */
public interface GEventListener
{
    /**
     * @param type the listener id of the source (BrirotoEvents.LISTENER_*)
     * @param code the event code, read within that listener id
     * @param extra the object the event is about, or null
     */
    void eventsOccurred(GBriroto briroto, int type, int code, Object extra);
}
