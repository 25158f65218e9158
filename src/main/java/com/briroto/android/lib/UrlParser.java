/*
 * Pulls invite codes, public groups, ticket details and launch options out of text that contains
 * URLs. parseUrls finds each allowed prefix, may record the host in front of it as the server, and
 * passes the rest to parseQueryString. parseQueryString splits off the path and the "&"-separated
 * parameters and sends each one to the parseParameter overloads. Names this class does not know go
 * to the inherited applyLegacyParam. getTicket then turns the collected pending values, plus the
 * legacy state through applyPending, into one ticket that it keeps and returns on later calls. The
 * static helpers normalize base URLs and build invites, tickets and places from JSON primitives.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

public class UrlParser extends UrlParserDepr
{
    public UrlParser()
    {
        // -1 marks "no duration given"; getTicket only applies a duration when it is 0 or more.
        duration = -1;
        this.flags = 0;
    }

    public boolean parseUrls(
        String urls,
        GArray<String> allowedPrefixes,
        boolean leftToRight)
    {
        if (Helpers.isEmpty(urls))
        {
            return false;
        }

        boolean found = false;
        int size = urls.length();
        // The search runs on a lowercased copy so prefixes match in any case. If lowercasing
        // changes the string length, which Java allows for some non-ASCII characters, the original
        // is used instead so that indexes found in lc still line up with urls.
        String lc = urls.toLowerCase();
        if (lc.length() != size)
        {
            lc = urls;
        }
        // allowedPrefixes is dereferenced and must not be null. Prefixes are tried in list order,
        // and the first one found anywhere after startIndex wins, even when a later prefix occurs
        // earlier in the text.
        int prefixCount = allowedPrefixes.length();
        char[] chars = lc.toCharArray();
        // addr carries the resume position between passes, so each search starts where the
        // previous URL's text ended.
        int addr = 0;

        // parse until we have nothing left to parse
        for (int startIndex = addr; startIndex < size; startIndex = addr)
        {
            // find the next URL start
            int pos = -1;
            int startPos = -1;
            String prefix = null;

            for (int count=0; count<prefixCount; count++)
            {
                prefix = allowedPrefixes.at(count);
                startPos = lc.indexOf(prefix, startIndex);
                if (startPos >= 0)
                {
                    // startPos keeps the index where the prefix begins, while pos and startIndex
                    // both move to the first character after it.
                    pos = startIndex = startPos + prefix.length();
                    break;
                }
            }

            if (pos < 0)
            {
                // nothing left to parse
                break;
            }
            else if (prefix.endsWith("/"))
            {
                // scan back from just before the prefix's trailing slash to the previous slash
                for (startPos = pos - 2; startPos >= 0; --startPos)
                {
                    char c = chars[startPos];
                    if ('/' == c)
                    {
                        // the server starts right after this slash
                        break;
                    }
                    else if (c > ' ')
                    {
                        // keep going back
                        continue;
                    }
                    else
                    {
                        startPos = -1;
                        break;
                    }
                }

                // -1 means the scan hit whitespace or a control character, or reached the start of
                // the text without a slash. In either case no server is recorded; for example,
                // "example.com/abc" with nothing before it sets none.
                if (-1 != startPos)
                {
                    startPos += 1;
                    setServer(Helpers.substrend(urls, startPos, pos - 1));
                }
            }

            // skip over additional slashes
            for (; pos < size; ++pos)
            {
                // Extra slashes right after the prefix are dropped, so "prefix//CODE" and
                // "prefix/CODE" both yield "CODE".
                if ('/' != chars[pos])
                {
                    break;
                }
            }

            // skip until we hit a white space character
            int beforePos = pos;

            // Left to right, the URL ends at the first character at or below space. Otherwise only
            // trailing blanks are trimmed, and everything up to the end of the text is taken,
            // inner spaces included.
            if (leftToRight)
            {
                for (; pos < size; ++pos)
                {
                    if (chars[pos] <= ' ')
                    {
                        break;
                    }
                }
            }
            else
            {
                for (pos = size; pos > beforePos; --pos)
                {
                    if (chars[pos - 1] > ' ')
                    {
                        break;
                    }
                }
            }

            // anything remaining and possible to parse?
            if (pos > beforePos)
            {
                // The slice is cut from the original urls rather than lc, so parameter values keep
                // their case.
                String sub_str= Helpers.substrend(urls, beforePos, pos);
                boolean result = UrlParser.this.parseQueryString(sub_str);
                found = found || result;
            }

            // advance to next position
            addr = pos;
        }

        return found;
    }

    public boolean parseQueryString(
        String query)
    {
        String paramString = query;
        boolean pathFound = false;
        // Text before the first '?' is stored in _path and also parsed as a bare value. Example:
        // "ABC123?name=Trip" gives the path "ABC123" and the parameter name=Trip.
        int qIndex = query.indexOf('?');
        if (qIndex >= 0)
        {
            _path = Helpers.substrlen(query, 0, qIndex);
            paramString = Helpers.substr(query, qIndex + 1);
            pathFound = parseParameter(_path);
        }
        // Without a '?', the whole string is the parameter list, so a lone "ABC123" reaches
        // parseParameter(String) as a bare value.
        GVector<String> params = Helpers.split(paramString, "&");
        int numParams = params.length();
        boolean found = pathFound;
        for (int i = 0; i < numParams; ++i)
        {
            String param = params.elementAt(i);
            int pos = param.indexOf('=');
            // A piece without '=' is URL-decoded and treated as a bare value. For name=value
            // pieces only the value is decoded; the name is used as written.
            if (pos < 0)
            {
                // parseParameter is called before "|| found", so every parameter is still
                // processed after an earlier one has succeeded.
                found = parseParameter(Helpers.urlDecode(param)) || found;
            }
            else
            {
                String name = Helpers.substrend(param, 0, pos);
                String value = Helpers.urlDecode(Helpers.substr(param, pos + 1));
                found = parseParameter(name, value) || found;
            }
        }
        return found;
    }

    public boolean parseParameter(
        String value)
    {
        // empty?
        boolean parsed = false;
        if (Helpers.isEmpty(value))
        {
            return false;
        }

        // is this a public group or an invite code?
        char first = value.charAt(0);
        // A first character accepted by Invite.isGroupPrefix makes the whole value a public group.
        // Otherwise TicketCode.cleanupInviteCode decides: a null result means the value is not an
        // invite code and is only logged.
        if (Invite.isGroupPrefix(first))
        {
            addPublicGroup(value);
            parsed = true;
        }
        else if (null != (value = TicketCode.cleanupInviteCode(value)))
        {
            Debug.log(3, "[UrlParser] Invite code found: " + value);
            // The list is created on the first code. Codes are kept once each, compared ignoring
            // case, and a repeat returns false because parsed is still false at that point.
            if (null == _inviteCodes)
            {
                _inviteCodes = new GVector<String>();
            }
            else
            {
                int numValues = _inviteCodes.length();
                for (int i = 0; i < numValues; ++i)
                {
                    if (_inviteCodes.elementAt(i).equalsIgnoreCase(value))
                    {
                        // we already have this invite code in our list
                        return parsed;
                    }
                }
            }

            _inviteCodes.addElement(value);
            parsed = true;
        }
        else
        {
            Debug.log(4, "[UrlParser] Unknown value: [" + value + "]");
        }

        return parsed;
    }

    public boolean parseParameter(
        String name,
        String value)
    {
        // check if this is an indexed value
        int nameLength = name.length();
        int digitIndex = nameLength - 1;
        char[] chars = name.toCharArray();
        // Trailing digits are peeled off as an index. "rec_addr2" gives base "rec_addr" and index
        // 2, a name with no trailing digits gets index 1, and an all-digit name such as "12" gives
        // an empty base name with index 12.
        while (digitIndex >= 0)
        {
            char c = chars[digitIndex];
            if (c < '0' || c > '9')
            {
                break;
            }
            --digitIndex;
        }

        if (digitIndex < (nameLength - 1))
        {
            String baseName = Helpers.substrend(name, 0, digitIndex + 1);
            int index = (int)Helpers.toLong(Helpers.substr(name, digitIndex + 1));
            return parseParameter(baseName, index, value);
        }

        // not an indexed value...
        return parseParameter(name, 1, value);
    }

    public boolean parseParameter(
        String name,
        int index,
        String value)
    {
        // Names are matched ignoring case. Every matched branch returns true; only the legacy
        // handler makes use of index.
        boolean parsed = true;
        if (name.equalsIgnoreCase("initial_nickname"))
        {
            _initialNickname = value;
        }
        else if (name.equalsIgnoreCase("initial_avatar"))
        {
            _initialAvatar = value;
        }
        else if (name.equalsIgnoreCase("duration"))
        {
            // The value is stored without scaling, unlike the legacy dur_secs, dur_mins and
            // dur_hrs, which multiply into milliseconds.
            duration = (int)Helpers.toLong(value);
        }
        else if (name.equalsIgnoreCase("recipients"))
        {
            // A later recipients parameter replaces the earlier list. An empty value, non-array
            // JSON or an empty array sets _invites to null, because parseJson or parseInvites
            // returns null.
            _invites = parseInvites(parseJson(value));
        }
        else if (name.equalsIgnoreCase("message"))
        {
            message = value;
        }
        else if (name.equalsIgnoreCase("destination"))
        {
            // parsePlace returns null for non-dictionary input or a place without a location, and
            // that null overwrites any earlier destination.
            destination = parsePlace(parseJson(value));
        }
        else if (name.equalsIgnoreCase("source") || name.equalsIgnoreCase("src"))
        {
            _source = value;
        }
        else if (name.equalsIgnoreCase("name"))
        {
            _name = value;
        }
        else if (name.equalsIgnoreCase("flags"))
        {
            flags = Helpers.toLong(value);
        }
        else if (name.equalsIgnoreCase("callback_package"))
        {
            _callbackPackage = value;
        }
        else if (name.equalsIgnoreCase("callback_action"))
        {
            _callbackAction = value;
        }
        else if (name.equalsIgnoreCase("ret_url"))
        {
            _retUrl = value;
        }
        else if (name.equalsIgnoreCase("ret_cancel_url"))
        {
            _retCancelUrl = value;
        }
        else if (name.equalsIgnoreCase("context"))
        {
            _context = value;
        }
        else if (name.equalsIgnoreCase("launch_mode"))
        {
            _launchMode = value;
        }
        else if (name.equalsIgnoreCase("group"))
        {
            addPublicGroup(value);
        }
        else if (name.equalsIgnoreCase("server"))
        {
            setServer(value);
        }
        else if (name.equalsIgnoreCase("codes"))
        {
            addInviteCodes(parseJson(value));
        }
        else if (name.equalsIgnoreCase("viewer"))
        {
            _viewer = value;
        }
        else if (name.equalsIgnoreCase("screen"))
        {
            _screen = value;
        }
        else if (name.equalsIgnoreCase("log_level"))
        {
            _logLevel = value;
        }
        else if (!applyLegacyParam(name, index, value))
        {
            parsed = false;
            Debug.log(4, "[UrlParser] Unknown name/value pair: [" + name + "]=[" + value + "]");
        }

        return parsed;
    }

    private void setServer(
        String server)
    {
        if (null != server)
        {
            if (0 == server.indexOf("www.", 0))
            {
                _server = Helpers.substr(server, 4);
            }
            else
            {
                _server = server;
            }
        }
    }

    private void addInviteCodes(
        GPrimitive primitive)
    {
        // 1: array primitive
        if (null != primitive && 1 == primitive.type())
        {
            int numRecipients = primitive.size();
            for (int i = 0; i < numRecipients; ++i)
            {
                parseParameter(primitive.get(i).getString());
            }
        }
    }

    private void addPublicGroup(
        String value)
    {
        // Invite.cleanupGroupName runs first, and a null result means nothing is added. Names
        // already present, compared ignoring case, are not added again.
        value = Invite.cleanupGroupName(value, true);
        final int numValues;
        if (null != value)
        {
            if (null != _publicGroups)
            {
                numValues = _publicGroups.size();
                for (int i = 0; i < numValues; ++i)
                {
                    if (_publicGroups.elementAt(i).equalsIgnoreCase(value))
                    {
                        // we already have this code in our list
                        return;
                    }
                }
            }
            else
            {
                _publicGroups = new GVector<String>();
            }

            _publicGroups.addElement(value);
        }
    }

    /**
     * The list is created lazily, so this returns null until at least one code has been accepted.
     * The same holds for getPublicGroups.
     */
    public GArray<String> getInviteCodes()
    {
        return _inviteCodes;
    }

    public GArray<String> getPublicGroups()
    {
        return _publicGroups;
    }

    public String getScreen()
    {
        return _screen;
    }

    public String getSource()
    {
        return _source;
    }

    public String getViewer()
    {
        return _viewer;
    }

    public String getLogLevel()
    {
        return _logLevel;
    }

    public String getServer()
    {
        return _server;
    }

    public String getInitialNickname()
    {
        return _initialNickname;
    }

    public String getInitialAvatar()
    {
        return _initialAvatar;
    }

    public GTicket getTicket()
    {
        // Once a ticket exists it is returned as is, so values parsed after that call are not
        // applied to it. A call that produced no ticket leaves the field null, and the next call
        // builds again.
        if (null != this.ticket)
        {
            return this.ticket;
        }

        if (null != _invites)
        {
            // pull in the invites we found
            int numInvites = _invites.size();
            // A ticket is created only for a non-empty invite list; an empty list is simply
            // cleared.
            if (numInvites > 0 && null == ticket)
            {
                ticket = (GTicketPrivate)BrirotoFactory.createTicket(0, null, null);
            }
            for (int i = 0; i < numInvites; ++i)
            {
                GInvite invite = _invites.elementAt(i);
                ticket.addInvite(invite);
            }
            // Each pending value is reset after use (_invites, message and _name to null, duration
            // to -1), so a repeat call cannot apply it twice.
            _invites = null;
        }

        if (duration >= 0)
        {
            if (null == ticket)
            {
                ticket = (GTicketPrivate)BrirotoFactory.createTicket(0, null, null);
            }
            // Duration, destination and message are applied in separate modify calls, each passing
            // -1 or null for the other two arguments.
            ticket.modify(duration, null, null);
            duration = -1;
        }

        if (null != destination)
        {
            if (null == ticket)
            {
                ticket = (GTicketPrivate)BrirotoFactory.createTicket(0, null, null);
            }
            ticket.modify(-1, null, destination);
            destination = null;
        }

        if (null != message)
        {
            if (null == ticket)
            {
                ticket = (GTicketPrivate)BrirotoFactory.createTicket(0, null, null);
            }
            ticket.modify(-1, message, null);
            message = null;
        }

        if (null != _name)
        {
            if (null == ticket)
            {
                ticket = (GTicketPrivate)BrirotoFactory.createTicket(0, null, null);
            }
            ticket.setName(_name);
            _name = null;
        }

        // Legacy destination and recipient values are merged into the same ticket; applyPending
        // creates the ticket itself if none exists yet.
        applyPending();

        // do we have a ticket?
        if (null != ticket)
        {
            // what is the source?
            if (!Helpers.isEmpty(_source))
            {
                ticket.setSource(_source);
            }
            else if (!Helpers.isEmpty(_retUrl))
            {
                int pos = _retUrl.indexOf(':');
                String source = Helpers.staticString("url_");
                if (-1 != pos)
                {
                    source += Helpers.substrlen(_retUrl, 0, pos);
                }
                else
                {
                    source += _retUrl;
                }
                ticket.setSource(source);
            }
            else
            {
                ticket.setSource(GCP.SOURCE_URL());
            }

            // do we have any parameters to attach?
            final long KEY_FLAGS = 281474976710659L;
            final long KEY_RETURN_URL = 281474976710657L;
            final long KEY_RETURN_CANCEL_URL = 281474976710658L;
            final long KEY_CALLBACK_PACKAGE = 281474976710660L;
            final long KEY_CALLBACK_ACTION = 281474976710661L;
            final long KEY_LAUNCH_MODE = 281474976710662L;
            final long KEY_CONTEXT = 281474976710663L;

            // The flags value is attached on every ticket, 0 unless a flags parameter set it; the
            // other context values are attached only when non-empty.
            ticket.associateContext(KEY_FLAGS, new Long(flags));
            if (!Helpers.isEmpty(_retUrl)) { ticket.associateContext(KEY_RETURN_URL, _retUrl); }
            if (!Helpers.isEmpty(_retCancelUrl)) { ticket.associateContext(KEY_RETURN_CANCEL_URL, _retCancelUrl); }
            if (!Helpers.isEmpty(_callbackPackage)) { ticket.associateContext(KEY_CALLBACK_PACKAGE, _callbackPackage); }
            if (!Helpers.isEmpty(_callbackAction)) { ticket.associateContext(KEY_CALLBACK_ACTION, _callbackAction); }
            if (!Helpers.isEmpty(_launchMode)) { ticket.associateContext(KEY_LAUNCH_MODE, _launchMode); }
            if (!Helpers.isEmpty(_context)) { ticket.associateContext(KEY_CONTEXT, _context); }
        }

        // Null when nothing that creates a ticket was parsed.
        return ticket;
    }

    public static String cleanupBaseUrl(
        String baseUrl)
    {
        if (Helpers.isEmpty(baseUrl))
        {
            return null;
        }
        String result = baseUrl.trim();
        if (Helpers.isEmpty(result))
        {
            return null;
        }

        // pull out any path from this if one was specified
        int slashIndex = result.indexOf('/');
        if (0 == slashIndex)
        {
            return null;
        }
        if (-1 != slashIndex)
        {
            result = Helpers.substrlen(result, 0, slashIndex);
        }

        // make sure we have a valid host
        char[] chars = result.toCharArray();
        slashIndex = -1;
        int size = result.length();

        // slashIndex is reused here to hold the position of the last '.'.
        for (int i = (size - 1); i >= 0; --i)
        {
            char c = chars[i];
            if ('.' == c)
            {
                slashIndex = i;
                break;
            }
        }

        // did we find a '.' and is it followed by at least 2 other characters
        if (-1 != slashIndex && size - slashIndex > 2)
        {
            return result;
        }

        // nope, this isn't valid
        return null;
    }

    /**
     * None of these three builders validates its input; a null baseUrl becomes the text "null"
     * through string concatenation.
     */
    public static String prepareBaseUrlConfig(
        String baseUrl)
    {
        return Helpers.filenameEncode(baseUrl + "/v2/");
    }

    public static String prepareBaseUrlServer(
        String baseUrl)
    {
        return baseUrl + StaticConfig.BASE_URL_SUFFIX();
    }

    public static String prepareAuthUrlServer(
        String baseUrl)
    {
        return baseUrl + Helpers.staticString("/");
    }

    private static GVector<GInvite> parseInvites(
        GPrimitive primitive)
    {
        if (null == primitive)
        {
            return null;
        }
        // The size is read before the type check; non-array input or an empty array returns null
        // rather than an empty vector.
        int numInvites = primitive.size();
        // 1: array primitive
        if (1 != primitive.type() || 0 == numInvites)
        {
            return null;
        }
        GVector<GInvite> result = new GVector<GInvite>(numInvites);
        for (int i = 0; i < numInvites; ++i)
        {
            // Entries that are not dictionaries, lack a type, or are rejected by the factory are
            // skipped, so the result can be shorter than the array or even empty.
            GPrimitive dict = primitive.get(i);
            // 2: dictionary primitive
            if (2 != dict.type())
            {
                continue;
            }
            String typeStr = dict.getString(Helpers.staticString("type"));
            if (Helpers.isEmpty(typeStr))
            {
                continue;
            }
            int type = Invite.parseType(typeStr);
            String subtype = dict.getString(Helpers.staticString("subtype"));
            String name = dict.getString(Helpers.staticString("name"));
            String address = dict.getString(Helpers.staticString("address"));
            GInvite invite = BrirotoFactory.createInvite(type, subtype, name, address);
            if (null == invite)
            {
                continue;
            }
            // create_only is set only when the key is present, so a missing key leaves the
            // invite's own default in place.
            if (dict.hasKey(Helpers.staticString("create_only")))
            {
                boolean createOnly = dict.getBool(Helpers.staticString("create_only"));
                ((GInvitePrivate)invite).setCreateOnly(createOnly);
            }

            String brand = dict.getString(Helpers.staticString("brand"));
            invite.setBrand(brand);

            String reference = dict.getString(Helpers.staticString("reference"));
            invite.setReference(reference);

            // parse the request
            GPrimitive ticketPrimitive = dict.get(Helpers.staticString("request"));
            // A nested "request" dictionary becomes the invite's request ticket. parseTicket in
            // turn calls parseInvites for its recipients, so requests can nest to any depth the
            // JSON has.
            GTicket ticket = parseTicket(ticketPrimitive);
            if (null != ticket)
            {
                invite.setRequestTicket(ticket);
            }

            result.addElement(invite);
        }
        return result;
    }


    private static GPrimitive parseJson(String value)
    {
        // An empty value returns null without calling the serializer.
        if (Helpers.isEmpty(value))
        {
            return null;
        }
        return JsonSerializer.toPrimitive(value);
    }

    private static GTicket parseTicket(GPrimitive primitive)
    {
        // 2: dictionary primitive
        if (null == primitive || 2 != primitive.type())
        {
            return null;
        }
        // duration, message and destination go straight into createTicket. The name is set only
        // when non-empty, and a missing or invalid recipients entry adds no invites.
        int duration = (int)primitive.getLong(Helpers.staticString("duration"));
        String message = primitive.getString(Helpers.staticString("message"));
        GPlace destination = parsePlace(primitive.get(Helpers.staticString("destination")));
        GTicket ticket = BrirotoFactory.createTicket(duration, message, destination);
        String name = primitive.getString(Helpers.staticString("name"));
        if (!Helpers.isEmpty(name))
        {
            ticket.setName(name);
        }
        GVector<GInvite> invites = parseInvites(primitive.get(Helpers.staticString("recipients")));
        int numInvites = (null != invites) ? invites.length() : 0;
        for (int i = 0; i < numInvites; ++i)
        {
            GInvite invite = invites.at(i);
            ticket.addInvite(invite);
        }
        return ticket;
    }

    private static GPlace parsePlace(GPrimitive primitive)
    {
        // 2: dictionary primitive
        if (null == primitive || 2 != primitive.type())
        {
            return null;
        }
        double latitude = primitive.getDouble(Helpers.staticString("latitude"));
        double longitude = primitive.getDouble(Helpers.staticString("longitude"));
        String name = primitive.getString(Helpers.staticString("name"));
        GPlace place = BrirotoFactory.createPlace(latitude, longitude, name);
        // A place the factory reports as having no location is discarded, so callers get null for
        // both bad input and missing coordinates.
        if (!place.hasLocation())
        {
            return null;
        }
        return place;
    }

    private String _name;
    /**
     * Set from the text before '?' in parseQueryString.
     */
    private String _path;
    private String _retUrl;
    private String _retCancelUrl;
    private String _source;
    private String _callbackPackage;
    private String _callbackAction;
    private String _launchMode;
    private String _context;
    private long flags;
    /**
     * Created on the first accepted value; null until then.
     */
    private GVector<String> _inviteCodes;
    /**
     * Pending invites from the recipients parameter, consumed and cleared by getTicket.
     */
    private GVector<GInvite> _invites;
    private GPlace destination;
    private GVector<String> _publicGroups;
    private String _server;
    private String _initialNickname;
    private String _initialAvatar;
    private String _viewer;
    private String _screen;
    private String _logLevel;
}
