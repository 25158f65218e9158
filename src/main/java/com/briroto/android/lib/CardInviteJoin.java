package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 *  Card invite join task. Joins a card using an invite.
 *
 */
class CardInviteJoin extends CardAction {
    ///////////////////////////////////////////////////////////////////////////
    // Public Constructors
    ///////////////////////////////////////////////////////////////////////////

    /**
    *  Join a card using the specified invite.
    *
    *  @param briroto  Briroto parented to this object.
    *  @param card     Parent card for invite.
    *  @param invite   Invite corresponding to card join.
    */
    public CardInviteJoin(GBrirotoPrivate briroto,
                          GCardPrivate card,
                          GCardInvitePrivate invite)
    {
        _briroto = briroto;
        this.card = card;
        _invite = invite;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Internal Tasks
    ///////////////////////////////////////////////////////////////////////////

    public void start()
    {
        // Joins using the invite's code together with the card id.
        _briroto.getServerPost().invokeEndpoint(new AcceptInviteRequest(new CardInviteJoinCallback(Helpers.wrapThis(this)), _invite.getInvite().getCode(), card.getId()), true, true);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Helpers
    ///////////////////////////////////////////////////////////////////////////

    private void addMemberFromPrimitive(GPrimitive primitive)
    {
        // Parse member from primitive.
        GCardMemberPrivate member = LibFactory.createCardMember();
        CardParser.readMember(member, primitive);
        card.addMember(member);
    }

    private void onInviteFailed()
    {
        // Something is bad with invite!
        card.eventsOccurred(_briroto, 22, 2048, _invite);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Internal Callbacks
    ///////////////////////////////////////////////////////////////////////////

    private static class CardInviteJoinCallback extends CardCallback<CardInviteJoin>
    {
        public CardInviteJoinCallback(CardInviteJoin task) {
            setOwner(task);
        }

        @Override
        public void onSuccess(ServerRequest req, GPrimitive prim)
        {
            // Check if a card member was accepted.
            String type = prim.getString(Helpers.staticString("type"));
            // Only a reply of type card_member counts as success; any other reply reports the
            // invite as failed.
            if (type.equals("card_member")) {
                owner.addMemberFromPrimitive(prim);
            } else {
                // Type 22, subtype 2048 reports a failed join, with the invite as context.
                owner.onInviteFailed();
            }
        }

        @Override
        public void onError(ServerRequest req, String type)
        {
            owner.onInviteFailed();
        }
    }

    private GCardInvitePrivate _invite;
}
