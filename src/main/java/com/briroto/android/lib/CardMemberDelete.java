package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Card member delete task.
 */
class CardMemberDelete extends CardAction {
    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Construct delete task.
     *
     * @param  briroto  Briroto parented to this object.
     * @param  card     Card to remove from.
     * @param  member   Card member to remove.
     */
    public CardMemberDelete(GBrirotoPrivate briroto,
                            GCardPrivate card,
                            GCardMemberPrivate member)
    {
        _briroto = briroto;
        this.card = card;
        _member = member;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Internal Tasks
    ///////////////////////////////////////////////////////////////////////////

    public void start() {
        // A self delete moves the card to state 32 at once; onDeleteFailed() restores state 16.
        if (_member.isSelf()) {
            card.setState(32);
        }
        // The member is flagged before the request goes out, so it shows as pending until the
        // reply arrives.
        _member.setDeleting(true);
        _briroto.getServerPost().invokeEndpoint(new CardMemberDeleteRequest(new DeleteCallback(Helpers.wrapThis(this)), card, _member), true, true);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Helpers
    ///////////////////////////////////////////////////////////////////////////

    private void removeLocally()
    {
        // Check if deleting self or another member.
        if (_member.isSelf()) {
            cancelCard();
        } else {
            card.removeMember(_member);
        }
    }

    private void onDeleteFailed()
    {
        // Reset the state of the card member for delete, set back to non-deleting,
        // and fire an error event to indicate the member wasn't deleted properly.
        if (_member.isSelf()) {
            // Restores the card state that start() changed for a self delete.
            card.setState(16);
        }
        _member.setDeleting(false);
        // Type 22, subtype 1024 reports a failed member delete, with the member as context.
        card.eventsOccurred(_briroto, 22, 1024, _member);

        // Refetch the card members.
        new CardFetchTask(_briroto, card, true, false).start();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Internal Callbacks
    ///////////////////////////////////////////////////////////////////////////

    private static class DeleteCallback extends CardCallback<CardMemberDelete>
    {
        public DeleteCallback(CardMemberDelete task)
        {
            setOwner(task);
        }

        @Override
        public void onSuccess(ServerRequest req, GPrimitive prim)
        {
            owner.removeLocally();
        }

        @Override
        public void onError(ServerRequest req, String type)
        {
            // Lost access ends the card; a member the server no longer knows counts as already
            // deleted.
            if (type.equals("invalid_access")) {
                owner.cancelCard();
            } else if (type.equals("invalid_member")) {
                owner.removeLocally();
            } else {
                // Any other error leaves the member in place and refetches the card members.
                owner.onDeleteFailed();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////

    private GCardMemberPrivate _member;
}
