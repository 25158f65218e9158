/*
 * Serializes tickets, their invites and destination places into GPrimitive trees and parses them
 * back, reporting problems as RpcErrors strings rather than exceptions. Writing runs from
 * putTicketsFiltered through putTicketInfo to putTicketBody, which nests invite objects from
 * putInviteDetails and a destination from putPlace. Reading runs from getTickets through
 * parseReceivedTicket to parseTicket, which uses parsePlace and parseInvite. validateTicket puts a
 * duration range check in front of parseTicket. The parse methods return null on success and fill
 * the supplied ticket as they go, so the ticket may be partly filled when an error comes back.
 */
package com.briroto.android.rpc;

import static com.briroto.android.hal.Helpers.staticString;

import com.briroto.android.api.GBriroto;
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
import com.briroto.android.lib.GInvitePrivate;
import com.briroto.android.lib.GPlacePrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.lib.Primitive;
import com.briroto.android.lib.TicketCode;

class TicketCodec
{
    public static void putTickets(GArray<GTicket> tickets, GPrimitive prim
                              )
    {
        // With put_active true every ticket is written regardless of isActive. With put_details
        // false, invite codes, view counts and the ticket's time fields are left out.
        putTicketsFiltered(tickets, prim, true, false);
    }

    public static void putTicketsFiltered(GArray<GTicket> tickets, GPrimitive prim,
                            boolean put_active,
                            boolean put_details
                                )
    {
        int count = tickets.length();
        for (int i = 0; i < count; ++i)
        {
            GTicket t = tickets.at(i);
            // With put_active false only tickets whose isActive() is true are written. Example:
            // [active, inactive] gives one entry, while put_active true gives two.
            if (put_active || t.isActive())
            {
                GPrimitive ticket_prim = CoreFactory.createPrimitive(2);
                putTicketInfo(t, ticket_prim,
                              put_details
                                  );
                prim.put(ticket_prim);
            }
        }
    }

    public static void putTicket(GTicket ticket, GPrimitive prim
                                 )
    {
        // Writes no details, and putTicketInfo passes an extend_for of 0, so that key is left out
        // too.
        putTicketInfo(ticket, prim, false
                            );
    }

    public static void putTicketInfo(GTicket ticket, GPrimitive prim,
                              boolean put_details
                                  )
    {
        // extend_for is always 0 on this path, so the body never carries that key from here.
        putTicketBody(ticket, prim, put_details, 0
                          );
    }

    /**
     * Writes duration and state unconditionally and each other key only under its own condition
     * below; parseTicket reads this layout back. The ticket must be a GTicketPrivate, since name
     * and source are read through that cast.
     */
    public static void putTicketBody(GTicket ticket, GPrimitive prim,
                              boolean put_details,
                              long extend_for
                                  )
    {
        prim.put(staticString("duration"), ticket.getDuration());

        String name = ((GTicketPrivate)ticket).getName();
        if (!Helpers.isEmpty(name))
        {
            prim.put(staticString("name"), name);
        }

        String message = ticket.getMessage();
        if (!Helpers.isEmpty(message))
        {
            prim.put(staticString("message"), message);
        }

        GPlace destination = ticket.getDestination();
        if (destination != null)
        {
            GPrimitive dest = new Primitive(2);
            putPlace(destination, dest
                    );
            prim.put(staticString("destination"), dest);
        }

        String id = ticket.getId();
        if (!Helpers.isEmpty(id))
        {
            // The id is skipped here when empty, but the details block below puts it again for an
            // active ticket without that check.
            prim.put(staticString("id"), id);
        }

        if (extend_for != 0)
        {
            prim.put(staticString("extend_for"), extend_for);
        }

        GArray<GInvite> invites = ticket.getInvites();
        int count = invites.length();
        // With no invites the key is left out entirely. parseReceivedTicket puts an empty list
        // back before parsing because parseTicket rejects a missing invites key.
        if (count > 0)
        {
            GPrimitive list = new Primitive(1);
            for (int i = 0; i < count; ++i)
            {
                GInvite invite = invites.at(i);
                GPrimitive invite_prim = new Primitive(2);
                putInviteDetails(invite, invite_prim,
                                 put_details
                                     );
                list.put(invite_prim);
            }
            prim.put(staticString("invites"), list);
        }

        // The detail fields need both the flag and an active ticket. parseTicket reads end_time
        // into setExpireTime and eta into setEtaTs.
        if (put_details && ticket.isActive())
        {
            prim.put(staticString("id"), ticket.getId());
            prim.put(staticString("start_time"), ticket.getStartTime());
            prim.put(staticString("end_time"), ticket.getExpireTime());
            prim.put(staticString("eta"), ticket.getEta());
        }

        prim.put(staticString("state"), BrirotoTools.ticketStateEnumToString(ticket.getState()));

        String source = ((GTicketPrivate)ticket).getSource();
        if(source != null)
        {
            prim.put(staticString("source"), source);
        }

        String code = ticket.getCode();
        if(code != null)
        {
            prim.put(staticString("code"), code);
        }
    }

    public static void putInvite(GInvite invite, GPrimitive prim
                                 )
    {
        putInviteDetails(invite, prim, false
                               );
    }

    /**
     * The type is always written, and subtype, name and address only when non-empty. The code and
     * view fields go out only with put_details, and parseInvite sets each of them only when its
     * key exists, so a plain invite keeps its own values for them.
     */
    public static void putInviteDetails(GInvite invite, GPrimitive prim,
                                 boolean put_details
                                     )
    {
        prim.put(staticString("type"), BrirotoTools.inviteTypeEnumToString(invite.getType()));

        String subtype = invite.getSubtype();
        if (!Helpers.isEmpty(subtype))
        {
            prim.put(staticString("subtype"), subtype);
        }

        String name = invite.getName();
        if (!Helpers.isEmpty(name))
        {
            prim.put(staticString("name"), name);
        }

        String address = invite.getAddress();
        if (!Helpers.isEmpty(address))
        {
            prim.put(staticString("address"), address);
        }

        if (put_details)
        {
            String code = invite.getCode();
            if (!Helpers.isEmpty(code))
            {
                prim.put(staticString("code"), code);
            }

            prim.put(staticString("viewers"), invite.getViewers());
            prim.put(staticString("viewing"), invite.getViewing());
            prim.put(staticString("last_view"), invite.getLastViewTime());
        }
    }


    /**
     * lat and lon are always written because parsePlace rejects a place missing either one; the
     * name is left out when empty.
     */
    public static void putPlace(GPlace place, GPrimitive prim
                                 )
    {
        prim.put(staticString("lat"), place.getLatitude());
        prim.put(staticString("lon"), place.getLongitude());
        String name = place.getName();
        if (!Helpers.isEmpty(name))
        {
            prim.put(staticString("name"), name);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    public static void getTickets(GVector<GTicket> result, GPrimitive p
                          )
    {
        // A null p leaves result unchanged. Entries that fail to parse are dropped. Example: three
        // entries with a bad code in the second yield two tickets.
        if (p != null)
        {
            int count = p.size();
            for (int i = 0; i < count; ++i)
            {
                GPrimitive item_prim = p.get(i);
                GTicketPrivate ticket = LibFactory.createTicket(false);
                String error = parseReceivedTicket(ticket, item_prim
                        );
                if (error == null)
                {
                    result.addElement(ticket);
                }
            }
        }
    }

    /**
     * Checks the duration before parsing: when present it must be a long between 0 and the
     * configured maximum, both ends included, compared as a double. Example: with a maximum of
     * 3600, a value of 3600 passes, while 4000 or -1 gives INVALID_DURATION. An absent duration
     * skips this check. No empty invites list is added here, so p must carry an invites key.
     */
    public static String validateTicket(GTicketPrivate ticket, GPrimitive p,
                                 GBriroto briroto
                                     )
    {
        String error = null;

        if (p.hasKey(staticString("duration")) &&
            (!p.get(staticString("duration")).isLong() ||
              p.getDouble(staticString("duration")) < 0 ||
              p.getDouble(staticString("duration")) > briroto.getConfig().getMaximumTicketDuration()))
        {
            error = RpcErrors.INVALID_DURATION();
        }
        else
        {
            error = parseTicket(ticket, p
                           );
        }

        return error;
    }

    /**
     * Parses a ticket that the other side wrote with putTicketBody, which leaves out an empty
     * invite list.
     */
    public static String parseReceivedTicket(GTicketPrivate ticket, GPrimitive p)
    {
        // This writes into the caller's p, so the primitive keeps the added empty invites list
        // after the call.
        if (!p.hasKey(staticString("invites")))
        {
            p.put(staticString("invites"), new Primitive(1));
        }
        return parseTicket(ticket, p);
    }

    /**
     * Checks code, source and message in that order and returns the first error. Only after all
     * three pass does it fill the ticket; it returns null on success.
     */
    public static String parseTicket(GTicketPrivate ticket, GPrimitive p
                           )
    {
        String error = null;

        // A code, when present, must decode to a non-zero value.
        if(p.hasKey(staticString("code")) &&
           TicketCode.base32ToLong(p.getString(staticString("code"))) == 0)
        {
            error = RpcErrors.INVALID_CODE();
        }
        else if(p.hasKey(staticString("source")) &&
                !p.get(staticString("source")).isString())
        {
            error = RpcErrors.INVALID_SOURCE();
        }
        else if(p.hasKey(staticString("message")) &&
                !p.get(staticString("message")).isString())
        {
            error = RpcErrors.INVALID_MESSAGE();
        }
        else
        {
            // These fields are set before the destination and invites are checked, so on a later
            // error the ticket still holds them.
            ticket.setName(p.getString(staticString("name")));
            ticket.setDuration((int)p.getLong(staticString("duration")));
            ticket.setMessage(p.getString(staticString("message")));

            GPrimitive p_destination = p.get(staticString("destination"));
            if (p_destination != null)
            {
                GPlacePrivate destination = (GPlacePrivate)BrirotoFactory.createPlace(0.0, 0.0, null);
                error = parsePlace(destination, p_destination
                                 );
                // Any place error is reported as INVALID_DESTINATION and returns at once, leaving
                // the invites unread.
                if (error != null)
                {
                    return RpcErrors.INVALID_DESTINATION();
                }
                ticket.setDestination(destination);
            }

            GPrimitive pInvites = p.get(staticString("invites"));
            // A missing invites key is an error, but an empty list is valid and adds no invites.
            if (pInvites == null)
            {
                error = RpcErrors.INVALID_INVITES();
            }
            else
            {
                int count = pInvites.size();
                for (int i = 0; i < count; ++i)
                {
                    GPrimitive p_invite = pInvites.get(i);
                    // The initial type is replaced by parseInvite
                    GInvitePrivate invite = (GInvitePrivate)BrirotoFactory.createInvite(6, null, null);
                    error = parseInvite(invite, p_invite
                                       );
                    // The first bad invite stops the loop and is reported as INVALID_INVITE.
                    // Invites parsed before it stay on the ticket.
                    if (error != null)
                    {
                        error = RpcErrors.INVALID_INVITE();
                        break;
                    }

                    ticket.addInvite(invite);
                }

                // State, times, source, id and code are set only when every invite parsed.
                if (error == null)
                {
                    ticket.setState(BrirotoTools.ticketStateStringToEnum(p.getString(staticString("state"))));
                    ticket.setStartTime(p.getLong(staticString("start_time")));
                    ticket.setExpireTime(p.getLong(staticString("end_time")), true);
                    ticket.setEtaTs(p.getLong(staticString("eta")));
                    ticket.setSource(p.getString(staticString("source")));
                    ticket.setId(p.getString(staticString("id")));
                    ticket.setCode(p.getString(staticString("code")));
                }
            }
        }

        return error;
    }

    public static String parsePlace(GPlacePrivate destination, GPrimitive p_destination
                           )
    {
        // On error the destination is not modified; getTicket then skips it, and parseTicket fails
        // the ticket.
        String error = null;

        // lat and lon are required; the name is optional, as putPlace leaves out an empty one.
        if (!p_destination.hasKey(staticString("lat")) ||
            !p_destination.hasKey(staticString("lon")))
        {
            error = RpcErrors.INVALID_DESTINATION();
        }
        else
        {
            destination.setLocation(p_destination.getDouble(staticString("lat")), p_destination.getDouble(staticString("lon")));
            destination.setName(p_destination.getString(staticString("name")));
        }

        return error;
    }

    /**
     * Requires a type key, and an address for types where LibFactory.isAddressRequired is true.
     * Returns INVALID_INVITE when either is missing, and null after filling the invite.
     */
    public static String parseInvite(GInvitePrivate invite, GPrimitive p_invite
                           )
    {
        String error;
        if (!p_invite.hasKey(staticString("type")))
        {
            error = RpcErrors.INVALID_INVITE();
        }
        else
        {
            String address = p_invite.getString(staticString("address"));
            int type = BrirotoTools.inviteTypeStringToEnum(p_invite.getString(staticString("type")));
            // Only a null address fails; an empty string passes, since the check does not use
            // isEmpty.
            if (address == null && LibFactory.isAddressRequired(type))
            {
                error = RpcErrors.INVALID_INVITE();
            }
            else
            {
                invite.setType(type);
                invite.setSubtype(p_invite.getString(staticString("subtype")));
                invite.setName(p_invite.getString(staticString("name")));
                invite.setAddress(address);
                // The optional fields are set only when present, so an invite parsed from a
                // non-detailed entry keeps the values it was created with. viewers and viewing
                // arrive as longs and are cast to int.
                if(p_invite.hasKey(staticString("code")))
                {
                    invite.setCode(p_invite.getString(staticString("code")));
                }
                if(p_invite.hasKey(staticString("viewers")))
                {
                    invite.setViewers((int)p_invite.getLong(staticString("viewers")));
                }
                if(p_invite.hasKey(staticString("viewing")))
                {
                    invite.setViewing((int)p_invite.getLong(staticString("viewing")));
                }
                if(p_invite.hasKey(staticString("last_view")))
                {
                    invite.setLastViewTime(p_invite.getLong(staticString("last_view")));
                }
                error = null;
            }
        }

        return error;
    }
}
