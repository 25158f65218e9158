package com.briroto.android.lib;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardEvent;
import com.briroto.android.api.GCardInvite;
import com.briroto.android.api.GCardMember;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Turns server JSON for cards, members, invites, tickets, events and card types into the lib's
 * private objects, updating cached objects in place where an id matches.
 */
class CardParser
{
    /**
     * Reconciles the manager's cards with the server list p: matching cards are updated, unknown
     * ids are added, and cached cards missing from p are removed unless exempt below.
     */
    public static void syncCards(GCardManagerPrivate pc, GPrimitive p)
    {
        // Cards still in this list after the loop are no longer on the server
        GVector<GCard> remove = (GVector<GCard>)pc.getCards().clone();

        // Loop through new list of cards
        int count = p.size();
        for (int i = 0; i < count; ++i)
        {
            // Extract card id
            GPrimitive v = p.get(i);
            String id = v.getString(Helpers.staticString("id"));

            // See if this card already exists in our cache
            GCardPrivate c = (GCardPrivate)pc.findCardByCardId(id);
            if (c == null)
            {
                // Create new card and update the fields
                c = LibFactory.createCard();
                // New cards enter with state 16, the same state CardInviteStart sets once a card
                // is fully set up.
                c.setState(16);
                readCardFull(c, v);

                // Finally add to the manager
                pc.addCard(c);
            }
            else
            {
                // Found card - update fields and remove from remove list
                readCardFull(c, v);
                // Whatever remains in the clone after the loop was not in the server list; the
                // manager's own list is not touched here.
                remove.removeElement(c);
            }
        }

        int removeCount = remove.length();
        // A cached card with an empty id or in state 8 survives removal, since CardInviteStart
        // puts a card into state 8 while its accept request is outstanding.
        for (int i = 0; i < removeCount; ++i)
        {
            GCardPrivate c = (GCardPrivate)remove.elementAt(i);

            // Don't remove cards that have no id yet or are still pending
            if (!Helpers.isEmpty(c.getId()) && 8 != c.getState())
            {
                pc.removeCard(c);
            }
        }
    }

    public static void readCard(GCardPrivate c, GPrimitive p)
    {
        c.setId(p.getString(Helpers.staticString("id")));
        c.setTypeId(p.getString(Helpers.staticString("type_id")));
        c.setCreatedTime(p.getLong(Helpers.staticString("created_time")));
        c.setLastModifiedTime(p.getLong(Helpers.staticString("last_modified")));
        c.setName(p.getString(Helpers.staticString("name")));
    }

    /**
     * Members and invites are synced only when their keys are present, so a payload without them
     * leaves the existing members and invites untouched.
     */
    public static void readCardFull(GCardPrivate c, GPrimitive p)
    {
        readCard(c, p);

        GPrimitive v = p.get(Helpers.staticString("members"));
        if (v != null)
        {
            syncMembers(c, v);
        }

        v = p.get(Helpers.staticString("invites"));
        if (v != null)
        {
            syncInvites(c, v);
        }
    }

    /**
     * Matches members first by member id, then by user id, so a member the server re-issued with a
     * new id under the same user is updated instead of duplicated.
     */
    public static void syncMembers(GCardPrivate c, GPrimitive p)
    {
        // Members still in this list after the loop are no longer on the server
        GVector<GCardMember> remove = (GVector<GCardMember>)c.getMembers().clone();

        // Loop through new list of members
        int count = p.size();
        for (int i = 0; i < count; ++i)
        {
            // Extract member id
            GPrimitive v = p.get(i);
            String id = v.getString(Helpers.staticString("id"));

            GCardMemberPrivate member = (GCardMemberPrivate)c.findMemberByMemberId(id);
            if (member == null)
            {
                // Fall back to lookup by user id
                member = (GCardMemberPrivate)c.findMemberByUserId(v.getString(Helpers.staticString("user_id")));
            }
            if (member == null)
            {
                // Create new member and update fields
                member = LibFactory.createCardMember();
                readMember(member, v);
                c.addMember(member);
            }
            else
            {
                // Found member - update fields and remove from remove list
                readMember(member, v);
                remove.removeElement(member);
            }
        }

        // Unlike cards and invites, every unmatched member is removed, including ones with no id.
        int removeCount = remove.length();
        for (int i = 0; i < removeCount; ++i)
        {
            c.removeMember((GCardMemberPrivate)remove.elementAt(i));
        }
    }

    public static void syncInvites(GCardPrivate c, GPrimitive p)
    {
        // Invites still in this list after the loop are no longer on the server
        GVector<GCardInvite> remove = (GVector<GCardInvite>)c.getInvites().clone();

        // Loop through new list of invites
        int count = p.size();
        for (int i = 0; i < count; ++i)
        {
            // Extract invite id
            GPrimitive v = p.get(i);
            String id = v.getString(Helpers.staticString("id"));

            // See if this invite already exists in our cards invite cache
            GCardInvitePrivate invite = (GCardInvitePrivate)c.findInviteByInviteId(id);
            if (invite == null)
            {
                // Create new invite and update fields
                invite = LibFactory.createCardInvite();
                readInvite(invite, v);

                // Finally add to the card
                c.addInvite(invite);
            }
            else
            {
                // Found invite - update fields and remove from remove list
                readInvite(invite, v);
                remove.removeElement(invite);
            }
        }

        int removeCount = remove.length();
        for (int i = 0; i < removeCount; ++i)
        {
            GCardInvitePrivate invite = (GCardInvitePrivate)remove.elementAt(i);

            // Invites with an empty id are kept, as they are not yet known to the server and so
            // cannot appear in its list.
            if (!Helpers.isEmpty(invite.getId()))
            {
                c.removeInvite(invite);
            }
        }
    }

    public static void readMember(GCardMemberPrivate m, GPrimitive p)
    {
        m.setId(p.getString(Helpers.staticString("id")));
        m.setUserId(p.getString(Helpers.staticString("user_id")));
        m.setCardId(p.getString(Helpers.staticString("card_id")));
        m.setCreatedTime(p.getLong(Helpers.staticString("created_time")));
        m.setLastModifiedTime(p.getLong(Helpers.staticString("last_modified")));

        GPrimitive v = p.get(Helpers.staticString("state"));
        if (v != null)
        {
            readMemberState((GCardMemberStatePrivate)m.getState(), v);
        }

        // A missing "ticket" key clears the ticket, unless it is one being shared that the server
        // has not yet confirmed (no created time), while a present one is replaced only when its
        // cleaned invite code differs, so an unchanged ticket keeps its existing object.
        v = p.get(Helpers.staticString("ticket"));
        if (v != null)
        {
            GCardTicketPrivate t = (GCardTicketPrivate)m.getTicket();
            if (hasTicketChanged(t, v))
            {
                // Type 1 marks a ticket and type 2 marks a request, matching the
                // getTicket/getRequest slots they are stored in.
                t = LibFactory.createCardTicket(1);
                t.setCardId(m.getCardId());
                readTicket(t, v);
                m.setTicket(t);
            }
        }
        else if ((null != m.getTicket()) && (0 != m.getTicket().getCreatedTime()))
        {
            m.setTicket(null);
        }

        v = p.get(Helpers.staticString("request"));
        if (v != null)
        {
            GCardTicketPrivate t = (GCardTicketPrivate)m.getRequest();
            if (hasTicketChanged(t, v))
            {
                t = LibFactory.createCardTicket(2);
                t.setCardId(m.getCardId());
                readTicket(t, v);
                m.setRequest(t);
            }
        }
        else
        {
            m.setRequest(null);
        }


        // If we receive new invite ID, update existing invite id
        m.setInviteId(p.getString(Helpers.staticString("invite_id")));

        // If we receive a new inviter, read him
        v = p.get(Helpers.staticString("inviter"));
        if (v != null && m.getInviter() == null)
        {
            GCardMemberDescriptorPrivate inviter = LibFactory.createCardMemberDescriptor();
            readMemberDescriptor(inviter, v);
            m.setInviter(inviter);
        }
    }
    public static void readMemberState(GCardMemberStatePrivate s, GPrimitive p)
    {
        s.setLastAcknowledgeTime(p.getLong(Helpers.staticString("last_acknowledged_time")));
    }

    /**
     * Compares only the cleaned invite code; a null current ticket always counts as changed.
     */
    public static boolean hasTicketChanged(GCardTicketPrivate t, GPrimitive v)
    {
        return (t == null) ?
                true :
                !Helpers.safeEquals(TicketCode.cleanupInviteCode(v.getString(Helpers.staticString("invite_code"))), t.getInviteCode());
    }

    public static void readTicket(GCardTicketPrivate t, GPrimitive p)
    {
        t.setInviteCode(TicketCode.cleanupInviteCode(p.getString(Helpers.staticString("invite_code"))));
        t.setTicketId(p.getString(Helpers.staticString("ticket_id")));
        t.setReference(p.getString(Helpers.staticString("reference")));
        t.setCreatedTime(p.getLong(Helpers.staticString("created_time")));

        GPrimitive v = p.get(Helpers.staticString("invitees"));
        if (v != null)
        {
            String type = v.getString(Helpers.staticString("type"));
            if (!Helpers.isEmpty(type))
            {
                // Only type "list" adds descriptors, and each gets this ticket's card id, so
                // setCardId must run before readTicket; other types add nothing.
                final boolean isList = type.equals("list");
                if (isList)
                {
                    v = v.get(Helpers.staticString("list"));
                    int count = v.size();
                    for (int i=0; i<count; i++)
                    {
                        GCardMemberDescriptorPrivate descriptor = LibFactory.createCardMemberDescriptor();
                        descriptor.setId(v.get(i).getString(Helpers.staticString("member_id")));
                        descriptor.setCardId(t.getCardId());
                        t.addCardMember(descriptor);
                    }
                }
            }
        }
    }

    public static void readTicketTime(GCardTicketPrivate t, GPrimitive p)
    {
        // Read timing out of ticket
        t.setCreatedTime(p.getLong(Helpers.staticString("created_time")));
    }

    public static void readMemberDescriptor(GCardMemberDescriptorPrivate d, GPrimitive p)
    {
        d.setId(p.getString(Helpers.staticString("id")));
        d.setUserId(p.getString(Helpers.staticString("user_id")));
        d.setCardId(p.getString(Helpers.staticString("card_id")));
    }

    public static void readInvite(GCardInvitePrivate ci, GPrimitive input)
    {
        // get the base invite if it exists
        GInvitePrivate invite = (GInvitePrivate)ci.getInvite();

        // otherwise create
        if (invite == null)
        {
            // Created only on the first read, so later syncs update the same GInvite object in
            // place.
            invite = (GInvitePrivate)BrirotoFactory.createInvite(6, null, null);
            ci.setInvite(invite);
        }

        // read fields directly
        ci.setId(input.getString(Helpers.staticString("id")));
        ci.setCardId(input.getString(Helpers.staticString("card_id")));
        ci.setCreatedTime(input.getLong(Helpers.staticString("created_time")));
        ci.setLastModifiedTime(input.getLong(Helpers.staticString("last_modified")));

        // read invite fields
        GPrimitive v = input.get(Helpers.staticString("invite"));
        // Invite fields are overwritten only when an "invite" object is present.
        if (v != null)
        {
            invite.setType(InviteRules.parseInviteType(v.getString(Helpers.staticString("type"))));
            invite.setName(v.getString(Helpers.staticString("name")));
            invite.setAddress(v.getString(Helpers.staticString("address")));
            invite.setUrl(v.getString(Helpers.staticString("url")));
            invite.setText(v.getString(Helpers.staticString("text")));
            invite.setCode(v.getString(Helpers.staticString("code")));
        }

        v = input.get(Helpers.staticString("inviter"));
        // Inviter and invitee are set once and never overwritten by later payloads.
        if (v != null && ci.getInviter() == null)
        {
            // read inviter only if not already known
            GCardMemberDescriptorPrivate inviter = LibFactory.createCardMemberDescriptor();
            readMemberDescriptor(inviter, v);
            ci.setInviter(inviter);
        }

        v = input.get(Helpers.staticString("invitee"));
        if (v != null && ci.getInvitee() == null)
        {
            // read invitee only if not already known
            GCardMemberDescriptorPrivate invitee = LibFactory.createCardMemberDescriptor();
            readMemberDescriptor(invitee, v);
            ci.setInvitee(invitee);
        }
    }

    /**
     * Appends to l without clearing it; an empty input adds nothing.
     */
    public static void readEvents(GVector<GCardEvent> l, GPrimitive input)
    {
        int count = input.size();
        for (int i=0; i<count; i++)
        {
            GPrimitive p = input.get(i);
            GCardEventPrivate e = LibFactory.createCardEvent();
            e.setId(p.getString(Helpers.staticString("id")));
            e.setCardId(p.getString(Helpers.staticString("card_id")));
            e.setCardMemberId(p.getString(Helpers.staticString("member_id")));
            e.setUserId(p.getString(Helpers.staticString("user_id")));
            e.setKind(p.getString(Helpers.staticString("kind")));
            e.setType(p.getString(Helpers.staticString("type")));
            e.setData(p.get(Helpers.staticString("data")));
            e.setLastModifiedTime(p.getLong(Helpers.staticString("last_modified")));
            e.setCreatedTime(p.getLong(Helpers.staticString("created_time")));
            l.addElement(e);
        }
    }

    /**
     * Returns null unless both a non-empty member_id and a non-empty cleaned invite code are
     * present.
     */
    public static GCardTicketPrivate parseRequestTicket(GPrimitive input)
    {
        // only the member ID and the cleaned-up invite code of the request are kept
        GCardTicketPrivate result = null;
        if (input != null)
        {
            String memberId = input.getString(Helpers.staticString("member_id"));
            if (!Helpers.isEmpty(memberId))
            {
                GPrimitive request = input.get(Helpers.staticString("request"));
                if (request != null)
                {
                    String inviteCode = TicketCode.cleanupInviteCode(request.getString(Helpers.staticString("invite_code")));
                    if (!Helpers.isEmpty(inviteCode))
                    {
                        result = LibFactory.createCardTicket(2);
                        result.setCardMemberId(memberId);
                        result.setInviteCode(inviteCode);
                    }
                }
            }
        }
        return result;
    }


    public static void readCardType(GCardTypePrivate type, GPrimitive p)
    {
        type.setId(p.getString(Helpers.staticString("id")));
        type.setName(p.getString(Helpers.staticString("name")));
        type.setCategory(p.getString(Helpers.staticString("category")));
        type.setDescription(p.getString(Helpers.staticString("description")));

        // Notifications are cleared and refilled only when "items" exists, so a payload without it
        // keeps the previous list.
        GPrimitive notifyWrapper = p.get(Helpers.staticString("notifications"));
        if (notifyWrapper != null)
        {
            GPrimitive notify = notifyWrapper.get(Helpers.staticString("items"));
            if (notify != null)
            {
                type.clearNotifications();
                int size = notify.size();
                for (int i=0; i<size; i++)
                {
                    type.addNotification(notify.get(i));
                }
            }
        }
    }
}
