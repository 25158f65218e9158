/*
 * Joins a card through its invite code: start puts the card in state 8 and posts an accept
 * request, and StartCallback routes the reply. A reply whose type is "card" sets state 16 and
 * parses the full card, while any other type or an error sets state 128 and removes the card from
 * the manager.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardInviteStart extends CardAction
{
    public void start()
    {
        // CardParser.syncCards does not remove cards in state 8, so the card survives a sync while
        // this request is outstanding.
        card.setState(8);

        ServerRequest request = new AcceptInviteRequest(new StartCallback(Helpers.wrapThis(this)), card.getInviteCode(), null);

        _briroto.getServerPost().invokeEndpoint(request, true, true);
    }

    public CardInviteStart(GBrirotoPrivate briroto, GCardPrivate card)
    {
        _briroto = briroto;
        this.card = card;
    }

    private void handleCardResponse(GPrimitive response)
    {
        // Set card as active now that everything is all set up
        card.setState(16);

        // Fully parse card from server response
        CardParser.readCardFull(card, response);
    }

    private void handleFailure()
    {
        card.setState(128);

        GCardManagerPrivate manager = _briroto.getCardManagerPrivate();
        manager.removeCard(card);
    }

    private static class StartCallback extends CardCallback<CardInviteStart>
    {
        public StartCallback(CardInviteStart owner)
        {
            setOwner(owner);
        }

        @Override
        public void onSuccess(ServerRequest r, GPrimitive response)
        {
            String type = response.getString(Helpers.staticString("type"));
            // Only the exact string "card" counts as success.
            if (type.equals("card"))
            {
                owner.handleCardResponse(response);
            }
            else
            {
                owner.handleFailure();
            }
        }

        @Override
        public void onError(ServerRequest r, String error)
        {
            owner.handleFailure();
        }
    }
}
