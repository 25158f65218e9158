/*
 * Sends a method-4 request to the same cards/<cardId>/request?activity=true path that
 * CardRequestCreateRequest posts to. It takes only the public GCard type and defines no body of
 * its own.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCard;

class CardRequestDeleteRequest extends ServerRequest {
    public CardRequestDeleteRequest(ServerRequest.RequestCallback cb, GCard card) {
        _callback = cb;
        _cardId = card.getId();
    }

    @Override
    public boolean url(StringBuilder url) {
        url.append("cards/");
        url.append(_cardId);
        url.append("/request?activity=true");
        return true;
    }

    @Override
    public int methodType() {
        return 4;
    }

    private String              _cardId;
}
