package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInviteViewer;
import com.briroto.android.api.GInviteViewers;
import com.briroto.android.core.GPrimitive;

/**
 * Adds the changes of a viewer list. A null briroto changes the list without events.
 */
interface GInviteViewersPrivate extends GInviteViewers
{
    /**
     * Returns true when the viewer is new.
     */
    boolean addViewer(GBriroto briroto, GInviteViewer viewer);

    /**
     * As with addViewer, a null briroto changes the list without events.
     */
    void removeViewer(GBriroto briroto, GInviteViewer viewer);

    void clearViewers(GBriroto briroto);

    /**
     * With deltas, viewers missing from the given list are removed.
     */
    void merge(GBriroto briroto, GInviteViewers viewers, boolean deltas);

    /**
     * The changes are read and replaced as one GPrimitive.
     */
    GPrimitive getChanges();

    void setChanges(GPrimitive changes);
}
