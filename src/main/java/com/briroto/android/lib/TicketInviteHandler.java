package com.briroto.android.lib;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonHandlerBasic;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Reads a "ticket_invite" reply of invites/{code}: the sharer ("user"), the shared ticket
 * ("ticket", as InviteListParser reads tickets), its trail ("track": fixes as the location upload
 * sends them: time, lat, lng, speed, heading, altitude, h_accuracy, v_accuracy), the paging cursor
 * ("next"), the request that goes with it ("request") and the reference. It is pushed inside the
 * reply object, which is at the given depth, and pops itself when that object ends.
 */
class TicketInviteHandler extends JsonHandlerBasic
{
    /**
     * Reads an array of ticket properties, one object per property: "t" (the time it was set),
     * "pid" (the partner, 0 for the platform), "n" (the name) and "v" (the value, any JSON). It
     * is pushed with depth 0 on the pair that holds the array, and pops itself at its end.
     */
    public static abstract class PropertyHandler extends JsonHandlerBasic
    {
        /**
         * Called for each property once its object ends, with scope, propertyId and propertyName
         * set.
         */
        public abstract void onProperty(GPrimitive prim);

        /**
         * Depth 2 is one property object: the pair is at 0 and the array at 1. Fields are reset so
         * nothing carries over from the previous property.
         */
        @Override
        public boolean startObject(int depth)
        {
            if (2 == depth)
            {
                scope = 0;
                propertyId = 0;
                propertyName = null;
                _value = null;
            }
            return true;
        }

        @Override
        public boolean endObject(int depth)
        {
            if (2 == depth)
            {
                // A property without a name, or without "v", is skipped.
                if (!Helpers.isEmpty(propertyName) && (null != _value))
                {
                    onProperty(_value.getPrimitive());
                }
                _value = null;
            }
            else if (1 == depth)
            {
                // Not an array: nothing to read
                jsonStack.popHandler();
            }
            return true;
        }

        @Override
        public boolean endArray(int depth)
        {
            if (1 == depth)
            {
                // The array that holds the properties has ended.
                jsonStack.popHandler();
            }
            return true;
        }

        @Override
        public boolean startPair(int depth, String key)
        {
            _key = key;
            if ((2 == depth) && key.equals("v"))
            {
                // The value may be any JSON, so a capture handler is pushed to collect it. It is
                // read back when this property object ends.
                _value = new JsonSerializer.PrimitiveCapture(jsonStack, depth);
                jsonStack.pushHandler(_value);
            }
            return true;
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive value)
        {
            if (0 == depth)
            {
                // A null or a scalar in place of the array
                jsonStack.popHandler();
            }
            else if (2 == depth)
            {
                if (_key.equals("t"))
                {
                    scope = value.getLong();
                }
                else if (_key.equals("pid"))
                {
                    propertyId = value.getLong();
                }
                else if (_key.equals("n"))
                {
                    propertyName = value.ownString(true);
                }
            }
            return true;
        }

        protected GJsonHandlerStack jsonStack;

        // The time the property was set
        protected long scope;
        protected long propertyId;
        protected String propertyName;

        private String _key;
        private JsonSerializer.PrimitiveCapture _value;
    }

    /**
     * depth is the depth of the reply object, and every test below is relative to it.
     */
    public TicketInviteHandler(GJsonHandlerStack jsonStack, int depth)
    {
        _jsonStack = jsonStack;
        _depth = depth;

        // Present even when the reply leaves them out, as the reader expects both
        ticket = new SelfTicketImpl(false);
        user = LibFactory.createUser();
        _points = new GVector<GLocation>();
    }

    @Override
    public boolean startObject(int depth)
    {
        // Depth _depth + 1 is a value directly in the reply object; _key names the pair that holds
        // it.
        if ((_depth + 1) == depth)
        {
            if (_key.equals("ticket"))
            {
                // The reader makes its own ticket, which replaces the empty one from the
                // constructor.
                InviteListParser.TicketResponseHandler handler = new InviteListParser.TicketResponseHandler(_jsonStack);
                ticket = handler.ticket;
                _jsonStack.pushHandler(handler, 1);
            }
            else if (_key.equals("request"))
            {
                // Stays null unless the reply has a "request" object.
                requestTicket = new SelfTicketImpl(false);
                _jsonStack.pushHandler(new TicketJsonHandlers.TicketHandler(_jsonStack, requestTicket), 1);
            }
            else if (_key.equals("user"))
            {
                _inUser = true;
            }
        }
        else if (((_depth + 2) == depth) && _inTrack)
        {
            _time = 0;
            _lat = Double.NaN;
            _lng = Double.NaN;
            _accuracy = Float.NaN;
            _speed = Float.NaN;
            _bearing = Float.NaN;
            _altitude = Float.NaN;
            _vAccuracy = Float.NaN;
        }
        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
        if (_depth == depth)
        {
            // The trail goes on the ticket, wherever it came in the reply
            GTrackPrivate track = (GTrackPrivate)ticket.getTrack();
            for (int i = 0, n = _points.size(); i < n; ++i)
            {
                GLocation point = _points.elementAt(i);
                track.add(point, point.getTime());
            }
            if (_hasNext)
            {
                // Without "next", the ticket keeps its own cursor.
                ticket.setNext(_next);
            }
            _jsonStack.popHandler();
        }
        else if ((_depth + 1) == depth)
        {
            // Any object that ends directly in the reply clears the user state, not only "user".
            _inUser = false;
        }
        else if (((_depth + 2) == depth) && _inTrack)
        {
            // A fix without a valid lat and lng is dropped. The other fields may stay NaN.
            if (Location.isValid(_lat, _lng))
            {
                // The Location argument order differs from the key order: h_accuracy goes in as
                // accuracy, and v_accuracy goes last.
                _points.addElement(new Location(_time, _lat, _lng, _speed, _bearing, _altitude, _accuracy, _vAccuracy));
            }
        }
        return true;
    }

    @Override
    public boolean startArray(int depth)
    {
        if (((_depth + 1) == depth) && _key.equals("track"))
        {
            _inTrack = true;
        }
        return true;
    }

    @Override
    public boolean endArray(int depth)
    {
        if ((_depth + 1) == depth)
        {
            // Any array that ends directly in the reply clears the track state, not only "track".
            _inTrack = false;
        }
        return true;
    }

    @Override
    public boolean startPair(int depth, String key)
    {
        _key = key;
        return true;
    }

    @Override
    public boolean primitive(int depth, GJsonPrimitive value)
    {
        if (_depth == depth)
        {
            if (_key.equals("reference"))
            {
                reference = value.ownString(true);
            }
            else if (_key.equals("next"))
            {
                _next = value.getLong();
                _hasNext = true;
            }
        }
        else if (((_depth + 1) == depth) && _inUser)
        {
            if (_key.equals("id"))
            {
                user.setId(value.ownString(true));
            }
            else if (_key.equals("name"))
            {
                user.setNicknameCore(value.ownString(false));
            }
            else if (_key.equals("avatar"))
            {
                ((GImagePrivate)user.getAvatar()).setUrl(value.ownString(true));
            }
        }
        else if (((_depth + 2) == depth) && _inTrack)
        {
            if (_key.equals("time"))
            {
                _time = value.getLong();
            }
            else if (_key.equals("lat"))
            {
                _lat = value.getDouble();
            }
            else if (_key.equals("lng"))
            {
                _lng = value.getDouble();
            }
            else if (_key.equals("h_accuracy"))
            {
                _accuracy = (float)value.getDouble();
            }
            else if (_key.equals("v_accuracy"))
            {
                _vAccuracy = (float)value.getDouble();
            }
            else if (_key.equals("speed"))
            {
                _speed = (float)value.getDouble();
            }
            else if (_key.equals("heading"))
            {
                _bearing = (float)value.getDouble();
            }
            else if (_key.equals("altitude"))
            {
                _altitude = (float)value.getDouble();
            }
        }
        return true;
    }

    /**
     * Never null: set at construction and possibly replaced by the reply's "ticket".
     */
    public GTicketPrivate ticket;
    public GUserPrivate user;
    public GTicketPrivate requestTicket;
    public String reference;

    private GJsonHandlerStack _jsonStack;
    private int _depth;
    /**
     * Starts empty so the equals tests work before the first pair is seen.
     */
    private String _key = Helpers.emptyString();

    private boolean _inUser;

    // The paging cursor, set on the ticket when the reply ends
    private boolean _hasNext;
    private long _next;

    // The trail being read
    private boolean _inTrack;
    private GVector<GLocation> _points;
    private long _time;
    private double _lat;
    private double _lng;
    private float _accuracy;
    private float _speed;
    private float _bearing;
    private float _altitude;
    private float _vAccuracy;
}
