/*
 * Saves the ticket history to a FileStorageUnit and reads it back. start and stop pass straight
 * through to that storage. save turns each ticket into a Primitive tree with encodeTicket and
 * writes them, with the last view time, as one record. load reads the record and rebuilds each
 * ticket with decodeTicket; both methods use the same key constants. load keeps the last view time
 * in _lastViewTime, where getLastViewTime reads it. deleteStoredHistory builds the same file name
 * from a directory and prefix, so it works without an instance.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAppProfile;
import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Keeps the ticket history in the file {prefix}_history_v2.dat: {"last_view": ms, "tickets":
 * [ticket...]}, each ticket with what the server told of it, its invites and its properties.
 * Tickets the server does not know yet (no id) are not kept.
 */
class HistoryStore
{
    public HistoryStore()
    {
        // The storage unit exists from construction but gets its owner and file key only in start.
        _storage = new FileStorageUnit();
    }

    public void start(GBrirotoPrivate briroto)
    {
        // This is the same key that deleteStoredHistory passes to buildFileName, so both address
        // one file.
        _storage.start(briroto, null, KEY_HISTORY_STORAGE);
    }

    public void stop()
    {
        _storage.stop();
    }

    /**
     * The stored tickets, newest first; getLastViewTime gives the stored view time after this.
     */
    public GVector<GTicketPrivate> load()
    {
        GVector<GTicketPrivate> tickets = new GVector<GTicketPrivate>();
        // The view time is cleared before reading, so a missing file gives 0 and not the time from
        // an earlier load.
        _lastViewTime = 0;

        GPrimitive stored = _storage.load();
        if (null == stored)
        {
            return tickets;
        }
        _lastViewTime = stored.getLong(KEY_LAST_VIEW);
        GPrimitive list = stored.get(KEY_TICKETS);
        // A record without a tickets entry gives n = 0, so only the view time is restored.
        for (int i = 0, n = (null != list) ? list.size() : 0; i < n; ++i)
        {
            GTicketPrivate ticket = decodeTicket(list.get(i));
            // Tickets that decode without an id are skipped, and the rest keep their stored order.
            if (!Helpers.isEmpty(ticket.getId()))
            {
                tickets.addElement(ticket);
            }
        }
        return tickets;
    }

    public long getLastViewTime()
    {
        return _lastViewTime;
    }

    /**
     * Writes the tickets (at most MAX_TICKETS, in the given order) and the last view time.
     */
    public void save(GArray<GTicket> tickets, long lastViewTime)
    {
        Primitive list = new Primitive(1);
        // The cap counts written tickets, not scanned ones. With 200 tickets whose first 10 lack
        // ids, the loop reads indices 0 to 137 and writes 128.
        for (int i = 0, n = tickets.length(); (i < n) && (list.size() < MAX_TICKETS); ++i)
        {
            // Every element must be a GTicketPrivate, or the cast throws.
            GTicketPrivate ticket = (GTicketPrivate)tickets.at(i);
            if (!Helpers.isEmpty(ticket.getId()))
            {
                list.put(encodeTicket(ticket));
            }
        }

        Primitive stored = new Primitive(2);
        stored.put(KEY_LAST_VIEW, lastViewTime);
        stored.put(KEY_TICKETS, list);
        // Each save replaces the whole record, so tickets left out here are gone from the file.
        _storage.save(stored);
    }

    /**
     * Deletes the stored history of the given prefix (at logout).
     */
    public static void deleteStoredHistory(GDirectory directory, String prefix)
    {
        // This needs only the directory and prefix, so it can run when no instance was started.
        directory.deleteFile(FileStorageUnit.buildFileName(prefix, KEY_HISTORY_STORAGE));
    }

    //------------------------------------------------------------------------
    // Encoding
    //------------------------------------------------------------------------

    private static Primitive encodeTicket(GTicketPrivate ticket)
    {
        Primitive p = new Primitive(2);
        // Through putString, null or empty strings leave their key out of the record.
        putString(p, KEY_ID, ticket.getId());
        putString(p, KEY_CODE, ticket.getCode());
        putString(p, KEY_NAME, ticket.getName());
        putString(p, KEY_REFERENCE, ticket.getReference());
        putString(p, KEY_SOURCE, ticket.getSource());
        putString(p, KEY_MESSAGE, ticket.getMessage());
        putString(p, KEY_VISIBILITY, ticket.getVisibility());
        // The state and duration are stored as longs, and decodeTicket casts them back to int.
        p.put(KEY_STATE, (long)ticket.getState());
        p.put(KEY_MINE, ticket.isMine());
        p.put(KEY_COMPLETED, ticket.isCompleted());
        p.put(KEY_START, ticket.getStartTime());
        p.put(KEY_EXPIRE, ticket.getExpireTime());
        p.put(KEY_DURATION, (long)ticket.getDurationRaw());
        p.put(KEY_ETA, ticket.getEta());
        // Other ticket types write no eta_ts entry.
        if (ticket instanceof SelfTicketImpl)
        {
            p.put(KEY_ETA_TS, ((SelfTicketImpl)ticket).getEtaTs());
        }

        GPlace destination = ticket.getDestination();
        // A destination without a location is not written, so the reloaded ticket has none.
        if ((null != destination) && destination.hasLocation())
        {
            p.put(KEY_DESTINATION, SelfTicketImpl.encodePlace(destination));
        }

        GCommon travelMode = ticket.getTravelMode();
        // A travel mode that is not a TravelMode is not stored.
        if (travelMode instanceof TravelMode)
        {
            Primitive mode = new Primitive(2);
            mode.put(KEY_TYPE, (long)((TravelMode)travelMode).getType());
            if (null != ((TravelMode)travelMode).getSettings())
            {
                mode.put(KEY_SETTINGS, ((TravelMode)travelMode).getSettings());
            }
            p.put(KEY_TRAVEL_MODE, mode);
        }

        GAppProfile owner = ticket.getOwner();
        if (null != owner)
        {
            Primitive app = new Primitive(2);
            owner.encode(app, 0);
            p.put(KEY_OWNER, app);
        }

        Primitive invites = new Primitive(1);
        GArray<GInvite> list = ticket.getInvites();
        for (int i = 0, n = list.length(); i < n; ++i)
        {
            Primitive invite = new Primitive(2);
            ((GInvitePrivate)list.at(i)).encode(invite, 1);
            invites.put(invite);
        }
        p.put(KEY_INVITES, invites);

        Primitive properties = new Primitive(1);
        // Properties are a table of tables, flattened here into one list of rows. Each row carries
        // its partner id and name, so decodeTicket can put it back through setPropertyData.
        Enumeration<GHashtable<String, GDataRow>> tables = ticket.getProperties().elements();
        while (tables.hasMoreElements())
        {
            Enumeration<GDataRow> rows = tables.nextElement().elements();
            while (rows.hasMoreElements())
            {
                GDataRow row = rows.nextElement();
                Primitive property = new Primitive(2);
                // Rows that are not DataValue have no time of their own and are stored with 0.
                property.put(KEY_ROW_TIME, (row instanceof DataValue) ? ((DataValue)row).getTime() : 0L);
                property.put(KEY_ROW_PARTNER, row.getPartnerId());
                property.put(KEY_ROW_NAME, row.getName());
                property.put(KEY_ROW_VALUE, row.getValue());
                properties.put(property);
            }
        }
        p.put(KEY_PROPERTIES, properties);
        return p;
    }

    private static GTicketPrivate decodeTicket(GPrimitive p)
    {
        // Every ticket is rebuilt as a SelfTicketImpl(false), whatever type was saved.
        GTicketPrivate ticket = new SelfTicketImpl(false);
        ticket.setId(p.getString(KEY_ID));
        ticket.setCode(p.getString(KEY_CODE));
        ticket.setName(p.getString(KEY_NAME));
        ticket.setReference(p.getString(KEY_REFERENCE));
        ticket.setSource(p.getString(KEY_SOURCE));
        ticket.setMessage(p.getString(KEY_MESSAGE));
        ticket.setMine(p.getBool(KEY_MINE));
        ticket.setStartTime(p.getLong(KEY_START));
        ticket.setExpireTime(p.getLong(KEY_EXPIRE), false);
        ticket.setDuration((int)p.getLong(KEY_DURATION));
        // Both the timestamp and the eta go in one call. The timestamp comes only from tickets
        // that were SelfTicketImpl when saved.
        ticket.setEta(p.getLong(KEY_ETA_TS), p.getLong(KEY_ETA));
        if (p.getBool(KEY_COMPLETED))
        {
            ticket.setCompleted();
        }

        GPrimitive destination = p.get(KEY_DESTINATION);
        if (null != destination)
        {
            // The "lat" and "lng" keys match what SelfTicketImpl.encodePlace writes. The name is
            // read under KEY_NAME.
            ticket.setDestination(new Destination(destination.getDouble(Helpers.staticString("lat")),
                    destination.getDouble(Helpers.staticString("lng")), destination.getString(KEY_NAME)));
        }

        GPrimitive mode = p.get(KEY_TRAVEL_MODE);
        if (null != mode)
        {
            // The settings entry is optional, so mode.get may hand null to TravelMode.
            ticket.setTravelMode(new TravelMode((int)mode.getLong(KEY_TYPE), mode.get(KEY_SETTINGS)));
        }

        GPrimitive owner = p.get(KEY_OWNER);
        if (null != owner)
        {
            AppProfileImpl app = new AppProfileImpl();
            // The owner is restored from the tree that owner.encode wrote in encodeTicket.
            app.decode(owner);
            ticket.setOwner(app);
        }

        GPrimitive invites = p.get(KEY_INVITES);
        for (int i = 0, n = (null != invites) ? invites.size() : 0; i < n; ++i)
        {
            Invite invite = new Invite();
            // Each invite is rebuilt from its own sub-tree and attached through addInviteCore.
            invite.decode(invites.get(i));
            ticket.addInviteCore(invite);
        }

        GPrimitive properties = p.get(KEY_PROPERTIES);
        for (int i = 0, n = (null != properties) ? properties.size() : 0; i < n; ++i)
        {
            GPrimitive row = properties.get(i);
            GPrimitive value = row.get(KEY_ROW_VALUE);
            // Rows without a value, or whose value has type 64, are not restored.
            if ((null != value) && (64 != value.type()))
            {
                ticket.setPropertyData(new DataValue(row.getLong(KEY_ROW_TIME), row.getLong(KEY_ROW_PARTNER),
                        row.getString(KEY_ROW_NAME), value));
            }
        }
        // This runs once all invites and properties are set on the ticket.
        ticket.visibilityChanged();

        // The state goes last, so nothing above changes it
        ticket.setState((int)p.getLong(KEY_STATE));
        return ticket;
    }

    private static void putString(Primitive target, String key, String value)
    {
        // Helpers.isEmpty covers both null and empty values here.
        if (!Helpers.isEmpty(value))
        {
            target.put(key, value);
        }
    }

    // At most this many tickets are kept
    private static final int MAX_TICKETS = 128;

    /**
     * This is the storage key for the history file, shared by start and deleteStoredHistory.
     */
    private static final String KEY_HISTORY_STORAGE = Helpers.staticString("history_v2");
    private static final String KEY_LAST_VIEW = Helpers.staticString("last_view");
    private static final String KEY_TICKETS = Helpers.staticString("tickets");
    private static final String KEY_ID = Helpers.staticString("id");
    private static final String KEY_CODE = Helpers.staticString("code");
    private static final String KEY_NAME = Helpers.staticString("name");
    private static final String KEY_REFERENCE = Helpers.staticString("reference");
    private static final String KEY_SOURCE = Helpers.staticString("source");
    private static final String KEY_MESSAGE = Helpers.staticString("message");
    private static final String KEY_VISIBILITY = Helpers.staticString("visibility");
    private static final String KEY_STATE = Helpers.staticString("state");
    private static final String KEY_MINE = Helpers.staticString("mine");
    private static final String KEY_COMPLETED = Helpers.staticString("completed");
    private static final String KEY_START = Helpers.staticString("start_time");
    private static final String KEY_EXPIRE = Helpers.staticString("end_time");
    private static final String KEY_DURATION = Helpers.staticString("duration");
    private static final String KEY_ETA = Helpers.staticString("eta");
    private static final String KEY_ETA_TS = Helpers.staticString("eta_ts");
    private static final String KEY_DESTINATION = Helpers.staticString("destination");
    private static final String KEY_TRAVEL_MODE = Helpers.staticString("travel_mode");
    private static final String KEY_TYPE = Helpers.staticString("type");
    private static final String KEY_SETTINGS = Helpers.staticString("settings");
    private static final String KEY_OWNER = Helpers.staticString("app");
    private static final String KEY_INVITES = Helpers.staticString("invites");
    private static final String KEY_PROPERTIES = Helpers.staticString("properties");
    /**
     * Property rows use one- to three-letter keys, since a ticket may store many of them.
     */
    private static final String KEY_ROW_TIME = Helpers.staticString("t");
    private static final String KEY_ROW_PARTNER = Helpers.staticString("pid");
    private static final String KEY_ROW_NAME = Helpers.staticString("n");
    private static final String KEY_ROW_VALUE = Helpers.staticString("v");

    /**
     * The storage unit is created once in the constructor and used by load, save, start and stop.
     */
    private FileStorageUnit _storage;
    /**
     * Only load sets this value. save takes its view time as an argument and leaves this field
     * unchanged.
     */
    private long _lastViewTime;
}
