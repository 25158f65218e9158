/*
 * Holds one invite's recipient and server data as plain fields, read and written as key/value
 * primitives. decode and encode share the KEY_ constants: encode skips empty strings and, unless
 * bit 1 of flags is set, writes only the recipient, while decode leaves any field whose key is
 * missing unchanged. States and type names are stored as ints and turned to and from the server's
 * words by the static helpers. Once setTicket has attached the invite to a SelfTicketImpl,
 * completeClientSideSend reports the result through that ticket. isEqual compares recipients only,
 * and clone copies every value field but no ticket link.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GInviteViewers;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * An invite of a ticket: who it goes to (type, subtype, name, address), the code and URL the
 * server made for it, its state and the views the server counted.
 * <p>
 * States: 0 new (not created on the server), 1 pending (being created), 4 sent, 5 declined,
 * 7 created (the app or nobody delivers it), 8 failed.
 */
public class Invite implements GInvitePrivate
{
    public Invite()
    {
        _visible = false;
    }

    /**
     * Only the recipient is set here; every other field keeps its Java default, so the state
     * starts at 0 (new) and the invite is not visible.
     */
    public Invite(int type, String subtype, String name, String address)
    {
        _type = type;
        _subtype = subtype;
        _name = name;
        _address = address;
    }

    //------------------------------------------------------------------------
    // Names and states as the server writes them
    //------------------------------------------------------------------------

    /**
     * The invite type of its name (InviteRules has the table); 0 for an unknown name.
     */
    public static int parseType(String name)
    {
        return InviteRules.parseInviteType(name);
    }

    public static String typeToString(int type)
    {
        return InviteRules.typeToString(type);
    }

    /**
     * The state of a status the server reports; 0 for none or an unknown one.
     */
    public static int parseState(String status)
    {
        if (!Helpers.isEmpty(status))
        {
            // Index 0 ("new") is skipped, so "new" returns 0 through the fallback below, which is
            // the same state.
            for (int state = 1; state < STATES.length; ++state)
            {
                // The null gaps at 2, 3 and 6 never match, because equalsIgnoreCase(null) is
                // false, so those states are never parsed.
                if (status.equalsIgnoreCase(STATES[state]))
                {
                    return state;
                }
            }
        }
        return 0;
    }

    public static String stateToString(int state)
    {
        // Out-of-range and gap states fall back to "new": stateToString(2) and stateToString(9)
        // both give "new", and decoding that string gives 0.
        return ((state > 0) && (state < STATES.length) && (null != STATES[state])) ? STATES[state] : STATES[0];
    }

    /**
     * Public group names are written with this prefix.
     */
    public static boolean isGroupPrefix(char c)
    {
        return (GROUP_PREFIX == c);
    }

    /**
     * The group name in its plain form (lower case, letters, digits, '_', '-' and '.'), with the
     * prefix when withPrefix is set; null when nothing valid remains.
     */
    public static String cleanupGroupName(String name, boolean withPrefix)
    {
        String trimmed = Helpers.safeTrim(name);
        if (Helpers.isEmpty(trimmed))
        {
            return null;
        }
        // Only one leading prefix is removed; "##x" becomes "#x", and that second '#' then fails
        // the character check.
        if (isGroupPrefix(trimmed.charAt(0)))
        {
            trimmed = Helpers.substr(trimmed, 1);
        }
        if (Helpers.isEmpty(trimmed))
        {
            return null;
        }

        StringBuilder sb = new StringBuilder(trimmed.length() + 1);
        if (withPrefix)
        {
            sb.append(GROUP_PREFIX);
        }
        for (int i = 0, n = trimmed.length(); i < n; ++i)
        {
            // Lowercasing happens before the check, so capital letters pass; "#My.Group" gives
            // "my.group", or "#my.group" with withPrefix.
            char c = Character.toLowerCase(trimmed.charAt(i));
            boolean valid = ((c >= 'a') && (c <= 'z')) || ((c >= '0') && (c <= '9')) ||
                    ('_' == c) || ('-' == c) || ('.' == c);
            if (!valid)
            {
                // One bad character rejects the whole name rather than being dropped; "my group"
                // returns null because of the space.
                return null;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    //------------------------------------------------------------------------
    // GInvite
    //------------------------------------------------------------------------

    @Override
    public int getType()
    {
        return _type;
    }

    @Override
    public String getSubtype()
    {
        return _subtype;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public String getAddress()
    {
        return _address;
    }

    @Override
    public String getText()
    {
        return _text;
    }

    @Override
    public String getCode()
    {
        return _code;
    }

    @Override
    public String getUrl()
    {
        return _url;
    }

    @Override
    public String getReference()
    {
        return _reference;
    }

    @Override
    public void setReference(String reference)
    {
        _reference = reference;
    }

    @Override
    public String getBrand()
    {
        return _brand;
    }

    @Override
    public void setBrand(String brand)
    {
        _brand = brand;
    }

    /**
     * The SDK's brand goes on invites that have none of their own.
     */
    @Override
    public void applyBrand(String brand)
    {
        // An existing brand always wins; the given brand is used only when the invite's own brand
        // is empty.
        if (Helpers.isEmpty(_brand))
        {
            _brand = brand;
        }
    }

    @Override
    public int getState()
    {
        return _state;
    }

    @Override
    public int getError()
    {
        return _error;
    }

    @Override
    public boolean isVisible()
    {
        return _visible;
    }

    @Override
    public boolean isCreateOnly()
    {
        return _createOnly;
    }

    @Override
    public long getCreatedTime()
    {
        return _createdTime;
    }

    @Override
    public long getLastViewTime()
    {
        return _lastViewTime;
    }

    @Override
    public int getViewers()
    {
        return _viewers;
    }

    @Override
    public int getViewing()
    {
        return _viewing;
    }

    @Override
    public GTicket getRequestTicket()
    {
        return _requestTicket;
    }

    @Override
    public void setRequestTicket(GTicket ticket)
    {
        _requestTicket = ticket;
    }

    /**
     * The app delivered (or failed to deliver) the invite itself: the invite becomes sent or
     * failed and its ticket reports it.
     */
    @Override
    public void completeClientSideSend(boolean success)
    {
        // The state is set even when no ticket is attached, but in that case nothing is reported.
        _state = success ? 4 : 8;
        if (null != _ticket)
        {
            GBrirotoPrivate briroto = _ticket.getBriroto();
            // The event goes out before inviteChanged, so the ticket's listeners see the sent or
            // failed code first.
            _ticket.eventsOccurred(briroto, BrirotoEvents.LISTENER_TICKET,
                    success ? BrirotoEvents.TICKET_INVITE_SENT : BrirotoEvents.TICKET_INVITE_FAILED, _ticket);
            _ticket.inviteChanged(this);
        }
    }

    /**
     * Same recipient: type, subtype and address (ignoring case), or the name when neither has an
     * address.
     */
    @Override
    public boolean isEqual(GInvite invite)
    {
        if (null == invite)
        {
            return false;
        }
        // Type and subtype must always match; the subtype comparison ignores case.
        if ((_type != invite.getType()) || !sameText(_subtype, invite.getSubtype()))
        {
            return false;
        }
        // Only when both addresses are empty does the name decide, so two contacts with the same
        // name and no address count as the same recipient.
        if (Helpers.isEmpty(_address) && Helpers.isEmpty(invite.getAddress()))
        {
            return sameText(_name, invite.getName());
        }
        return sameText(_address, invite.getAddress());
    }

    /**
     * A copy of the invite, not attached to any ticket.
     */
    @Override
    public GInvite clone()
    {
        // _requestTicket and _person are copied as references, so both invites share those
        // objects; the viewer lists and _ticket are not copied, so the copy cannot report through
        // completeClientSideSend.
        Invite copy = new Invite(_type, _subtype, _name, _address);
        copy._text = _text;
        copy._code = _code;
        copy._url = _url;
        copy._reference = _reference;
        copy._brand = _brand;
        copy._state = _state;
        copy._error = _error;
        copy._visible = _visible;
        copy._createOnly = _createOnly;
        copy._createdTime = _createdTime;
        copy._lastViewTime = _lastViewTime;
        copy._viewers = _viewers;
        copy._viewing = _viewing;
        copy._ticketId = _ticketId;
        copy._requestTicket = _requestTicket;
        copy._person = _person;
        return copy;
    }

    //------------------------------------------------------------------------
    // GInvitePrivate
    //------------------------------------------------------------------------

    @Override
    public void setType(int type)
    {
        _type = type;
    }

    @Override
    public void setSubtype(String subtype)
    {
        _subtype = subtype;
    }

    @Override
    public void setName(String name)
    {
        _name = name;
    }

    @Override
    public void setAddress(String address)
    {
        _address = address;
    }

    @Override
    public void setText(String text)
    {
        _text = text;
    }

    @Override
    public void setCode(String code)
    {
        _code = code;
    }

    @Override
    public void setUrl(String url)
    {
        _url = url;
    }

    @Override
    public void setState(int state)
    {
        _state = state;
    }

    @Override
    public void setVisible(boolean visible)
    {
        _visible = visible;
    }

    @Override
    public void setCreateOnly(boolean createOnly)
    {
        _createOnly = createOnly;
    }

    @Override
    public void setCreatedTime(long createdTime)
    {
        _createdTime = createdTime;
    }

    @Override
    public void setLastViewTime(long lastViewTime)
    {
        _lastViewTime = lastViewTime;
    }

    @Override
    public void setViewers(int viewers)
    {
        _viewers = viewers;
    }

    @Override
    public void setViewing(int viewing)
    {
        _viewing = viewing;
    }

    @Override
    public String getTicketId()
    {
        return _ticketId;
    }

    @Override
    public void setTicketId(String ticketId)
    {
        _ticketId = ticketId;
    }

    /**
     * The words that go with the invite: those of the ticket it asks for, for a request.
     */
    @Override
    public String getMessage()
    {
        // Without a request ticket an invite has no message of its own and this returns null.
        return (null != _requestTicket) ? _requestTicket.getMessage() : null;
    }

    @Override
    public GPerson getPerson()
    {
        return _person;
    }

    @Override
    public void setPerson(GPerson person)
    {
        _person = person;
    }

    @Override
    public void allocateViewers(boolean viewers, boolean viewing)
    {
        // Each list is created only when asked for and still missing, so calling this again never
        // replaces viewers that were already filled.
        if (viewers && (null == _viewerUsers))
        {
            _viewerUsers = new InviteViewersImpl();
        }
        if (viewing && (null == _viewingUsers))
        {
            _viewingUsers = new InviteViewersImpl();
        }
    }

    @Override
    public GInviteViewers getViewerUsers()
    {
        return _viewerUsers;
    }

    @Override
    public GInviteViewers getViewingUsers()
    {
        return _viewingUsers;
    }

    /**
     * Reads what encode wrote; keys that are missing leave their value as it is.
     */
    @Override
    public void decode(GPrimitive source)
    {
        if (null == source)
        {
            return;
        }
        if (source.hasKey(KEY_TYPE))
        {
            // An unknown type name becomes 0 here instead of keeping the old type.
            _type = parseType(source.getString(KEY_TYPE));
        }
        // A key that is present always overwrites the field, even with an empty value; only a
        // missing key keeps the current one.
        _subtype = readString(source, KEY_SUBTYPE, _subtype);
        _name = readString(source, KEY_NAME, _name);
        _address = readString(source, KEY_ADDRESS, _address);
        _brand = readString(source, KEY_BRAND, _brand);
        _code = readString(source, KEY_CODE, _code);
        _url = readString(source, KEY_URL, _url);
        _text = readString(source, KEY_TEXT, _text);
        _reference = readString(source, KEY_REFERENCE, _reference);
        _ticketId = readString(source, KEY_TICKET_ID, _ticketId);
        if (source.hasKey(KEY_STATE))
        {
            // Gap states and unknown statuses read back as 0, so a round trip through encode and
            // decode turns state 2 into 0.
            _state = parseState(source.getString(KEY_STATE));
        }
        if (source.hasKey(KEY_CREATED))
        {
            _createdTime = source.getLong(KEY_CREATED);
        }
        if (source.hasKey(KEY_LAST_VIEW))
        {
            _lastViewTime = source.getLong(KEY_LAST_VIEW);
        }
        if (source.hasKey(KEY_VIEWERS))
        {
            // The counts are stored as long and narrowed to int on the way back in, matching the
            // widening in encode.
            _viewers = (int)source.getLong(KEY_VIEWERS);
        }
        if (source.hasKey(KEY_VIEWING))
        {
            _viewing = (int)source.getLong(KEY_VIEWING);
        }
        if (source.hasKey(KEY_VISIBLE))
        {
            _visible = source.getBool(KEY_VISIBLE);
        }
        if (source.hasKey(KEY_CREATE_ONLY))
        {
            _createOnly = source.getBool(KEY_CREATE_ONLY);
        }
    }

    /**
     * Writes the recipient (flags 0), or the recipient and what the server made of the invite
     * (flags 1).
     */
    @Override
    public void encode(Primitive target, int flags)
    {
        // The type is always written, even 0, whereas the empty string fields below are left out.
        target.put(KEY_TYPE, typeToString(_type));
        writeString(target, KEY_SUBTYPE, _subtype);
        writeString(target, KEY_NAME, _name);
        writeString(target, KEY_ADDRESS, _address);
        writeString(target, KEY_BRAND, _brand);
        // Any odd flags value includes the server-side fields; the recipient and brand alone are
        // what a new invite sends.
        if (0 != (flags & 1))
        {
            writeString(target, KEY_CODE, _code);
            writeString(target, KEY_URL, _url);
            writeString(target, KEY_TEXT, _text);
            writeString(target, KEY_REFERENCE, _reference);
            writeString(target, KEY_TICKET_ID, _ticketId);
            // stateToString writes "new" for any state without a name, so those states are lost in
            // the output.
            target.put(KEY_STATE, stateToString(_state));
            target.put(KEY_CREATED, _createdTime);
            target.put(KEY_LAST_VIEW, _lastViewTime);
            target.put(KEY_VIEWERS, (long)_viewers);
            target.put(KEY_VIEWING, (long)_viewing);
            // The booleans and numbers are always written with flags 1, so decoding that output
            // resets them even when they are false or 0.
            target.put(KEY_VISIBLE, _visible);
            target.put(KEY_CREATE_ONLY, _createOnly);
        }
    }

    //------------------------------------------------------------------------
    // Package helpers
    //------------------------------------------------------------------------

    /**
     * The ticket the invite was added to, which reports on it.
     */
    void setTicket(SelfTicketImpl ticket)
    {
        // Set when the invite is added to a ticket; completeClientSideSend needs it to report.
        _ticket = ticket;
    }

    /**
     * InviteRequestBase sets 1 here when the create call fails.
     */
    void setError(int error)
    {
        _error = error;
    }

    private static boolean sameText(String a, String b)
    {
        // Case-insensitive comparison; Helpers.safeStr is applied to both sides before comparing.
        return Helpers.safeStr(a).equalsIgnoreCase(Helpers.safeStr(b));
    }

    private static String readString(GPrimitive source, String key, String current)
    {
        // Lets decode keep a field when its key is absent.
        return source.hasKey(key) ? source.getString(key) : current;
    }

    private static void writeString(Primitive target, String key, String value)
    {
        // Empty values are not written, so decoding that output into an existing invite keeps the
        // old value for those keys.
        if (!Helpers.isEmpty(value))
        {
            target.put(key, value);
        }
    }

    /**
     * Written in front of public group names by cleanupGroupName when withPrefix is set.
     */
    private static final char GROUP_PREFIX = '#';

    // Index = state; the gaps are states the server does not report
    private static final String[] STATES = {
        Helpers.staticString("new"), Helpers.staticString("pending"), null, null,
        Helpers.staticString("sent"), Helpers.staticString("declined"), null,
        Helpers.staticString("created"), Helpers.staticString("failed")
    };

    private static final String KEY_TYPE = Helpers.staticString("type");
    private static final String KEY_SUBTYPE = Helpers.staticString("subtype");
    private static final String KEY_NAME = Helpers.staticString("name");
    private static final String KEY_ADDRESS = Helpers.staticString("address");
    private static final String KEY_BRAND = Helpers.staticString("brand");
    private static final String KEY_CODE = Helpers.staticString("code");
    private static final String KEY_URL = Helpers.staticString("url");
    private static final String KEY_TEXT = Helpers.staticString("text");
    private static final String KEY_REFERENCE = Helpers.staticString("reference");
    private static final String KEY_TICKET_ID = Helpers.staticString("ticket_id");
    private static final String KEY_STATE = Helpers.staticString("state");
    private static final String KEY_CREATED = Helpers.staticString("created");
    private static final String KEY_LAST_VIEW = Helpers.staticString("last_view");
    private static final String KEY_VIEWERS = Helpers.staticString("viewers");
    private static final String KEY_VIEWING = Helpers.staticString("viewing");
    private static final String KEY_VISIBLE = Helpers.staticString("visible");
    private static final String KEY_CREATE_ONLY = Helpers.staticString("create_only");

    /**
     * An int from InviteRules; 7 is treated as a public group invite by InviteRequestBase, whose
     * address holds the group name.
     */
    private int _type;
    private String _subtype;
    private String _name;
    private String _address;
    private String _text;
    private String _code;
    private String _url;
    private String _reference;
    private String _brand;
    /**
     * One of the states in the class comment; parseState and stateToString map it to and from the
     * server's words.
     */
    private int _state;
    /**
     * 0 unless setError was called; it is not read by decode or written by encode.
     */
    private int _error;
    private boolean _visible;
    private boolean _createOnly;
    private long _createdTime;
    private long _lastViewTime;
    /**
     * _viewers and _viewing are the counts from the server; the lists of users are held separately
     * and exist only after allocateViewers.
     */
    private int _viewers;
    private int _viewing;
    private String _ticketId;
    private GTicket _requestTicket;
    private GPerson _person;
    private InviteViewersImpl _viewerUsers;
    private InviteViewersImpl _viewingUsers;
    /**
     * Set only through setTicket and never copied by clone.
     */
    private SelfTicketImpl _ticket;
}
