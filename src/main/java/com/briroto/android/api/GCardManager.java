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
     * True while any card is being live-tracked.
     */
    boolean anyActiveTracked();
}
