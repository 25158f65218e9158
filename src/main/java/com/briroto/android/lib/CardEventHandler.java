/*
 * Applies a pushed card membership event to the local card manager. start() reads the nested
 * "body" object and acts only when both its "type" and "card_id" are non-empty. "card_joined" adds
 * a new card if none exists with that id, and "card_left" updates an existing card and removes it.
 * Any other type, or a missing field, leaves the manager untouched.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardEventHandler extends CardAction {
    public CardEventHandler(GBrirotoPrivate briroto, GPrimitive body) {
        _briroto = briroto;
        _cardManager = _briroto.getCardManagerPrivate();
        _body = body;
    }

    public void start() {
        // The event sits under "body" of the given primitive, not at its top level.
        GPrimitive cardEvent = _body.get(Helpers.staticString("body"));
        if(null != cardEvent) {
            String type = cardEvent.getString(Helpers.staticString("type"));
            if (!Helpers.isEmpty(type)) {
                String cardId = cardEvent.getString(Helpers.staticString("card_id"));
                if (!Helpers.isEmpty(cardId)) {
                    if (type.equals("card_joined")) {
                        addJoinedCard(cardId);
                    } else if (type.equals("card_left")) {
                        removeLeftCard(cardId);
                    }
                }
            }
        }
    }

    private void addJoinedCard(String cardId) {
        GCardPrivate existingCard = (GCardPrivate) _cardManager.findCardByCardId(cardId);
        // A repeated join for a card that is already known does nothing, so duplicates never
        // create a second card.
        if(null == existingCard) {
            GCardPrivate newCard = LibFactory.createCard();
            // State 16, the id and one fresh member are all set before addCard, so the manager
            // never holds a half-built card.
            newCard.setState(16);
            newCard.setId(cardId);
            newCard.addMember(LibFactory.createCardMember());
            _cardManager.addCard(newCard);
        }
    }

    private void removeLeftCard(String cardId) {
        GCardPrivate existingCard = (GCardPrivate) _cardManager.findCardByCardId(cardId);
        if(null != existingCard) {
            // The state is set before removal, so the removed card object keeps state 1 for anyone
            // still holding it.
            existingCard.setState(1);
            _cardManager.removeCard(existingCard);
        }
    }

    private GCardManagerPrivate _cardManager;
    private GPrimitive _body;
}
