/*
 * Sends a method-4 request to cards/<cardId>/ticket?activity=true, the path the ticket-create
 * request posts to. The card id is copied at construction.
 */
package com.briroto.android.lib;

class CardTicketDeleteRequest extends ServerRequest {
    public CardTicketDeleteRequest(ServerRequest.RequestCallback cb, GCardPrivate card) {
        _callback = cb;
        _cardId = card.getId();
    }

    @Override
    public boolean url(StringBuilder url) {
        url.append("cards/");
        url.append(_cardId);
        url.append("/ticket?activity=true");
        return true;
    }

    @Override
    public int methodType() {
        return 4;
    }

    private String _cardId;
}
