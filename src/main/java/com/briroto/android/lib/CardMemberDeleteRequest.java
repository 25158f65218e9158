/*
 * Sends a method-4 request to cards/<cardId>/members/<memberId>?activity=true. Unlike the other
 * card requests, it keeps the card and member objects and reads their ids inside url(), so the
 * path uses the ids current when it is built.
 */
package com.briroto.android.lib;

class CardMemberDeleteRequest extends ServerRequest {
    public CardMemberDeleteRequest(ServerRequest.RequestCallback cb, GCardPrivate card, GCardMemberPrivate member) {
        _callback = cb;
        _card = card;
        _member = member;
    }

    @Override
    public boolean url(StringBuilder url) {
        url.append("cards/");
        url.append(_card.getId());
        url.append("/members/");
        url.append(_member.getId());
        url.append("?activity=true");
        return true;
    }

    @Override
    public int methodType() {
        return 4;
    }

    private GCardPrivate        _card;
    private GCardMemberPrivate  _member;
}
