/*
 * Reads the card and invite ids once at construction, then builds the path
 * cards/<card>/invites/<invite>?activity=true from them when the request is sent.
 */
package com.briroto.android.lib;

/**
 * Deletes one pending invite of a card; no body is sent.
 */
class CardInviteDeleteRequest extends ServerRequest
{
    public CardInviteDeleteRequest(ServerRequest.RequestCallback cb, GCardPrivate card, GCardInvitePrivate invite)
    {
        _callback = cb;
        // Ids set on the card or invite after this point are not seen by this request.
        _cardId = card.getId();
        _inviteId = invite.getId();
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("cards/");
        url.append(_cardId);
        url.append("/invites/");
        url.append(_inviteId);
        url.append("?activity=true");
        return true;
    }

    @Override
    public int methodType()
    {
        return 4;
    }

    private String _cardId;
    private String _inviteId;
}
