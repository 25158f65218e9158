package com.briroto.android.lib;

import com.briroto.android.api.GServerError;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * An account of another service linked to the user. States: 1 linked at login and not yet
 * confirmed by the server, 2 connected, 5 reported by the server as not linked.
 */
class LinkedAccountImpl implements GLinkedAccountPrivate
{
    public LinkedAccountImpl(String type)
    {
        _type = type;
    }

    @Override
    public String getType()
    {
        return _type;
    }

    @Override
    public int getState()
    {
        return _state;
    }

    @Override
    public void setState(int state)
    {
        // See the class comment for the values.
        _state = state;
    }

    /**
     * The error of the last failed refresh, or null.
     */
    public GServerError getError()
    {
        return _error;
    }

    @Override
    public void setError(GServerError error)
    {
        _error = error;
    }

    public void encode(GPrimitive target)
    {
        target.put(Helpers.staticString("type"), _type);
        // The state is stored as a long and cast back in decode. The error is never stored.
        target.put(Helpers.staticString("state"), (long)_state);
    }

    public static LinkedAccountImpl decode(GPrimitive source)
    {
        // The type may be missing or empty here; LinkedAccountsManager.load drops such entries.
        LinkedAccountImpl account = new LinkedAccountImpl(source.getString(Helpers.staticString("type")));
        // A decoded account starts without an error.
        account._state = (int)source.getLong(Helpers.staticString("state"));
        return account;
    }

    private String _type;
    private int _state;
    private GServerError _error;
}
