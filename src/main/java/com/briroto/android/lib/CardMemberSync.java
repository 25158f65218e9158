/*
 * Pushes local changes for one card to the server and applies the replies. updateCardName sends
 * the card's current name through CardRenameRequest, and acknowledgeCard sends
 * CardAcknowledgeRequest. Each request carries a static callback that reaches back to this object
 * through an owner set from Helpers.wrapThis. A successful acknowledge feeds the returned
 * primitive into the self member's state, while a successful rename changes nothing locally. An
 * "invalid_access" error from either request calls cancelCard(); any other error is dropped.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardMember;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardMemberSync extends CardAction {
    public CardMemberSync(GBrirotoPrivate briroto, GCardPrivate card) {
        _briroto = briroto;
        this.card = card;
    }


    ////////////////////////////////////////////////////////////////////////////////////////
    // Interface methods.
    ////////////////////////////////////////////////////////////////////////////////////////

    public void updateCardName() {
        // The name is read from the card when this method runs, so set the new name on the card
        // before calling.
        CardRenameRequest request = new CardRenameRequest(new CardMemberInvalidCallback(Helpers.wrapThis(this)), card, card.getName());
        _briroto.getServerPost().invokeEndpoint(request,true, true);
    }

    public void acknowledgeCard() {
        CardAcknowledgeRequest request = new CardAcknowledgeRequest(new CardMemberStateCallback(Helpers.wrapThis(this)), card);
        _briroto.getServerPost().invokeEndpoint(request,true, true);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Card related methods.
    ////////////////////////////////////////////////////////////////////////////////////////

    private void applySelfMemberState(GPrimitive state)
    {
        // If the card has no self member, the acknowledge result is discarded.
        GCardMember selfMember = card.getSelfMember();
        if (selfMember != null) {
            CardParser.readMemberState((GCardMemberStatePrivate) selfMember.getState(), state);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Callbacks.
    ////////////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////////////////
    // Callback: card member state updated (success)
    private static class CardMemberStateCallback extends CardAction.CardCallback<CardMemberSync> {
        /**
         * The owner is set explicitly because the nested class is static and holds no implicit
         * reference to the outer object.
         */
        public CardMemberStateCallback(CardMemberSync owner) {
            setOwner(owner);
        }

        @Override
        public void onSuccess(ServerRequest request, GPrimitive result) {
            owner.applySelfMemberState(result);
        }

        @Override
        public void onError(ServerRequest request, String error) {
            // Only "invalid_access" cancels the card; any other error code leaves the card as it
            // is.
            if (error.equals("invalid_access")) {
                owner.cancelCard();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Callback: card member altered (success)
    private static class CardMemberInvalidCallback extends CardAction.CardCallback<CardMemberSync> {
        public CardMemberInvalidCallback(CardMemberSync owner) {
            setOwner(owner);
        }

        /**
         * A rename reply is not applied anywhere, so success needs no action.
         */
        @Override
        public void onSuccess(ServerRequest request, GPrimitive result) {
        }

        @Override
        public void onError(ServerRequest request, String error) {
            if (error.equals("invalid_access")) {
                owner.cancelCard();
            }
        }
    }

}
