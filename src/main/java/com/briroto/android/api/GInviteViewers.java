package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GMap;

/**
 * The users who viewed an invite; listeners hear of additions and removals (listener 30).
 */
public interface GInviteViewers extends GEventSink
{
    /**
     * The same viewers as getViewersIndex, as a list.
     */
    GArray<GInviteViewer> getViewers();

    /**
     * The viewers by user id.
     */
    GMap<String, GInviteViewer> getViewersIndex();
}
