package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Writes a ticket out as the URL parameters that UrlParser reads back (duration, message, name,
 * destination, recipients, ret_url, ret_cancel_url).
 */
class UrlGenerator
{
    /**
     * @param briroto the SDK the ticket belongs to
     * @param withRecipients whether the ticket's invites go out as "recipients"
     * @param separator the character put between parameters
     * @param retUrl the URL to return to when done, or null
     * @param retCancelUrl the URL to return to when cancelled, or null
     * @return the parameters, values URL-encoded, without a leading separator
     */
    public static String generateReturnUri(GBrirotoPrivate briroto, boolean withRecipients, char separator,
            GTicket ticket, String retUrl, String retCancelUrl)
    {
        StringBuilder sb = new StringBuilder(256);

        if (null != ticket)
        {
            append(sb, separator, Helpers.staticString("duration"), Helpers.toString((long)ticket.getDuration()));
            append(sb, separator, Helpers.staticString("message"), ticket.getMessage());
            append(sb, separator, Helpers.staticString("name"), ticket.getName());

            // The destination travels as JSON, only when it has a location
            GPlace destination = ticket.getDestination();
            // A destination without a location is left out entirely, even when it has a name.
            if ((null != destination) && destination.hasLocation())
            {
                GPrimitive place = new Primitive(2);
                place.put(Helpers.staticString("latitude"), destination.getLatitude());
                place.put(Helpers.staticString("longitude"), destination.getLongitude());
                if (!Helpers.isEmpty(destination.getName()))
                {
                    place.put(Helpers.staticString("name"), destination.getName());
                }
                // The JSON is URL-encoded like any other value.
                append(sb, separator, Helpers.staticString("destination"), JsonSerializer.toString(place));
            }

            if (withRecipients)
            {
                GArray<GInvite> invites = ticket.getInvites();
                // With a null or empty invite list, no "recipients" parameter is written.
                int count = (null != invites) ? invites.length() : 0;
                if (count > 0)
                {
                    GPrimitive recipients = new Primitive(1);
                    for (int i = 0; i < count; ++i)
                    {
                        GInvite invite = invites.at(i);
                        GPrimitive recipient = new Primitive(2);
                        // The type is always put; subtype, name and address are put only when
                        // non-empty.
                        recipient.put(Helpers.staticString("type"), InviteRules.typeToString(invite.getType()));
                        putIfSet(recipient, Helpers.staticString("subtype"), invite.getSubtype());
                        putIfSet(recipient, Helpers.staticString("name"), invite.getName());
                        putIfSet(recipient, Helpers.staticString("address"), invite.getAddress());
                        recipients.put(recipient);
                    }
                    append(sb, separator, Helpers.staticString("recipients"), JsonSerializer.toString(recipients));
                }
            }
        }

        // These are written even without a ticket, so the result can consist of only these two
        // parameters.
        append(sb, separator, Helpers.staticString("ret_url"), retUrl);
        append(sb, separator, Helpers.staticString("ret_cancel_url"), retCancelUrl);

        return sb.toString();
    }

    /**
     * Appends name=value with the value URL-encoded; empty values are left out.
     */
    private static void append(StringBuilder sb, char separator, String name, String value)
    {
        if (!Helpers.isEmpty(value))
        {
            // The separator goes only between parameters. For example, with '&' the result reads
            // "duration=60&ret_url=...".
            if (sb.length() > 0)
            {
                sb.append(separator);
            }
            sb.append(name);
            sb.append('=');
            // Only the value is encoded; names are written as given.
            sb.append(Helpers.urlEncode(value));
        }
    }

    private static void putIfSet(GPrimitive target, String key, String value)
    {
        if (!Helpers.isEmpty(value))
        {
            target.put(key, value);
        }
    }
}
