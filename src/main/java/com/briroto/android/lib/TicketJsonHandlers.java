/*
 * Fills a ticket from a JSON object by means of a handler stack. TicketHandler reads the ticket's
 * top-level fields and pushes helper handlers for the nested "destination" object and the
 * "invites" array; each helper pops itself when its part ends. The destination is set on the
 * ticket as soon as its object closes, while parsed invites are held in a local vector and added
 * to the ticket only when the ticket object closes. Matching relies on currentKey holding the key
 * of the pair being parsed.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;

class TicketJsonHandlers
{
    /*--------------------------------------------------------------------------------------------
     * Construction
     *--------------------------------------------------------------------------------------------*/

    private static class InvitesHandler extends JsonResponseHandler
    {
        /**
         * The vector is the one owned by the TicketHandler that created this handler, so invites
         * appended here become visible to it.
         */
        public InvitesHandler(GJsonHandlerStack jsonStack, GVector<GInvitePrivate> invites)
        {
            // Prepare for parsing
            this.jsonStack = jsonStack;
            _invites = invites;
        }

        /*----------------------------------------------------------------------------------------
         * JSON Parsing Helpers
         *----------------------------------------------------------------------------------------*/

        @Override
        public boolean startObject(int depth)
        {
            switch (depth)
            {
                // Each object at depth 3 starts a new invite, which endObject appends at the same
                // depth. Fields are read only at that depth, so values nested deeper inside an
                // invite are ignored.
                case 3:
                    invite = new Invite();
                    break;
            }
            return true;
        }

        @Override
        public boolean endObject(int depth)
        {
            switch (depth)
            {
                case 3:
                    _invites.addElement(invite);
                    invite = null;
                    break;
            }
            return true;
        }

        @Override
        public boolean endArray(int depth)
        {
            switch (depth)
            {
                // The array closing at depth 2 ends the invites list, so this handler removes
                // itself and parsing returns to the handler below it.
                case 2:
                    // We are all done
                    jsonStack.popHandler();
                    break;
            }
            return true;
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive pValue)
        {
            switch (depth)
            {
                case 3:
                    if (currentKey.equals("type"))
                    {
                        // Extract the string
                        String scratch = pValue.getString(true);
                        // Only the type is converted, through Invite.parseType; subtype, name and
                        // address are stored as strings.
                        invite.setType(Invite.parseType(scratch));
                    }
                    else if(currentKey.equals("subtype"))
                    {
                        invite.setSubtype(pValue.ownString(false));
                    }
                    else if (currentKey.equals("name"))
                    {
                        invite.setName(pValue.ownString(false));
                    }
                    else if (currentKey.equals("address"))
                    {
                        invite.setAddress(pValue.ownString(false));
                    }
                    break;
            }
            return true;
        }

        // Array under construction
        private GVector<GInvitePrivate> _invites;

        // Under construction invite
        private GInvitePrivate invite;
    }

    private static class DestinationHandler extends JsonResponseHandler
    {
        public DestinationHandler(GJsonHandlerStack jsonStack, TicketHandler ticketHandler)
        {
            // Prepare for parsing
            this.jsonStack = jsonStack;
            this.ticketHandler = ticketHandler;

            // Initialize the latitude and longitude
            latitude = 0.0;
            // A missing "lat" or "lng" leaves that coordinate at 0.0, and a missing "name" leaves
            // the name null.
            longitude = 0.0;
        }

        @Override
        public boolean endObject(int depth)
        {
            switch (depth)
            {
                // The destination is built only when its object closes, so "name", "lat" and "lng"
                // may arrive in any order.
                case 1:
                    // Create the destination object
                    ticketHandler.ticket.setDestination(new Destination(latitude, longitude, _name));

                    // All done
                    jsonStack.popHandler();
                    break;
            }
            return true;
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive pValue)
        {
            switch (depth)
            {
                case 1:
                    if (currentKey.equals("name"))
                    {
                        _name = pValue.ownString(false);
                    }
                    else if (currentKey.equals("lat"))
                    {
                        latitude = pValue.getDouble();
                    }
                    else  if (currentKey.equals("lng"))
                    {
                        longitude = pValue.getDouble();
                    }
                    break;
            }
            return true;
        }

        // Pointer back to ticket
        private TicketHandler ticketHandler;

        // Temporary values we collect
        private String _name;
        private double latitude;
        private double longitude;
    }

    public static class TicketHandler extends JsonResponseHandler
    {
        public TicketHandler(GJsonHandlerStack jsonStack, GTicketPrivate ticket)
        {
            // Prepare for parsing
            this.jsonStack = jsonStack;
            this.ticket = ticket;
            invites = new GVector<GInvitePrivate>();
        }

        /*----------------------------------------------------------------------------------------
         * JSON Parsing Helpers
         *----------------------------------------------------------------------------------------*/

        @Override
        public boolean startObject(int depth)
        {
            switch (depth)
            {
                case 2:
                    // Only a depth-2 object under the key "destination" gets a helper; other
                    // nested objects are passed over by this handler.
                    if (currentKey.equals("destination"))
                    {
                        // The helper receives this handler so that it can reach the ticket when it
                        // builds the destination.
                        jsonStack.pushHandler(new DestinationHandler(jsonStack, Helpers.wrapThis(this)), 1);
                    }
                    break;
            }
            return true;
        }

        @Override
        public boolean startPair(int depth, String pKey)
        {
            // Remember our current string
            currentKey = pKey;

            // Look for the invites array
            if ((1 == depth) && currentKey.equals("invites"))
            {
                // The invites handler is pushed when the key is seen, before the array value
                // starts.
                jsonStack.pushHandler(new InvitesHandler(jsonStack, invites), 1);
            }
            return true;
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive pValue)
        {
            // Decode a primitive
            if (1 == depth) {
                // Look for our key
                if (currentKey.equals("message"))
                {
                    ticket.setMessage(pValue.ownString(false));
                }
                else if (currentKey.equals("duration"))
                {
                    // The duration is read as a long and narrowed to int.
                    ticket.setDuration((int)pValue.getLong());
                }
                else if (currentKey.equals("no_reply"))
                {
                    ticket.setRequestNoReply(pValue.getBool());
                }
                else if (currentKey.equals("scenario"))
                {
                    ticket.setRequestScenario(pValue.ownString(true));
                }
            }
            return true;
        }

        @Override
        public boolean endObject(int depth)
        {
            // Have we reached the end of this object?
            if (1 == depth)
            {
                // Add the invites
                int size = invites.size();
                // Invites are added in the order they appeared in the array.
                for (int ii = 0; ii < size; ++ii)
                {
                    // Add each one to the list
                    GInvitePrivate invite = invites.elementAt(ii);
                    // Because invites are added only here, after the whole object has been read, a
                    // ticket receives invites only from an object that reached its closing brace.
                    ticket.addInviteCore(invite);
                }

                // All done with this
                jsonStack.popHandler();
            }
            return true;
        }

        // The ticket we are filling in
        public GTicketPrivate ticket;

        // Temporary invite
        private GVector<GInvitePrivate> invites;
    }
}
