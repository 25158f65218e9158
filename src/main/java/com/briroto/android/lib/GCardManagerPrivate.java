package com.briroto.android.lib;

import com.briroto.android.api.GCardManager;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GPrimitive;

/**
 * Adds start and stop, invite decoding, push handling and the card list and card-type upkeep to
 * the card manager.
 */
interface GCardManagerPrivate extends GCardManager, GEventListener
{
    /**
     * Takes the instance the manager runs under; stop is its counterpart.
     */
    void start(GBrirotoPrivate briroto);

    void stop();

    /**
     * Follows the active state of the SDK.
     */
    void setActive(boolean active);

    /**
     * Joins the card of an invite code of aspect 3, reporting on the given sink.
     */
    void decodeInvite(GEventSink sink, String code, int flags, GInvite invite);

    /**
     * Takes no payload, unlike the feed and card notifications below.
     */
    void handleCardTypesNotification();

    void handleCardsFeedNotification(GPrimitive notification);

    void handleCardNotification(GPrimitive notification);

    /**
     * Add and remove take the private card type, not the public GCard.
     */
    void addCard(GCardPrivate card);

    void removeCard(GCardPrivate card);

    /**
     * A single flag for the whole card list.
     */
    void setSynced(boolean synced);

    /**
     * Stores the card-type array as loaded from the server.
     */
    void saveCardTypes(GPrimitive cardTypes);
}
