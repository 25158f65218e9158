package com.briroto.android.api;

/**
 * A user who viewed an invite.
 */
public interface GInviteViewer
{
    /**
     * The key of this viewer in GInviteViewers.getViewersIndex.
     */
    String getUserId();

    /**
     * Milliseconds since the epoch.
     */
    long getLastViewedTime();
}
