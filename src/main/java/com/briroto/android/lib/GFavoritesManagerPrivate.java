package com.briroto.android.lib;

import com.briroto.android.api.GFavoritesManager;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;

/**
 * Adds loading, the life cycle and version-checked updates to the favorites manager.
 */
interface GFavoritesManagerPrivate extends GFavoritesManager
{
    /**
     * Reads the stored favorites; called before start.
     */
    void load(GContextHolder contextHolder, String prefix);

    void start(GBrirotoPrivate briroto);

    void stop();

    /**
     * Stores the favorites with the version that checkFavoritesVersion compares against.
     */
    void updateFavorites(GPrimitive favorites, String version, long timestamp);

    /**
     * Fetches the favorites when the server's version differs from the stored one.
     */
    void checkFavoritesVersion(String version);
}
