/*
 * Serializes a card ticket into an output object in the layout CardParser.readTicket reads. Invite
 * code, ticket id and reference are written only when non-empty, while an invitees object is
 * always added.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardMemberDescriptor;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class TicketWriter
{
    public static void writeTicket(GCardTicketPrivate t, GPrimitive output)
    {
        String inviteCode = t.getInviteCode();
        if (!Helpers.isEmpty(inviteCode))
        {
            output.put(Helpers.staticString("invite_code"), inviteCode);
        }
        // The ticket id comes from the linked GTicket rather than a stored id, so no ticket_id is
        // written when no ticket is attached.
        GTicket ticket = t.getTicket();
        if (ticket != null)
        {
            String ticketId = ticket.getId();
            if (!Helpers.isEmpty(ticketId))
            {
                output.put(Helpers.staticString("ticket_id"), ticketId);
            }
        }
        String reference = t.getReference();
        if (!Helpers.isEmpty(reference))
        {
            output.put(Helpers.staticString("reference"), reference);
        }
        // Members a and b give type "list" with list [{member_id: a}, {member_id: b}]; a null or
        // empty member list gives type "all" and no list key.
        GPrimitive invitees = new Primitive(2);
        GArray<GCardMemberDescriptor> cardMembers = t.getCardMembers();
        if (cardMembers != null && cardMembers.length() > 0)
        {
            // only instantiate the array if we have any card members in the list
            GPrimitive list = CoreFactory.createPrimitive(1);
            for (int i=0, length=cardMembers.length(); i<length; i++)
            {
                GCardMemberDescriptor cardMember = cardMembers.at(i);
                GPrimitive desc = CoreFactory.createPrimitive(2);
                // Each entry carries only the member id; readTicket takes the card id from the
                // ticket itself.
                desc.put(Helpers.staticString("member_id"), cardMember.getId());
                list.put(desc);
            }
            invitees.put(Helpers.staticString("type"), Helpers.staticString("list"));
            invitees.put(Helpers.staticString("list"), list);
        }
        else
        {
            invitees.put(Helpers.staticString("type"), Helpers.staticString("all"));
        }
        output.put(Helpers.staticString("invitees"), invitees);
    }
}
