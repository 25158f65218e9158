package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * JSON handlers for a ticket object, its {@code properties} and its {@code invites}.
 */
class InviteListParser
{
    /**
     * Handler used to read ticket properties from the JSON
     */
    private static class PropertiesHandler extends TicketInviteHandler.PropertyHandler
    {
        //
        // Constructor
        //
        public PropertiesHandler(
            GJsonHandlerStack jsonStack,
            GTicketPrivate ticket)
        {
            // Set member variables
            this.jsonStack = jsonStack;
            _ticket = ticket;
        }

        //
        // Overrides
        //
        @Override
        public void onProperty(GPrimitive prim)
        {
            // Check value (64 is the null primitive type)
            if ((prim != null) && (64 != prim.type()))
            {
                // Add external property to data source
                _ticket.setPropertyData(new DataValue(scope, propertyId, propertyName, prim));

                // Is this "core" ticket data, or additional information?
                if (0 == propertyId)
                {
                    // Is this the message property?
                    if (propertyName.equals("message"))
                    {
                        // Parse message and update
                        String message = prim.getString();
                        _ticket.setMessage(message);
                    }
                    // Or is this the destination property?
                    else if (propertyName.equals("destination"))
                    {
                        // Initialize members
                        double lat = prim.getDouble(Helpers.staticString("lat"));
                        double lng = prim.getDouble(Helpers.staticString("lng"));
                        String name = prim.getString(Helpers.staticString("name"));

                        // Create destination
                        Destination dest = new Destination(lat, lng, name);

                        // Update ticket destination
                        _ticket.setDestination(dest);
                    }
                    // Or is this the app property?
                    else if (propertyName.equals("app"))
                    {
                        // Initialize members
                        String id = prim.getString(Helpers.staticString("id"));
                        String name = prim.getString(Helpers.staticString("name"));
                        String icon = prim.getString(Helpers.staticString("icon"));

                        // Update ticket owner
                        _ticket.setOwner(new AppProfileImpl(id, name, icon));
                    }
                    else if (propertyName.equals("travel_mode"))
                    {
                        // Parse the travel mode out, and update ticket
                        int type = TravelMode.parseType(prim.getString(Helpers.staticString("type")));
                        GPrimitive settings = prim.get(Helpers.staticString("settings"));
                        _ticket.setTravelMode(new TravelMode(type, settings));
                    }
                    // Or is this the eta property?
                    else if (propertyName.equals("eta"))
                    {
                        // Update eta
                        long eta_ts = prim.getLong(Helpers.staticString("eta_ts"));
                        long eta = prim.getLong(Helpers.staticString("eta"));

                        // Update ETA
                        _ticket.setEta(eta_ts, eta);
                    }
                    // Or did the ticket get completed?
                    else if (propertyName.equals("completed"))
                    {
                        // Update completed state
                        _ticket.setCompleted();
                    }
                    // Or is this the visibility property?
                    else if (propertyName.equals("visibility"))
                    {
                        // Update ticket's visibility
                        _ticket.visibilityChanged();
                    }
                }
            }
        }

        //
        // Members
        //
        private GTicketPrivate _ticket;
    }

    /**
     * A handler for the invites list and the information of each invite
     */
    private static class InviteListHandler extends JsonResponseHandler
    {
        /**
         * Create new invite list handler
         */
        public InviteListHandler(GJsonHandlerStack jsonStack, GVector<GInvitePrivate> invites)
        {
            // Call out to superclass
            super();

            // Store stack and target invite object
            this.jsonStack = jsonStack;
            _invites = invites;
        }

        //
        // Overrides
        //
        @Override
        public boolean startObject(int flags)
        {
            // Is this a new invite object?
            if (3 == flags)
            {
                // A new invite begins at depth 3; every depth 3 field below writes into it, so it
                // must exist first.
                _currentInvite = new Invite();
            }
            // Or is this the reply ticket?
            else if (currentKey.equals("reply"))
            {
                // Create a new ticket
                _requestTicket = new SelfTicketImpl(false);
                // The reply ticket is parsed by its own handler pushed on the stack, which pops
                // itself at its end.
                TicketJsonHandlers.TicketHandler handler = new TicketJsonHandlers.TicketHandler(jsonStack, _requestTicket);
                jsonStack.pushHandler(handler, 1);
            }

            // All done, indicate success
            return true;
        }

        @Override
        public boolean endObject(int flags)
        {
            switch (flags)
            {
                case 1:
                    // Pop our handler off the stack
                    jsonStack.popHandler();
                    break;

                case 3:
                    // Anything to do for requestTicket?
                    if (null != _requestTicket)
                    {
                        // Add ticket to invite
                        _currentInvite.setRequestTicket(_requestTicket);
                        // Cleared so the next invite does not inherit this reply ticket.
                        _requestTicket = null;
                    }

                    // Apply this invite
                    InvitesSyncJob.applyInviteChanges(_currentInvite, _viewerUsers, _viewingUsers);
                    // The viewer captures belong to a single invite and are reset so they do not
                    // leak into the next one.
                    _viewerUsers = null;
                    _viewingUsers = null;

                    // Add to invites
                    _invites.addElement(_currentInvite);
                    _currentInvite = null;
                    break;
            }

            // All done
            return true;
        }

        @Override
        public boolean startPair(int flags, String key)
        {
            currentKey = key;
            // Only keys at invite depth start a viewer capture; the capture handler consumes the
            // whole nested value.
            if (3 == flags)
            {
                // Does this object have a viewer users list?
                if (currentKey.equals("viewer_users"))
                {
                    // Create new capture handler
                    _viewerUsers = new JsonSerializer.PrimitiveCapture(jsonStack, flags);
                    jsonStack.pushHandler(_viewerUsers);
                }
                // Or does this object have a viewing users list?
                else if (currentKey.equals("viewing_users"))
                {
                    // Create new capture handler
                    _viewingUsers = new JsonSerializer.PrimitiveCapture(jsonStack, flags);
                    jsonStack.pushHandler(_viewingUsers);
                }
            }

            return true;
        }

        @Override
        public boolean primitive(int flags, GJsonPrimitive prim)
        {
            // Check flags 
            switch (flags)
            {
                case 3:
                    // Is this the id property?
                    if (currentKey.equals("id"))
                    {
                        // Retrieve id
                        String code = prim.ownString(true);
                        // Invite codes are normalized before being stored.
                        _currentInvite.setCode(TicketCode.cleanupInviteCode(code));
                    }
                    else if (currentKey.equals("url"))
                    {
                        String url = prim.ownString(true);
                        _currentInvite.setUrl(url);
                    }
                    else if (currentKey.equals("text"))
                    {
                        String text = prim.ownString(false);
                        _currentInvite.setText(text);
                    }
                    // Or is this the status property?
                    else if (currentKey.equals("status"))
                    {
                        // Update status
                        String state_string = prim.getString(true);
                        _currentInvite.setState(Invite.parseState(state_string));
                    }
                    // Or is this the created property?
                    else if (currentKey.equals("created"))
                    {
                        // Update created time
                        _currentInvite.setCreatedTime(prim.getLong());
                    }
                    // Or is this the last view property?
                    else if (currentKey.equals("last_view"))
                    {
                        // Update last view time
                        _currentInvite.setLastViewTime(prim.getLong());
                    }
                    // Or is this the viewers property?
                    else if (currentKey.equals("viewers"))
                    {
                        // Update viewers
                        _currentInvite.setViewers((int) prim.getLong());
                    }
                    // Or is this the viewing property?
                    else if (currentKey.equals("viewing"))
                    {
                        // Update viewing
                        _currentInvite.setViewing((int) prim.getLong());
                    }
                    // Or is this the visible property?
                    else if (currentKey.equals("visible"))
                    {
                        // Is this visible to all?
                        String vstr = prim.getString(true);
                        // Visibility is only ever set true here; any other value leaves the
                        // invite's default.
                        if (vstr.equals("all"))
                        {
                            _currentInvite.setVisible(true);
                        }
                    }
                    else if (currentKey.equals("reference"))
                    {
                        String reference = prim.ownString(true);
                        _currentInvite.setReference(reference);
                    }
                    break;

                // Depth 4 keys come from an object nested inside the invite and share one flat set
                // of fields.
                case 4:
                    // Is this the type property?
                    if (currentKey.equals("type"))
                    {
                        // Update type
                        String type_string = prim.getString(true);
                        _currentInvite.setType(Invite.parseType(type_string));
                    }
                    // Or is this the subtype property?
                    else if (currentKey.equals("subtype"))
                    {
                        // Update subtype
                        String subtype = prim.ownString(false);
                        _currentInvite.setSubtype(subtype);
                    }
                    // Or is this the name property?
                    else if (currentKey.equals("name"))
                    {
                        // Update name
                        String name = prim.ownString(false);
                        _currentInvite.setName(name);
                    }
                    // Or is this the address property?
                    else if (currentKey.equals("address"))
                    {
                        // Update address
                        String address = prim.ownString(false);
                        _currentInvite.setAddress(address);
                    }
                    break;
            }

            // All done
            return true;
        }

        //
        // Members
        //
        private GVector<GInvitePrivate> _invites;

        private GInvitePrivate _currentInvite;
        private GTicketPrivate _requestTicket;

        private JsonSerializer.PrimitiveCapture _viewerUsers;
        private JsonSerializer.PrimitiveCapture _viewingUsers;
    }

    /**
     * Handler for a ticket object with its properties and invites
     */
    public static class TicketResponseHandler extends JsonResponseHandler
    {
        /**
         * Create new ticket response handler
         */
        public TicketResponseHandler(GJsonHandlerStack jsonStack)
        {
            // Call out to superclass
            super();

            // Store stack
            this.jsonStack = jsonStack;

            // Create new ticket object
            ticket = new SelfTicketImpl(false);
            latestViewTime = 0;

            // Create new invites vector
            invites = new GVector<GInvitePrivate>();
        }

        //
        // Variables
        //
        public GTicketPrivate ticket;
        public long latestViewTime;
        private GVector<GInvitePrivate> invites;

        //
        // Overrides
        //
        @Override
        public boolean endObject(int flags)
        {
            // Check flags 
            if (1 == flags)
            {
                // Process each invite
                int count = invites.size();
                // Invites are applied only at the end so latestViewTime covers all of them.
                for (int i = 0; i < count; ++i)
                {
                    // Grab invite from array
                    GInvitePrivate invite = invites.elementAt(i);

                    // Update latest view time
                    long last_view = invite.getLastViewTime();
                    if (last_view > latestViewTime)
                    {
                        latestViewTime = last_view;
                    }
                    else
                    {
                        // The created time counts only when last_view did not raise the maximum,
                        // for example last_view 0 with created 500 gives 500.
                        long created = invite.getCreatedTime();
                        if (created > latestViewTime)
                        {
                            latestViewTime = created;
                        }
                    }

                    // Apply invite changes
                    InvitesSyncJob.applyInviteViewers(null, invite, invite);

                    // Add to ticket
                    ticket.addInviteCore(invite);
                }

                // Pop our handler off the stack
                jsonStack.popHandler();
            }

            // All done
            return true;
        }

        @Override
        public boolean startPair(int flags, String key)
        {
            currentKey = key;
            if (1 == flags)
            {
                // Is this the properties section?
                if (currentKey.equals("properties"))
                {
                    // Create a new handler for it and push
                    PropertiesHandler handler = new PropertiesHandler(jsonStack, ticket);
                    jsonStack.pushHandler(handler, 0);
                }
                else if (currentKey.equals("invites"))
                {
                    // Create a new handler for it and push
                    InviteListHandler handler = new InviteListHandler(jsonStack, invites);
                    jsonStack.pushHandler(handler, 0);
                }
            }

            return true;
        }

        @Override
        public boolean primitive(int flags, GJsonPrimitive prim)
        {
            // Check flags 
            if (1 == flags)
            {
                // Is this the id property?
                if (currentKey.equals("id"))
                {
                    String ticketId = prim.ownString(true);
                    ticket.setId(ticketId);
                }
                // Or is this the sibling property?
                else if (currentKey.equals("sibling"))
                {
                    // A sibling ticket belongs to another device, so true marks the ticket as not
                    // mine.
                    ticket.setMine(prim.getBool() == false);
                }
                // Or is this the start property?
                else if (currentKey.equals("start_time"))
                {
                    // Update start
                    ticket.setStartTime(prim.getLong());
                }
                // Or is this the end property?
                else if (currentKey.equals("end_time"))
                {
                    // Update expires
                    ticket.setExpireTime(prim.getLong(), true);
                }
            }

            // All done
            return true;
        }
    }
}
