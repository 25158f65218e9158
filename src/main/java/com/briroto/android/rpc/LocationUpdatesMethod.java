package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserManager;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GLinkedList;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GTrackPrivate;
import com.briroto.android.lib.GUserManagerPrivate;

/*package*/ class LocationUpdatesMethod implements GRpcMethod
{
    @Override
    public String getName()
    {
        return Helpers.staticString("get_location_updates");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection conn, GArray<Object> context)
    {
        // The context order is command, code, user id. An empty or null code or id is left out of
        // the message, so the handler reads it as null.
        GPrimitive command = (GPrimitive)context.at(0);
        GPrimitive code = (GPrimitive)context.at(1);
        GPrimitive userId = (GPrimitive)context.at(2);
        
        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive params = CoreFactory.createPrimitive(2);
        params.put(Helpers.staticString("command"), command);
        if (code != null && !Helpers.isEmpty(code.getString()))
        {
            params.put(Helpers.staticString("code"), code);
        }
        if (userId != null && !Helpers.isEmpty(userId.getString()))
        {
            params.put(Helpers.staticString("id"), userId);
        }
        message.put(Helpers.staticString("arguments"), params);
        gateway.sendData(conn, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection conn, GPrimitive message, GArray<Object> context)
    {
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(context);
        GUserManagerPrivate userManager = briroto.getUserManagerPrivate();

        GPrimitive arguments= message.get(Helpers.staticString("arguments"));
        if (arguments != null)
        {
            // Register uses the code first and the id only when there is no code. Unregister
            // checks the id first.
            String code = arguments.getString(Helpers.staticString("code"));
            String userId = arguments.getString(Helpers.staticString("id"));
            String command = arguments.getString(Helpers.staticString("command"));
            if (command != null)
            {
                if (Helpers.safeEquals(command, Helpers.staticString("register")))
                {
                    // The table is static and created on the first register, so it is shared by
                    // every connection.
                    if (listeners == null)
                    {
                        listeners = new GHashtable<String, GEventListener>();
                    }
                    // A new listener is built for every register request. It is kept only when
                    // registerListener returns true.
                    GEventListener listener = new LocationListener2(gateway, conn, briroto, userId, code);
                    if (registerListener(briroto, userManager, userId, code, listener))
                    {
                        // The instance is activated only when a listener was actually attached. A
                        // repeat register for the same key returns false and changes nothing.
                        briroto.setActive(true);
                    }
                }
                else
                if (Helpers.safeEquals(command, Helpers.staticString("unregister")))
                {
                    // Unregister before any register is a no-op.
                    if (listeners != null)
                    {
                        if (unregisterListener(briroto, userManager, userId, code))
                        {
                            briroto.setActive(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Keys the table by code or by user id. An existing key, an unknown code, an unknown user or a
     * non-self user without an active ticket returns false. For self, the listener goes on briroto
     * and location is started. Otherwise it goes on the active ticket and the user is tracked.
     */
    private static boolean registerListener(GBriroto briroto, GUserManager userManager,
                                            String userId, String code,
                                            GEventListener listener)
    {
        boolean listenerAdded = false;

        if (code != null)
        {
            GEventListener l = listeners.get(code);
            if (l == null)
            {
                GTicket ticket = userManager.findTicketByInviteCode(code);
                if (ticket != null)
                {
                    ticket.addListener(listener);
                    listeners.put(code, listener);
                    userManager.startTracking(ticket.getUser());
                    listenerAdded = true;
                }
            }
        }
        else if (userId != null)
        {
            GEventListener l = listeners.get(userId);
            if (l == null)
            {
                GUser user = userManager.findUserByUserId(userId);
                if (user != null && user.isSelf())
                {
                    briroto.addListener(listener);
                    listeners.put(userId, listener);
                    briroto.getLocationManager().startLocation();
                    listenerAdded = true;
                }
                else
                if (user != null)
                {
                    GTicket ticket = user.getActive();
                    if (ticket != null)
                    {
                        ticket.addListener(listener);
                        listeners.put(userId, listener);
                        userManager.startTracking(user);
                        listenerAdded = true;
                    }
                }
            }
        }

        return listenerAdded;
    }

    /**
     * Returns true only when a stored listener was removed. For a non-self user, the entry is
     * removed and tracking stopped even when the user no longer has an active ticket. An unknown
     * user or ticket leaves the entry in place.
     */
    private static boolean unregisterListener(GBriroto briroto, GUserManager userManager,
                                              String userId, String code)
    {
        boolean listenerRemoved = false;

        if (userId != null)
        {
            GUser user = userManager.findUserByUserId(userId);
            GEventListener l = listeners.get(userId);
            if (user != null && user.isSelf() && l != null)
            {
                briroto.removeListener(l);
                listeners.remove(userId);
                briroto.getLocationManager().stopLocation(false);
                listenerRemoved = true;
            }
            else if (user != null && l != null)
            {
                GTicket ticket = user.getActive();
                if (ticket != null)
                {
                    ticket.removeListener(l);
                }
                listeners.remove(userId);
                userManager.stopTracking(user);
                listenerRemoved = true;
            }
        }
        else if (code != null)
        {
            GTicket ticket = userManager.findTicketByInviteCode(code);
            GUser user = (ticket != null) ? ticket.getUser() : null;
            GEventListener l = listeners.get(code);
            if (l != null && ticket != null)
            {
                ticket.removeListener(l);
                listeners.remove(code);
                userManager.stopTracking(user);
                listenerRemoved = true;
            }
        }

        return listenerRemoved;
    }

    /**
     * A single table holds both invite codes and user ids as keys, each mapped to the listener
     * registered for it.
     */
    private static GHashtable<String, GEventListener> listeners;

    /**
     * Forwards events for one registration over the connection it was registered on. The code and
     * user id it carries are echoed in each location update.
     */
    private static class LocationListener2 implements GEventListener
    {
        public LocationListener2(GMessageGateway gateway, GConnection conn,
                                 GBrirotoPrivate briroto, String userId, String code)
        {
            _connection   = conn;
            _gateway         = gateway;
            _briroto = briroto;
            _userId = userId;
            _code = code;
            _firstSend = true;
            _locations = new GLinkedList<GLocation>();
        }

        @Override
        public void eventsOccurred(GBriroto eventBriroto, int level,
                                   int which, Object source)
        {
            // Both bits are tested independently, so one event can send a location and a
            // standalone request.
            if (level == 4)
            {
                if ((which & 0x80) != 0)
                {
                    sendLocation((GTicket)source);
                }
                if ((which & 0x40) != 0)
                {
                    sendStandalone();
                }
            }
            // Expects self to have an active ticket. If its track is empty, self's current
            // location is queued, otherwise the track's last point.
            if (level == 1)
            {
                if ((which & 0x400) != 0)
                {
                    GUser self = eventBriroto.getUserManager().getSelf();
                    GTicket active = self.getActive();
                    if (active.getTrack().length() == 0)
                    {
                        _locations.addLast(self.getLocation());
                    }
                    else
                    {
                       _locations.addLast(active.getTrack().getLocations().getLast());
                    }
                    // Locations are sent in batches, except for the very first one.
                    if (_locations.length() >= BATCH_SIZE || _firstSend)
                    {
                        // Example: the first event is sent alone, then events 2 to 6 go out as one
                        // batch of 5. The queue is handed to the track before sending and cleared
                        // only after sendLocation.
                        _firstSend = false;
                        ((GTrackPrivate)active.getTrack()).setNewLocations(_locations);
                        sendLocation(active);
                        _locations.clear();
                    }
                }
            }
        }

        private static final int BATCH_SIZE = 5;

        private void sendLocation(GTicket ticket)
        {
          // Goes through the connection's protocol by method name rather than a fixed responder.
          _connection.getProtocol().call(_gateway, _connection,
            Helpers.staticString("location_update"),
            RpcMessages.packParameters(_briroto, ticket, _code, _userId));
        }

        private void sendStandalone()
        {
          // Each call builds a new StandaloneRequest with the "standalone" key set to true.
          GRpcMethod responder = new StandaloneRequest();
          responder.call(_gateway, _connection, RpcMessages.packParameters(_briroto,
          CoreFactory.createPrimitive(Helpers.staticString("standalone")), CoreFactory.createPrimitive(true)));
        }

        private String _userId;
        private String _code;
        private GBrirotoPrivate _briroto;
        private GMessageGateway _gateway;
        private GConnection _connection;
        private boolean _firstSend;
        private GLinkedList<GLocation> _locations;
    }
}
