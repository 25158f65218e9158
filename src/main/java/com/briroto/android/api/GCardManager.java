package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * Holds the user's cards and the card types. Listener 21 reports cards added, removed and synced.
 */
public interface GCardManager extends GEventSink
{
    GArray<GCard> getCards();

    GCard findCardByCardId(String cardId);

    GCardType findCardTypeById(String typeId);

    /**
     * Takes a card made with BrirotoFactory.createCard; a new card is then created on the server.
     */
    void addCard(GCard card);

    /**
     * Live-tracks the card: its members' tickets are polled and locations posted faster. The
     * result is the number of times the card is now tracked.
     */
    int startTracking(GCard card);

    /**
     * Each startTracking call is counted. This lowers the count and returns the number of times
     * the card is still tracked.
     */
    int stopTracking(GCard card);

    /**
     * True while any card is being live-tracked.
     */
    boolean anyActiveTracked();
}
