package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

import java.util.UUID;

/**
 * The part every local trigger shares (id, name, type, auto-send and the ticket to send), with its
 * encoding; the geo, time and ETA triggers wrap one.
 */
class ChronoTriggerBase
{
    /**
     * An empty trigger of the given type (1 geo, 2 time, 3 ETA), filled in by decode.
     */
    public ChronoTriggerBase(int type)
    {
        _type = type;
    }

    /**
     * A new trigger with a fresh random id.
     *
     * @param autoSend whether the ticket is sent when the trigger fires; such a trigger fires once
     */
    public ChronoTriggerBase(int type, String name, boolean autoSend, GTicket ticket)
    {
        _type = type;
        // The id is a random UUID string, so two triggers with the same name and ticket still
        // differ; decode replaces it with the stored one.
        _id = UUID.randomUUID().toString();
        _name = name;
        _autoSend = autoSend;
        _ticket = ticket;
    }

    public String getId()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }

    public int getType()
    {
        return _type;
    }

    /**
     * Local triggers carry no time limits, so this is null.
     */
    public GTimeConstraint getTimeConstraint()
    {
        return null;
    }

    public boolean autoSend()
    {
        return _autoSend;
    }

    public GTicket getTicket()
    {
        return _ticket;
    }

    /**
     * The ticket is stored as what it takes to send it again: duration, message, destination and
     * the invites' recipients.
     */
    public void encode(GPrimitive primitive, int flags)
    {
        // A null string is stored as the null value, which decodes back to null.
        primitive.put(Helpers.staticString("id"), _id);
        primitive.put(Helpers.staticString("name"), _name);
        // Stored as a long and narrowed back to int in decode.
        primitive.put(Helpers.staticString("type"), (long)_type);
        primitive.put(Helpers.staticString("auto"), _autoSend);
        if (null != _ticket)
        {
            GPrimitive ticket = CoreFactory.createPrimitive(2);
            ticket.put(Helpers.staticString("dur"), (long)_ticket.getDuration());
            ticket.put(Helpers.staticString("msg"), _ticket.getMessage());
            GPlace destination = _ticket.getDestination();
            if (null != destination)
            {
                GPrimitive dest = CoreFactory.createPrimitive(2);
                dest.put(Helpers.staticString("lat"), destination.getLatitude());
                dest.put(Helpers.staticString("lng"), destination.getLongitude());
                dest.put(Helpers.staticString("name"), destination.getName());
                ticket.put(Helpers.staticString("dest"), dest);
            }
            GPrimitive invites = CoreFactory.createPrimitive(1);
            // A ticket without invites still writes an "inv" entry, which then holds nothing.
            GArray<GInvite> ticketInvites = Helpers.emptyIfNull(_ticket.getInvites());
            for (int i = 0, length = ticketInvites.length(); i < length; i++)
            {
                GInvite invite = ticketInvites.at(i);
                GPrimitive inv = CoreFactory.createPrimitive(2);
                inv.put(Helpers.staticString("type"), (long)invite.getType());
                inv.put(Helpers.staticString("stype"), invite.getSubtype());
                inv.put(Helpers.staticString("name"), invite.getName());
                inv.put(Helpers.staticString("addr"), invite.getAddress());
                invites.put(inv);
            }
            // When there is a ticket, "inv" is always written, even empty, so decode finds the
            // key.
            ticket.put(Helpers.staticString("inv"), invites);
            primitive.put(Helpers.staticString("tckt"), ticket);
        }
    }

    /**
     * The ticket comes back as a new unsent ticket built from the stored values.
     */
    public void decode(GPrimitive primitive)
    {
        _id = primitive.getString(Helpers.staticString("id"));
        _name = primitive.getString(Helpers.staticString("name"));
        // The stored type replaces the one the constructor got.
        _type = (int)primitive.getLong(Helpers.staticString("type"));
        _autoSend = primitive.getBool(Helpers.staticString("auto"));
        // Cleared first, so decoding into a used trigger whose data has no "tckt" does not keep
        // the old ticket.
        _ticket = null;
        GPrimitive ticket = primitive.get(Helpers.staticString("tckt"));
        if (null != ticket)
        {
            GTicketPrivate restored = LibFactory.createTicket(false);
            // Encode widened an int to long, so this cast gives back the same duration for data
            // written here.
            restored.setDuration((int)ticket.getLong(Helpers.staticString("dur")));
            restored.setMessage(ticket.getString(Helpers.staticString("msg")));
            GPrimitive dest = ticket.get(Helpers.staticString("dest"));
            // Without "dest" the restored ticket has no destination.
            if (null != dest)
            {
                restored.setDestination(LibFactory.createPlace(dest.getDouble(Helpers.staticString("lat")),
                        dest.getDouble(Helpers.staticString("lng")), dest.getString(Helpers.staticString("name"))));
            }
            GPrimitive inv = ticket.get(Helpers.staticString("inv"));
            // A missing "inv" decodes as a ticket with no invites.
            GArray<GPrimitive> invites = Helpers.emptyIfNull((null != inv) ? inv.getArray() : null);
            for (int i = 0, length = invites.length(); i < length; i++)
            {
                GPrimitive invite = invites.at(i);
                restored.addInvite(LibFactory.createInvite((int)invite.getLong(Helpers.staticString("type")),
                        invite.getString(Helpers.staticString("stype")), invite.getString(Helpers.staticString("name")),
                        invite.getString(Helpers.staticString("addr"))));
            }
            _ticket = restored;
        }
    }

    private String _id;
    private String _name;
    private int _type;
    private boolean _autoSend;
    private GTicket _ticket;
}
