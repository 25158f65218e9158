/*
 * Sends a method-2 request to cards/<id>/state/acknowledge with no query string. The card id is
 * copied at construction, so later changes to the card's id are not reflected.
 */
package com.briroto.android.lib;

class CardAcknowledgeRequest extends ServerRequest {
    public CardAcknowledgeRequest(ServerRequest.RequestCallback cb, GCardPrivate card) {
        _callback = cb;
        _cardId = card.getId();
    }

    @Override
    public boolean url(StringBuilder url) {
        url.append("cards/");
        url.append(_cardId);
        url.append("/state/acknowledge");
        return false;
    }

    @Override
    public int methodType() {
        return 2;
    }

    private String _cardId;
}
