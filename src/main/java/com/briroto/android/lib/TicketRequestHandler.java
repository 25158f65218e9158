package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonHandlerBasic;

/**
 * Reads a "ticket_request" reply of invites/{code}: who asks ("user"), the ticket they ask for
 * ("ticket", as TicketJsonHandlers reads one: duration, message, destination and the invites
 * that lead back to them) and the reference. It is pushed inside the reply object, which is at
 * the given depth, and pops itself when that object ends.
 */
class TicketRequestHandler extends JsonHandlerBasic
{
    public TicketRequestHandler(GJsonHandlerStack jsonStack, int depth)
    {
        _jsonStack = jsonStack;
        _depth = depth;
        // Both are present even when the reply leaves "ticket" or "user" out.
        ticket = new SelfTicketImpl(false);
        user = LibFactory.createUser();
    }

    @Override
    public boolean startObject(int depth)
    {
        if ((_depth + 1) == depth)
        {
            if (_key.equals("ticket"))
            {
                // The ticket reader fills this handler's ticket rather than making a new one.
                _jsonStack.pushHandler(new TicketJsonHandlers.TicketHandler(_jsonStack, ticket), 1);
            }
            else if (_key.equals("user"))
            {
                _inUser = true;
            }
        }
        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
        if (_depth == depth)
        {
            _jsonStack.popHandler();
        }
        else if ((_depth + 1) == depth)
        {
            // Any object that ends directly in the reply clears the user state; "ticket" is read
            // by its own handler.
            _inUser = false;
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
        return true;
    }

    public GTicketPrivate ticket;
    public GUserPrivate user;
    public String reference;

    private GJsonHandlerStack _jsonStack;
    private int _depth;
    /**
     * Starts empty so the equals tests work before the first pair is seen.
     */
    private String _key = Helpers.emptyString();
    private boolean _inUser;
}
