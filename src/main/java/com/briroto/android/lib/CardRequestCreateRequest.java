/*
 * Sends a method-2 request to cards/<cardId>/request?activity=true. The card id is copied at
 * construction, but the ticket object is kept and serialized only when post() runs, so ticket
 * changes made before sending are included in the body.
 */
package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class CardRequestCreateRequest extends ServerRequest {
    public CardRequestCreateRequest(ServerRequest.RequestCallback cb, GCardPrivate card, GCardTicketPrivate ticket) {
        _callback = cb;
        _cardId = card.getId();
        _ticket = ticket;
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
        return 2;
    }

    @Override
    public String post() {
        // TicketWriter fills an empty primitive, so the body holds only the fields it writes from
        // the ticket.
        GPrimitive requestCard = CoreFactory.createPrimitive(2);
        TicketWriter.writeTicket(_ticket, requestCard);
        return JsonSerializer.toString(requestCard);
    }

    private GCardManagerPrivate _cardManager;
    private String              _cardId;
    private GCardTicketPrivate  _ticket;
}
