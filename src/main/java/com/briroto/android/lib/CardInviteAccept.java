package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Sends a card invite to the card's invites endpoint (the name is older than the call: it posts
 * the invite). An invite that already has an id came from the server or was sent before, and is
 * skipped. Listener 25 on the card invite reports created (0x1), sent (0x2) or failed (0x4).
 */
class CardInviteAccept extends CardAction
{
    public CardInviteAccept(GBrirotoPrivate briroto, GCardPrivate card, GCardInvitePrivate invite)
    {
        _briroto = briroto;
        this.card = card;
        _invite = invite;
    }

    public void start()
    {
        // A skipped invite fires no listener 25 event.
        if (!Helpers.isEmpty(_invite.getId()))
        {
            return;
        }

        // A create-only invite is created by the server and delivered by the app itself.
        GInvite invite = _invite.getInvite();
        _fromServer = !invite.isCreateOnly();
        // The same flag later picks the state and events when the server answers.
        _briroto.getServerPost().invokeEndpoint(new CardInvitePostRequest(new InviteSendCallback(Helpers.wrapThis(this)), card, _invite, _fromServer), true, true);
    }

    private void onInviteSent(GPrimitive response)
    {
        // The reply is read into the invite before the state and event, so listeners see the
        // server's fields.
        CardParser.readInvite(_invite, response);
        // Sent (4) when the server delivers it, created (7) when the app does, as ticket invites
        ((GInvitePrivate)_invite.getInvite()).setState(_fromServer ? 4 : 7);
        // Server delivery reports created and sent (0x3); app delivery only created (0x1).
        _invite.eventsOccurred(_briroto, 25, _fromServer ? (0x1 | 0x2) : 0x1, _invite);
    }

    private void onInviteFailed()
    {
        _invite.eventsOccurred(_briroto, 25, 0x4, _invite);
    }

    private static class InviteSendCallback extends CardCallback<CardInviteAccept>
    {
        public InviteSendCallback(CardInviteAccept owner)
        {
            setOwner(owner);
        }

        @Override
        public void onSuccess(ServerRequest request, GPrimitive response)
        {
            owner.onInviteSent(response);
        }

        @Override
        public void onError(ServerRequest request, String errorType)
        {
            // Failure is reported first; invalid_access also cancels the card.
            owner.onInviteFailed();
            if (errorType.equals("invalid_access"))
            {
                owner.cancelCard();
            }
        }
    }

    private GCardInvitePrivate _invite;
    private boolean _fromServer;
}
