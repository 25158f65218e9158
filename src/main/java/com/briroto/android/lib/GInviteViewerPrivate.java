package com.briroto.android.lib;

import com.briroto.android.api.GInviteViewer;

/**
 * Adds the setter of the view time.
 */
interface GInviteViewerPrivate extends GInviteViewer
{
    /**
     * The only setter, for a long view time.
     */
    void setLastViewedTime(long lastViewedTime);
}
