/*
 * Builds the server call that accepts an invite: url yields cards/invites/<inviteId>/accept with
 * activity=true, methodType reports 2, and post adds a JSON body only when a previous card id was
 * given.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class AcceptInviteRequest extends ServerRequest
{
    public AcceptInviteRequest(final RequestCallback listener, final String inviteId, final String prevCardId)
    {
        _callback = listener;

        this.inviteId = inviteId;
        this.cardId = prevCardId;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder result)
    {
        result.append("cards/invites/");
        result.append(inviteId);
        result.append("/accept?activity=true");
        return true;
    }

    @Override
    public String post()
    {
        // Stays null when cardId is null or empty, as with CardInviteStart, which passes null for
        // the previous card id.
        String result = null;

        if (!Helpers.isEmpty(cardId))
        {
            GPrimitive req = new Primitive(2);
            req.put(Helpers.staticString("card_id"), cardId);
            result = JsonSerializer.toString(req);
        }
        return result;
    }

    private String inviteId;
    private String cardId;
}
