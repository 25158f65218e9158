/*
 * Keeps the state for the older URL parameter format and turns it into ticket data.
 * applyLegacyParam records recipient fields by numeric index, durations converted to milliseconds,
 * destination parts and the message. applyPending, which UrlParser.getTicket calls, builds a place
 * and invites from that state and adds them to the shared ticket, creating it if needed. The
 * message, ticket and duration fields are also written by the subclass from modern parameters, so
 * both formats feed one ticket. Each pending group is cleared after processing, even when invalid,
 * so it is applied at most once.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Comparator;

public class UrlParserDepr implements GCommon
{
    protected boolean applyLegacyParam(
        String name,
        int index,
        String value)
    {
        // for legacy values
        boolean parsed = true;
        // The index groups rec_* values into one recipient: "rec_type2=sms&rec_addr2=..." fill the
        // same entry, while unnumbered names share index 1.
        if (name.equalsIgnoreCase("rec_type"))
        {
            getRecipient(index).type = value;
        }
        else if (name.equalsIgnoreCase("rec_addr"))
        {
            getRecipient(index).address = value;
        }
        else if (name.equalsIgnoreCase("rec_name"))
        {
            getRecipient(index)._name = value;
        }
        else if (name.equalsIgnoreCase("dur_secs"))
        {
            // Converted to milliseconds with an int cast; for example, dur_mins=5 gives 5 * 60 *
            // 1000 = 300000.
            duration = (int)(Helpers.toLong(value) * 1000);
        }
        else if (name.equalsIgnoreCase("dur_mins"))
        {
            duration = (int)(Helpers.toLong(value) * 60 * 1000);
        }
        else if (name.equalsIgnoreCase("dur_hrs"))
        {
            duration = (int)(Helpers.toLong(value) * 60 * 60 * 1000);
        }
        else if (name.equalsIgnoreCase("dest_type"))
        {
            // The dest_* parts are only recorded here; they are combined into a place in
            // applyPending.
            destType = value;
        }
        else if (name.equalsIgnoreCase("dest_addr"))
        {
            destAddress = value;
        }
        else if (name.equalsIgnoreCase("dest_name"))
        {
            destName = value;
        }
        else if (name.equalsIgnoreCase("msg_text"))
        {
            // Writes the same message field as the modern "message" parameter, so the one parsed
            // last wins.
            message = value;
        }
        else
        {
            parsed = false;
        }

        return parsed;
    }

    protected void applyPending()
    {
        // do we have pending destination stuff?
        if (null != destType || null != destAddress || null != destName)
        {
            // which type of destination?
            if (Helpers.isEmpty(destType) || destType.equalsIgnoreCase("geo"))
            {
                // Parentheses are removed and the address is split on commas, so "(48.1,11.5)" and
                // "48.1,11.5" both work. Any count other than two parts leaves both coordinates
                // NaN.
                if (!Helpers.isEmpty(destAddress))
                {
                    double lat = Double.NaN;
                    double lng = lat;
                    GVector<String> coords = Helpers.split(destAddress.replace("(", "").replace(")", ""), ",");
                    if (2 == coords.length())
                    {
                        lat = Helpers.toDouble(coords.elementAt(0));
                        lng = Helpers.toDouble(coords.elementAt(1));
                    }

                    GPlacePrivate place = (GPlacePrivate)BrirotoFactory.createPlace(lat, lng, null);
                    if (place.hasLocation())
                    {
                        if (null == destName)
                        {
                            // Without a dest_name, the place is named from both coordinates at 5
                            // places, joined by ", ".
                            destName = Helpers.toString(lat, 5) + ", " + Helpers.toString(lng, 5);
                        }
                        place.setName(destName);

                        // set it on our ticket
                        if (null == ticket)
                        {
                            ticket = (GTicketPrivate)BrirotoFactory.createTicket(0, null, null);
                        }
                        ticket.modify(-1, null, place);
                    }
                    else
                    {
                        Debug.log(4, "[UrlParser] Destination has invalid address: " + destAddress);
                    }
                }
                else
                {
                    Debug.log(4, "[UrlParser] Destination has no address");
                }
            }
            else
            {
                // this is an unknown destination type
                Debug.log(4, "[UrlParser] Unknown destination type: " + destType);
            }
            // regardless of whether this was valid or not, we're done processing
            // so just clean up
            destType = null;
            destAddress = null;
            destName = null;
        }

        if (null != parsedRecipients)
        {
            // sort the recipients so our ordering is as intended
            parsedRecipients.sort(new IndexedRecipient.RecipientIndexComparator());
            // Sorting by index makes the invite order follow the parameter numbers, such as rec_*1
            // before rec_*3, whatever order they had in the URL.
            int numRecipients = parsedRecipients.length();
            for (int i = 0; i < numRecipients; ++i)
            {
                // determine what type of leg this was
                ParsedRecipient recipient = parsedRecipients.elementAt(i);
                int type;
                if (!Helpers.isEmpty(recipient.type))
                {
                    if (recipient.type.equalsIgnoreCase("email"))
                    {
                        type = 2;
                    }
                    else if (recipient.type.equalsIgnoreCase("sms"))
                    {
                        type = 3;
                    }
                    else if (recipient.type.equalsIgnoreCase("twitter"))
                    {
                        type = 4;
                    }
                    else if (recipient.type.equalsIgnoreCase("facebook"))
                    {
                        type = 5;
                    }
                    else if (recipient.type.equalsIgnoreCase("evernote"))
                    {
                        type = 10;
                    }
                    else if (recipient.type.equalsIgnoreCase("share"))
                    {
                        type = 8;
                    }
                    else if (recipient.type.equalsIgnoreCase("clipboard"))
                    {
                        type = 9;
                    }
                    else if (recipient.type.equalsIgnoreCase("link"))
                    {
                        type = 6;
                    }
                    else if (recipient.type.equalsIgnoreCase("group"))
                    {
                        type = 7;
                    }
                    else if (recipient.type.equalsIgnoreCase("account"))
                    {
                        type = 1;
                    }
                    else
                    {
                        // unknown type
                        Debug.log(4, "[UrlParser] ParsedRecipient has unknown type: " + recipient.type);
                        continue;
                    }
                }
                else
                {
                    // A recipient with no type gets type 0; unknown types are logged and skipped.
                    type = 0;
                }

                // email, sms, share, group and account recipients need an address
                if ((2 == type || 3 == type || 8 == type || 7 == type || 1 == type) && Helpers.isEmpty(recipient.address))
                {
                    Debug.log(4, "[UrlParser] ParsedRecipient has no address");
                    continue;
                }

                // twitter and facebook recipients carry no address or name
                if (5 == type || 4 == type)
                {
                    recipient.address = null;
                    recipient._name = null;
                }

                // create the invite and add it to a ticket
                GInvite invite = BrirotoFactory.createInvite(type, recipient._name, recipient.address);
                // The ticket may already exist from getTicket or from the destination step above,
                // and these invites are added to it.
                if (null == ticket)
                {
                    ticket = (GTicketPrivate)BrirotoFactory.createTicket(0, null, null);
                }
                ticket.addInvite(invite);
            }

            // done processing
            parsedRecipients = null;
        }
    }

    private ParsedRecipient getRecipient(
            int index)
    {
        // Linear search by index. A missing index gets a new IndexedRecipient appended, so entries
        // stay in first-seen order until applyPending sorts them.
        if (null == parsedRecipients)
        {
            parsedRecipients = new GVector<ParsedRecipient>();
        }
        int numRecipients = parsedRecipients.length();
        for (int i = 0; i < numRecipients; ++i)
        {
            ParsedRecipient recipient = parsedRecipients.elementAt(i);
            if (recipient.index == index)
            {
                return recipient;
            }
        }

        IndexedRecipient recipient = new IndexedRecipient(index);
        parsedRecipients.addElement(recipient);
        return recipient;
    }

    protected static class ParsedRecipient implements GCommon
    {
        public String type;
        public String address;
        public String _name;
        public int index;
    }

    private static class IndexedRecipient extends ParsedRecipient
    {
        public IndexedRecipient(int index)
        {
            this.index = index;
        }

        private interface RecipientComparator extends Comparator<ParsedRecipient>
        {
        }

        public static class RecipientIndexComparator implements RecipientComparator
        {
            @Override
            public int compare(ParsedRecipient obj1, ParsedRecipient obj2)
            {
                return compareIndex(obj1, obj2);
            }

            /**
             * Sorts ascending by index; getRecipient keeps indexes unique, so no two entries
             * compare as 0.
             */
            public int compareIndex(ParsedRecipient a1, ParsedRecipient a2)
            {
                return a1.index - a2.index;
            }
        }
    }

    protected String message;
    protected String destType;
    protected String destAddress;
    protected String destName;
    protected GTicketPrivate ticket;
    protected GVector<ParsedRecipient> parsedRecipients;
    /**
     * The UrlParser constructor sets -1 to mean unset, and the legacy dur_* parameters store
     * milliseconds here.
     */
    protected int duration;
}
