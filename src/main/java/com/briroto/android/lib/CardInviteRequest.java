/*
 * Sends a method-4 request to cards/<cardId>/requests/<inviteCode>?activity=true. Both path parts
 * are copied from the card and the ticket at construction.
 */
package com.briroto.android.lib;

class CardInviteRequest extends ServerRequest {
    public CardInviteRequest(ServerRequest.RequestCallback cb, GCardPrivate card, GCardTicketPrivate ticket) {
        _callback = cb;
        _cardId = card.getId();
        _token = ticket.getInviteCode();
    }

    @Override
    public boolean url(StringBuilder url) {
        url.append("cards/");
        url.append(_cardId);
        url.append("/requests/");
        // Neither the card id nor the invite code is URL-encoded here, so both are inserted
        // exactly as held.
        url.append(_token);
        url.append("?activity=true");
        return true;
    }

    @Override
    public int methodType() {
        return 4;
    }

    private String      _cardId;
    private String      _token;
}
