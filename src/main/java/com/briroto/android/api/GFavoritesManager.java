package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * The user's favorite tickets, as kept on the server.
 */
public interface GFavoritesManager
{
    /**
     * Each favorite is a ticket, so ticket listeners can be added to it.
     */
    GArray<GTicket> getFavorites();
}
