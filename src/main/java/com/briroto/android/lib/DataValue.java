package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.core.GPrimitive;

/**
 * One data property of a ticket or a user message: when it was set, the partner it belongs to
 * (0 for the platform), its name and its value.
 */
class DataValue implements GDataRow
{
    /**
     * The value is kept as the same object, so later changes to that primitive show through here.
     */
    public DataValue(long time, long partnerId, String name, GPrimitive value)
    {
        _time = time;
        _partnerId = partnerId;
        _name = name;
        _value = value;
    }

    /**
     * The time the value was set, ms since the epoch (0 when not known yet).
     */
    public long getTime()
    {
        return _time;
    }

    @Override
    public long getPartnerId()
    {
        return _partnerId;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public GPrimitive getValue()
    {
        return _value;
    }

    private long _time;
    private long _partnerId;
    private String _name;
    private GPrimitive _value;
}
