package com.briroto.android.lib;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Loads the user's cards from the server, marks the manager as synced, and expires tickets whose
 * cards are gone.
 */
class CardSyncTask extends CardAction {
    public CardSyncTask(GBrirotoPrivate briroto) {
        _briroto = briroto;
        _cardManager = briroto.getCardManagerPrivate();
    }

    public void start()
    {
        //  If accounts are not linked, and user has never created a card, don't
        //  attempt to read cards from the server.
        GConfigPrivate config = _briroto.getConfigPrivate();
        // The server is skipped only if accounts are unlinked and no card was ever created; either
        // condition alone still triggers a request.
        if (!config.areAccountsLinked()) {
            if (!config.hasCardBeenCreated()) {
                //  We are done
                onCardsLoaded(null);
                return;
            }
        }

        //  Retrieve cards from the server.
        CardsRequest request = new CardsRequest(new CardSyncCallback(Helpers.wrapThis(this)));
        _briroto.getServerPost().invokeEndpoint(request,true, true);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Callbacks.
    ////////////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////////////////
    // Callback: card state received (success)
    private static class CardSyncCallback extends CardAction.CardCallback<CardSyncTask> {
        public CardSyncCallback(CardSyncTask owner) {
            setOwner(owner);
        }

        @Override
        public void onSuccess(ServerRequest request, GPrimitive result) {
            owner.onCardsLoaded(result);
        }

        @Override
        public void onError(ServerRequest request, String error) {
            //  If this fails, cards will not be available, so mark them
            //  as not synced.
            owner.setSyncedFlag(false);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Callback: cards retrieved from server.
    private void onCardsLoaded(GPrimitive cards) {
        //  Convert any cards to local card model.
        if (cards != null) {
            // An empty reply still goes through the sync, so local cards that the server no longer
            // has are reconciled.
            CardParser.syncCards(_cardManager, cards);
            //If no cards are left (none on the server, none being created here), make sure the CardCreated flag is
            //correct so we don't make more requests for cards than we need to
            //when we already know that the user hasn't created any.
            if (_cardManager.getCards().length() == 0) {
                // Clearing the flag means that while accounts stay unlinked, later starts skip the
                // server request entirely.
                _briroto.getConfigPrivate().setCardCreated(false);
            }
        }

        //  Flag this sync task as done.
        setSyncedFlag(true);

        //  Expire any active tickets whose card no longer exists.
        expireOrphanedTickets();
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Card related methods
    ////////////////////////////////////////////////////////////////////////////////////////

    private void setSyncedFlag(boolean sync) {
        _cardManager.setSynced(sync);
    }

    private void expireOrphanedTickets() {
        // Examine current outgoing tickets (stop at first inactive one).
        GArray<GTicket> tickets = _briroto.getHistoryManager().getTickets();
        GTicket ticket;
        GPrimitive cardIdValue;
        int len = tickets.length();
        for (int i = 0; i < len; i++) {
            ticket = tickets.at(i);
            // Only the leading run of active tickets is examined; the first inactive ticket ends
            // the scan.
            if (!ticket.isActive()) break;

            // See if card id defined.
            cardIdValue = ticket.getProperty(0L, Helpers.staticString("card_id"));
            // Tickets with no card id, or an empty one, are left alone.
            if (null != cardIdValue) {
                String cardId = cardIdValue.getString();
                if (!Helpers.isEmpty(cardId)) {
                    // If no card exists for this id, expire the ticket.
                    GCard card = _cardManager.findCardByCardId(cardId);
                    // This check runs after syncCards, so a missing card means the server no
                    // longer lists it.
                    if (null == card) {
                        ticket.expire();
                    }
                }
            }
        }

    }

    private GCardManagerPrivate         _cardManager;
}
