package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Creates a card on the server from its type and name; the reply is the full card.
 */
class CardCreateRequest extends ServerRequest
{
    public CardCreateRequest(ServerRequest.RequestCallback cb, GCardPrivate card)
    {
        // The callback hears the reply carrying the full card.
        _callback = cb;
        _card = card;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("cards?activity=true");
        return true;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    /**
     * Read when the request is sent; a card with no type leaves the type to the server.
     */
    @Override
    public String post()
    {
        GPrimitive body = new Primitive(2);
        String typeId = _card.getTypeId();
        if (!Helpers.isEmpty(typeId))
        {
            // Each field is sent only when set; a card with neither gets a body with no fields.
            body.put(Helpers.staticString("type_id"), typeId);
        }
        String name = _card.getName();
        if (!Helpers.isEmpty(name))
        {
            body.put(Helpers.staticString("name"), name);
        }
        return JsonSerializer.toString(body);
    }

    private GCardPrivate _card;
}
