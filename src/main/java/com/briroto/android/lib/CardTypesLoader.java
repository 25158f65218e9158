/*
 * Loads card type definitions into the card manager, either fetched from the server by start() or
 * handed in through handleCardTypes(). Both paths end in applyCardTypes, which looks up each type
 * by its "id", fills it from the item through CardParser, and then posts an event on the card
 * manager. Only server results are also stored with saveCardTypes. A server error is ignored,
 * leaving the existing types and the saved copy as they were.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardTypesLoader extends CardAction {
    public CardTypesLoader(GBrirotoPrivate briroto) {
        _briroto = briroto;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Interface methods.
    ////////////////////////////////////////////////////////////////////////////////////////

    public void start() {
        CardTypesRequest request = new CardTypesRequest(new CardTypesCallback(Helpers.wrapThis(this)));
        _briroto.getServerPost().invokeEndpoint(request,true, true);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Handler methods.
    ////////////////////////////////////////////////////////////////////////////////////////

    public void handleCardTypes(GPrimitive cardTypes) {
        // Types passed in here are applied and announced but not saved.
        applyCardTypes(cardTypes, false);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Card related methods.
    ////////////////////////////////////////////////////////////////////////////////////////

    private void applyCardTypes(GPrimitive cardTypes, boolean save) {
        GCardManagerPrivate cardManager = _briroto.getCardManagerPrivate();

        //  Apply each received card type to the local model.
        String typeId;
        GCardTypePrivate cardType;
        GPrimitive item;
        // The received primitive is treated as an array, read by index from 0 to size minus 1.
        int len = cardTypes.size();
        for (int i = 0; i < len; ++i) {
            item = cardTypes.get(i);
            typeId = item.getString(Helpers.staticString("id"));
            // The type object is not created here: CardParser fills whatever object the manager
            // returns for that id.
            cardType = (GCardTypePrivate)cardManager.findCardTypeById(typeId);
            CardParser.readCardType(cardType, item);
        }

        //  Check if we need to save the card types.
        if (save) {
            // Saving happens once, after every item has been applied, and stores the raw received
            // primitive rather than the parsed objects.
            cardManager.saveCardTypes(cardTypes);
        }

        //  Notify listeners of the card manager.
        PostedEvent.postEvent(_briroto, cardManager,
                21, 32, null);
    }


    ////////////////////////////////////////////////////////////////////////////////////////
    // Callbacks.
    ////////////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////////////////
    // Callback: card types items received (success)
    private static class CardTypesCallback extends CardAction.CardCallback<CardTypesLoader> {
        public CardTypesCallback(CardTypesLoader owner) {
            setOwner(owner);
        }

        @Override
        public void onSuccess(ServerRequest request, GPrimitive result) {
            // Only server-fetched types are saved.
            owner.applyCardTypes(result, true);
        }

        /**
         * A failed fetch applies nothing and posts no event.
         */
        @Override
        public void onError(ServerRequest request, String error) {
        }
    }
}
