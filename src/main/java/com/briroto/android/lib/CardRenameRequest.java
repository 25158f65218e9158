/*
 * Sends a method-3 request to cards/<cardId>?activity=true with a JSON body holding only "name".
 * The id and name are copied at construction. post() builds a new primitive on every call, so
 * repeated calls produce the same text.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class CardRenameRequest extends ServerRequest {
    public CardRenameRequest(ServerRequest.RequestCallback cb, GCardPrivate card, String name) {
        _callback = cb;
        _cardId = card.getId();
        _name = name;
    }

    @Override
    public boolean url(StringBuilder url) {
        url.append("cards/");
        url.append(_cardId);
        url.append("?activity=true");
        return true;
    }

    @Override
    public String post() {
        // The body is a single-key object; for example, the name "Trip" serializes to an object
        // whose only entry is name: "Trip".
        GPrimitive name = new Primitive(2);
        name.put(Helpers.staticString("name"), _name);
        return JsonSerializer.toString(name);
    }

    @Override
    public int methodType() {
        return 3;
    }

    private GCardManagerPrivate _cardManager;
    private String              _cardId;
    private String              _name;
}
