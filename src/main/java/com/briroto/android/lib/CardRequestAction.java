/*
 * Creates the card on the server. start puts the card in state 2 and posts a CardCreateRequest. On
 * success the card moves to state 16 and is filled from the response; on error it moves to state
 * 64 and is removed from the card manager. Both outcomes arrive through CardRequestCallback, which
 * holds this action as its owner.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Server request action to create a card on the server
 */
class CardRequestAction extends CardAction
{
    private static class CardRequestCallback extends CardAction.CardCallback<CardRequestAction>
    {
        public CardRequestCallback(CardRequestAction owner)
        {
            setOwner(owner);
        }

        @Override
        public void onSuccess(ServerRequest request, GPrimitive envelope)
        {
            owner.applyResponse(envelope);
        }

        @Override
        public void onError(ServerRequest request, String reason)
        {
            owner.discardCard();
        }
    }

    public CardRequestAction(GBrirotoPrivate briroto, GCardPrivate card)
    {
        _briroto = briroto;
        this.card = card;
    }

    public void start()
    {
        // For a CardImpl in state 2, updateName is refused, but sendCardInvite still queues
        // invites.
        card.setState(2);

        CardRequestCallback callback = new CardRequestCallback(Helpers.wrapThis(this));
        CardCreateRequest request = new CardCreateRequest(callback, card);
        GServerPostPrivate serverPost = _briroto.getServerPost();
        serverPost.invokeEndpoint(request, true, true);
    }

    private void applyResponse(GPrimitive response)
    {
        // For a CardImpl, state 16 is set before parsing, so requestSync inside setState proceeds
        // only if the card already has an id. Otherwise a later setId with a non-empty id triggers
        // it.
        card.setState(16);
        CardParser.readCardFull(card, response);
    }

    private void discardCard()
    {
        // Unlike cancelCard, which uses state 1, a failed create leaves the card in state 64
        // before removal.
        card.setState(64);
        GCardManagerPrivate cardManagerPrivate = _briroto.getCardManagerPrivate();
        cardManagerPrivate.removeCard(card);
    }
}
