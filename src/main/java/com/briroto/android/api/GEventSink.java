package com.briroto.android.api;

import com.briroto.android.core.GArray;

import java.util.Enumeration;

/**
 * An object that sends events to its listeners and carries context objects under long keys.
 */
public interface GEventSink
{
    boolean addListener(GEventListener listener);

    boolean removeListener(GEventListener listener);

    /**
     * The listeners that eventsOccurred on this sink reaches.
     */
    GArray<GEventListener> getListeners();

    /**
     * Sends the event to every listener of this sink.
     */
    void eventsOccurred(GBriroto briroto, int type, int code, Object extra);

    boolean hasContext(long key);

    /**
     * Context is a per-sink map from long key to object, and these entries are what deriveContext
     * copies.
     */
    void associateContext(long key, Object context);

    Object getContext(long key);

    void clearContext(long key);

    Enumeration<Long> getContextKeys();

    /**
     * Copies the context entries of the given sink into this one.
     */
    void deriveContext(GEventSink sink);
}
