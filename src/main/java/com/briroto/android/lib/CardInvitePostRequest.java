/*
 * Sends a new invite for a card: the path is cards/<cardId>/invites with activity=true, and post
 * serializes the invite's type, optional name and address, the device locale and region, and who
 * sends it. The card id and invite are read once in the constructor, so later changes to the
 * card's id don't reach the URL.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.BrirotoTools;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.json.JsonSerializer;

class CardInvitePostRequest extends ServerRequest
{
    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder output)
    {
        output.append("cards/");
        output.append(cardId);
        output.append("/invites?activity=true");
        return true;
    }

    @Override
    public String post()
    {
        GPrimitive req = new Primitive(2);
        // The type is always written, converted from its enum; name and address follow only when
        // non-empty.
        req.put(Helpers.staticString("type"), BrirotoTools.inviteTypeEnumToString(invite.getType()));

        String item = invite.getName();
        if (!Helpers.isEmpty(item)) { req.put(Helpers.staticString("name"), item); }

        item = invite.getAddress();
        if (!Helpers.isEmpty(item)) { req.put(Helpers.staticString("address"), item); }

        req.put(Helpers.staticString("locale"), Platform.getLanguage());
        req.put(Helpers.staticString("region"), Platform.getRegion());

        // fromServer true yields "server", false yields "client".
        String send = fromServer ? Helpers.staticString("server") : Helpers.staticString("client");
        req.put(Helpers.staticString("send"), send);

        return JsonSerializer.toString(req);
    }

    public CardInvitePostRequest(final RequestCallback listener, GCardPrivate card,
        GCardInvitePrivate cardInvite, boolean fromServer)
    {
        _callback = listener;

        this.card = card;
        this.cardInvite = cardInvite;
        this.fromServer = fromServer;

        // Both arguments must be non-null here, since their accessors are called at once.
        cardId = this.card.getId();
        invite = this.cardInvite.getInvite();
    }

    private GCardPrivate card;
    private GCardInvitePrivate cardInvite;
    private String cardId;
    private GInvite invite;
    private boolean fromServer;
}
