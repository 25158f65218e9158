/*
 * Builds the request path for one card's details and always states whether members and invites are
 * wanted.
 */
package com.briroto.android.lib;

class CardDetailRequest extends ServerRequest {
    public CardDetailRequest(final RequestCallback callback, final String cardId, final boolean includeMembers, final boolean includeInvites)
    {
        _callback = callback;
        this.cardId = cardId;
        this.includeMembers = includeMembers;
        this.includeInvites = includeInvites;
    }

    @Override
    public boolean url(final StringBuilder builder)
    {
        builder.append("cards/");
        builder.append(cardId);

        // Both flags are always written, so url always returns true; for example, id c1 with
        // members only gives cards/c1?members=true&invites=false.
        builder.append("?members=");
        builder.append(includeMembers ? "true" : "false");
        builder.append("&invites=");
        builder.append(includeInvites ? "true" : "false");
        return true;
    }

    @Override
    public int methodType() {
        return 1;
    }

    private String cardId;
    private boolean includeMembers;
    private boolean includeInvites;
}
