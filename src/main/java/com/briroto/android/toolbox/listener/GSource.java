package com.briroto.android.toolbox.listener;

import com.briroto.android.core.GArray;

/**
 * Base event source.
 *
 */
public interface GSource extends GListener {
    /**
     * Add the given event listener to the current set of listeners.
     *
     * @param eventListener to add.
     * @return true if the listener was added successfully.
     */
    boolean addListener(GListener eventListener);

    /**
     * Remove the given event listener from the current set of listeners.
     *
     * @param eventListener to remove.
     * @return true if the listener was removed successfully.
     */
    boolean removeListener(GListener eventListener);

    /**
     * Gets a reference to the current set of listeners.
     *
     * @return an array of the current listeners.
     */
    GArray<GListener> getListeners();
}
