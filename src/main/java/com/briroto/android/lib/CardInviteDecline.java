package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Deletes a pending card invite on the server. The invite is marked declined (state 5) while the
 * call is out, so it is not deleted twice, and leaves the card once the server agrees.
 */
class CardInviteDecline extends CardAction
{
    public CardInviteDecline(GBrirotoPrivate briroto, GCardPrivate card, GCardInvitePrivate invite)
    {
        _briroto = briroto;
        this.card = card;
        _invite = invite;
    }

    public void start()
    {
        GInvitePrivate invite = (GInvitePrivate)_invite.getInvite();
        // Kept so a failed delete can put the invite back as it was.
        _previousState = invite.getState();
        invite.setState(5);
        _briroto.getServerPost().invokeEndpoint(new CardInviteDeleteRequest(new DeclineCallback(Helpers.wrapThis(this)), card, _invite), true, true);
    }

    private void removeLocally()
    {
        card.removeInvite(_invite);
    }

    /**
     * The server still holds the invite, so it stays on the card as it was.
     */
    private void onDeclineFailed()
    {
        ((GInvitePrivate)_invite.getInvite()).setState(_previousState);
    }

    private static class DeclineCallback extends CardCallback<CardInviteDecline>
    {
        public DeclineCallback(CardInviteDecline owner)
        {
            setOwner(owner);
        }

        @Override
        public void onSuccess(ServerRequest request, GPrimitive response)
        {
            // The invite leaves the card only after the server has deleted it.
            owner.removeLocally();
        }

        @Override
        public void onError(ServerRequest request, String errorType)
        {
            if (errorType.equals("invalid_access"))
            {
                // With invalid_access the state is not restored; the card is cancelled instead.
                owner.cancelCard();
            }
            else
            {
                owner.onDeclineFailed();
            }
        }
    }

    private GCardInvitePrivate _invite;
    private int _previousState;
}
