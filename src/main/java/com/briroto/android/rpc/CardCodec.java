/*
 * Converts cards, with their members, invites and tickets, between API objects and GPrimitive
 * key-value trees in both directions. The put methods write an object's fields into a primitive
 * the caller supplies, nesting child primitives for members, tickets, requests, invites and
 * inviters. The get methods read the same keys back and build private objects through LibFactory
 * and BrirotoFactory. putCards and getCards loop over arrays and hand each element to putCard and
 * getCard. putCardDetails writes member and invite lists only when asked, while getCard reads them
 * whenever the keys are present. Place data goes through TicketCodec.putPlace and
 * TicketCodec.parsePlace, so cards and tickets share one destination layout.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardInvite;
import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardMemberDescriptor;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.BrirotoTools;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GCardInvitePrivate;
import com.briroto.android.lib.GCardMemberPrivate;
import com.briroto.android.lib.GCardPrivate;
import com.briroto.android.lib.GCardTicketPrivate;
import com.briroto.android.lib.GInvitePrivate;
import com.briroto.android.lib.GPlacePrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.lib.Primitive;

/**
 * Holds only static methods and keeps no state, so its methods can be called in any order.
 */
class CardCodec
{
    /**
     * Appends one child primitive per card to prim through the unkeyed put, keeping array order;
     * an empty array appends nothing. Each element is cast to GCardPrivate, so an array holding
     * another GCard implementation throws ClassCastException.
     */
    public static void putCards(GArray<GCard> cards, GPrimitive prim
                            )
    {
        int count = cards.length();
        for (int i = 0; i < count; ++i)
        {
            // Grab card
            GCardPrivate card = (GCardPrivate)cards.at(i);

            // Put card
            GPrimitive cardPrim = CoreFactory.createPrimitive(2);
            putCard(card, cardPrim);
            prim.put(cardPrim);
        }
    }

    public static void putCard(GCardPrivate card,
                           GPrimitive prim
                               )
    {
        // Both flags are false, so the members and invites keys are left out, and getCard adds no
        // members or invites when it reads such an entry.
        putCardDetails(card, prim, false, false);
    }

    /**
     * The three identity fields are always written. Each flag adds its list only when the card has
     * entries, as an array of child primitives built by putMember or putInvite in card order.
     */
    public static void putCardDetails(GCardPrivate card, GPrimitive prim,
                                  boolean include_members,
                                  boolean include_invites
                                      )
    {
        prim.put(Helpers.staticString("id"), card.getId());
        prim.put(Helpers.staticString("type_id"), card.getTypeId());
        prim.put(Helpers.staticString("name"), card.getName());

        if (include_members)
        {
            GArray<GCardMember> members = card.getMembers();
            int count = members.length();
            // An empty member list writes no members key rather than an empty array; getCard
            // treats a missing key as no members, so the round trip still holds. Invites below
            // follow the same rule.
            if (count > 0)
            {
                GPrimitive list = new Primitive(1);
                for (int i = 0; i < count; ++i)
                {
                    GPrimitive item = new Primitive(2);
                    putMember(members.at(i), item
                            );
                    list.put(item);
                }
                prim.put(Helpers.staticString("members"), list);
            }
        }

        if (include_invites)
        {
            GArray<GCardInvite> invites = card.getInvites();
            int count = invites.length();
            if (count > 0)
            {
                GPrimitive list = new Primitive(1);
                for (int i = 0; i < count; ++i)
                {
                    GPrimitive item = new Primitive(2);
                    putInvite(invites.at(i), item
                            );
                    list.put(item);
                }
                prim.put(Helpers.staticString("invites"), list);
            }
        }
    }

    /**
     * Writes member_id and user_id, then a ticket object and a request object, each only when
     * non-null; getMember reads back exactly these keys. A ticket carries invite_code and
     * ticket_id, and a request carries the same two plus an invitees object.
     */
    public static void putMember(GCardMember member, GPrimitive prim
                                 )
    {
        prim.put(Helpers.staticString("member_id"), member.getId());
        prim.put(Helpers.staticString("user_id"), member.getUserId());

        GCardTicket ticket = member.getTicket();
        if (ticket != null)
        {
            GPrimitive ticket_prim = new Primitive(2);
            ticket_prim.put(Helpers.staticString("invite_code"), ticket.getInviteCode());
            ticket_prim.put(Helpers.staticString("ticket_id"), ticket.getTicketId());
            prim.put(Helpers.staticString("ticket"), ticket_prim);
        }

        GCardTicket request = member.getRequest();
        if (request != null)
        {
            GPrimitive request_prim = new Primitive(2);
            request_prim.put(Helpers.staticString("invite_code"), request.getInviteCode());
            request_prim.put(Helpers.staticString("ticket_id"), request.getTicketId());

            GPrimitive invitees_prim = new Primitive(2);
            GArray<GCardMemberDescriptor> invitees = request.getCardMembers();
            // Starting at 0 lets a null invitee array fall into the all branch below, the same as
            // an empty one.
            int count = 0;
            if(invitees != null)
            {
                count = invitees.length();
            }
            // Example: descriptors with ids a and b give invitees {type: list, members:
            // [{member_id: a}, {member_id: b}]}, while zero descriptors give {type: all} with no
            // members key.
            if (count > 0)
            {
                invitees_prim.put(Helpers.staticString("type"), Helpers.staticString("list"));
                GPrimitive list = new Primitive(1);
                for (int i = 0; i < count; ++i)
                {
                    GCardMemberDescriptor item = invitees.at(i);
                    GPrimitive item_prim = new Primitive(2);
                    // Only the id goes out for each invitee, so getMember restores the invitee
                    // with just that id.
                    item_prim.put(Helpers.staticString("member_id"), item.getId());
                    list.put(item_prim);
                }
                invitees_prim.put(Helpers.staticString("members"), list);
            }
            else
            {
                invitees_prim.put(Helpers.staticString("type"), Helpers.staticString("all"));
            }
            request_prim.put(Helpers.staticString("invitees"), invitees_prim);

            prim.put(Helpers.staticString("request"), request_prim);
        }


    }

    /**
     * Writes invite_id and created_time, then the wrapped invite's type, name and address when
     * there is one, and an inviter object with member_id and user_id when there is one; getInvite
     * reads the same keys back.
     */
    public static void putInvite(GCardInvite invite, GPrimitive prim
                                 )
    {
        prim.put(Helpers.staticString("invite_id"), invite.getId());
        prim.put(Helpers.staticString("created_time"), invite.getCreatedTime());

        GInvite i = invite.getInvite();
        if (i != null)
        {
            // The type goes out as a string and getInvite turns it back with
            // inviteTypeStringToEnum, so the two conversions must stay inverse for the type to
            // survive a round trip.
            prim.put(Helpers.staticString("type"),          BrirotoTools.inviteTypeEnumToString(i.getType()));
            prim.put(Helpers.staticString("name"),          i.getName());
            prim.put(Helpers.staticString("address"),       i.getAddress());
        }

        GCardMemberDescriptor inviter = invite.getInviter();
        if (inviter != null)
        {
            GPrimitive inviter_prim = new Primitive(2);
            inviter_prim.put(Helpers.staticString("member_id"), inviter.getId());
            inviter_prim.put(Helpers.staticString("user_id"), inviter.getUserId());
            prim.put(Helpers.staticString("inviter"), inviter_prim);
        }
    }

    /**
     * Writes a smaller body than TicketCodec.putTicketBody: only duration, message, destination
     * and reference, with no name, id, state, invites or times. getTicket reads these four keys
     * back.
     */
    public static void putTicket(GTicket ticket, GPrimitive prim
                                 )
    {
        prim.put(Helpers.staticString("duration"), ticket.getDuration());

        String message = ticket.getMessage();
        // The message is skipped when empty, not only when null.
        if (!Helpers.isEmpty(message))
        {
            prim.put(Helpers.staticString("message"), message);
        }

        GPlace destination = ticket.getDestination();
        if (destination != null)
        {
            GPrimitive dest = new Primitive(2);
            TicketCodec.putPlace(destination, dest
                    );
            prim.put(Helpers.staticString("destination"), dest);
        }

        String reference = ticket.getReference();
        // Unlike the message, the reference is skipped only when null, so an empty reference
        // string is still written.
        if(reference != null)
        {
            prim.put(Helpers.staticString("reference"), reference);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    public static void getCards(GVector<GCard> result, GPrimitive p
                            )
    {
        // A null p leaves result unchanged. Each entry becomes a new card appended in order;
        // getCard reports no errors, so every entry yields a card.
        if (p != null)
        {
            int count = p.size();
            for (int i = 0; i < count; ++i)
            {
                GPrimitive item_prim = p.get(i);

                GCardPrivate c = LibFactory.createCard();
                getCard(c, item_prim
                        );
                result.addElement(c);
            }
        }
    }

    /**
     * Reads the three identity fields, then any members and invites. Both lists are optional: a
     * missing key adds nothing, which matches what putCardDetails writes for an empty list or a
     * false flag.
     */
    public static void getCard(GCardPrivate card, GPrimitive p
                           )
    {
        card.setId(p.getString(Helpers.staticString("id")));
        card.setTypeId(p.getString(Helpers.staticString("type_id")));
        card.setName(p.getString(Helpers.staticString("name")));

        GPrimitive list = p.get(Helpers.staticString("members"));
        if (list != null)
        {
            int count = list.size();
            for (int i = 0; i < count; ++i)
            {
                GPrimitive item_prim = list.get(i);

                GCardMemberPrivate m = LibFactory.createCardMember();
                getMember(m, item_prim
                        );
                card.addMember(m);
            }
        }

        GPrimitive list2 = p.get(Helpers.staticString("invites"));
        if (list2 != null)
        {
            int count = list2.size();
            for (int i = 0; i < count; ++i)
            {
                GPrimitive item_prim = list2.get(i);

                GCardInvitePrivate m = LibFactory.createCardInvite();
                getInvite(m, item_prim
                        );
                card.addInvite(m);
            }
        }
    }

    /**
     * Reverses putMember. A ticket is built with createCardTicket(1) and a request with
     * createCardTicket(2); each is filled with invite_code and ticket_id and attached only when
     * its key is present.
     */
    public static void getMember(GCardMemberPrivate member, GPrimitive prim
                                 )
    {
        member.setId(prim.getString(Helpers.staticString("member_id")));
        member.setUserId(prim.getString(Helpers.staticString("user_id")));

        GPrimitive ticket_prim = prim.get(Helpers.staticString("ticket"));
        if (ticket_prim != null)
        {
            GCardTicketPrivate ticket = LibFactory.createCardTicket(1);
            ticket.setInviteCode(ticket_prim.getString(Helpers.staticString("invite_code")));
            ticket.setTicketId(ticket_prim.getString(Helpers.staticString("ticket_id")));
            member.setTicket(ticket);
        }

        GPrimitive request_prim = prim.get(Helpers.staticString("request"));
        if (request_prim != null)
        {
            GCardTicketPrivate request = LibFactory.createCardTicket(2);
            request.setInviteCode(request_prim.getString(Helpers.staticString("invite_code")));
            request.setTicketId(request_prim.getString(Helpers.staticString("ticket_id")));

            GPrimitive invitees_prim = request_prim.get(Helpers.staticString("invitees"));
            // Only the list type restores invitee members. all, or any other value, leaves the
            // request with none, which matches what putMember writes for a null or empty invitee
            // array.
            if(Helpers.safeEquals(invitees_prim.getString(Helpers.staticString("type")), Helpers.staticString("list")))
            {
                GPrimitive list = invitees_prim.get(Helpers.staticString("members"));
                int count = list.size();
                for (int i = 0; i < count; ++i)
                {
                    GPrimitive item_prim = list.get(i);
                    GCardMemberPrivate m = LibFactory.createCardMember();
                    m.setId(item_prim.getString(Helpers.staticString("member_id")));
                    request.addCardMember(m);
                }
            }
            member.setRequest(request);
        }
    }

    /**
     * Reverses putInvite. An inner invite is always created and attached, even when the source had
     * none, with type, name and address read from the top-level keys. The inviter is set only when
     * its key is present.
     */
    public static void getInvite(GCardInvitePrivate invite, GPrimitive prim
                                 )
    {
        invite.setId(prim.getString(Helpers.staticString("invite_id")));
        invite.setCreatedTime(prim.getLong(Helpers.staticString("created_time")));

        // The initial type is replaced right after creation
        GInvitePrivate internal_invite = (GInvitePrivate)BrirotoFactory.createInvite(6, null, null);
        internal_invite.setType(BrirotoTools.inviteTypeStringToEnum(prim.getString(Helpers.staticString("type"))));
        internal_invite.setName(prim.getString(Helpers.staticString("name")));
        internal_invite.setAddress(prim.getString(Helpers.staticString("address")));

        invite.setInvite(internal_invite
                );

        GPrimitive inviter_prim = prim.get(Helpers.staticString("inviter"));
        if (inviter_prim != null)
        {
            GCardMemberPrivate internal_inviter = LibFactory.createCardMember();
            internal_inviter.setId(inviter_prim.getString(Helpers.staticString("member_id")));
            internal_inviter.setUserId(inviter_prim.getString(Helpers.staticString("user_id")));
            invite.setInviter(internal_inviter);
        }
    }

    /**
     * Reads the keys putTicket writes. Message and reference are read whether or not their keys
     * are present, and the destination is kept only when parsePlace succeeds.
     */
    public static void getTicket(GTicketPrivate ticket, GPrimitive prim
                                 )
    {
        // The long is cast to int, which keeps only its low 32 bits, so a duration above
        // Integer.MAX_VALUE does not come through intact.
        ticket.setDuration((int)prim.getLong(Helpers.staticString("duration")));
        ticket.setMessage(prim.getString(Helpers.staticString("message")));
        ticket.setReference(prim.getString(Helpers.staticString("reference")));

        GPrimitive dest = prim.get(Helpers.staticString("destination"));
        if (dest != null)
        {
            // The place starts at 0.0, 0.0 with no name, and parsePlace overwrites the location
            // and name on success.
            GPlacePrivate destination = (GPlacePrivate)BrirotoFactory.createPlace(0.0, 0.0, null);
            // The destination is set only when parsePlace reports no error, i.e. lat and lon are
            // present; otherwise the ticket keeps no destination.
            if (TicketCodec.parsePlace(destination, dest
                                        ) == null)
            {
                ticket.setDestination(destination);
            }
        }
    }

}
