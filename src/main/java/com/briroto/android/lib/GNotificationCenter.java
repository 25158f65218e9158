package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;

/**
 * Handles push payloads and the server syncs they ask for.
 */
public interface GNotificationCenter extends GEventSink
{
    void start(GBrirotoPrivate briroto);

    void stop();

    void setActive(boolean active);

    /**
     * Handles a push payload given without a source.
     */
    void handle(String message);

    /**
     * source says where the message came from.
     */
    void handle(String message, String source);

    boolean isPushEnabled();

    /**
     * Runs the syncs of the given flags now, or keeps them for later when the SDK is idle.
     */
    void sync(int flags);

    /**
     * Drops the given flags from the syncs kept for later.
     */
    void skipSync(int flags);
}
