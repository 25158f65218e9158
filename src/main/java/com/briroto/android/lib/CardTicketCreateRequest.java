/*
 * Sends a method-2 request to cards/<cardId>/ticket?activity=true with the ticket serialized as
 * the body. The card id is fixed at construction, while the ticket is read only when post() runs.
 */
package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class CardTicketCreateRequest extends ServerRequest {
    public CardTicketCreateRequest(ServerRequest.RequestCallback cb, GCardPrivate card, GCardTicketPrivate ticket) {
        _callback = cb;
        _cardId = card.getId();
        _ticket = ticket;
    }

    @Override
    public boolean url(StringBuilder url) {
        url.append("cards/");
        url.append(_cardId);
        url.append("/ticket?activity=true");
        return true;
    }

    @Override
    public String post() {
        // The ticket is written into a fresh primitive on each call, so the body reflects the
        // ticket's current fields.
        GPrimitive card = CoreFactory.createPrimitive(2);
        TicketWriter.writeTicket(_ticket, card);
        return JsonSerializer.toString(card);
    }

    @Override
    public int methodType() {
        return 2;
    }

    private String              _cardId;
    private GCardTicketPrivate  _ticket;
}
