/*
 * Holds one text message's received flag, time, address and text, set once by the constructor and
 * returned as they are through the GTextMessage getters.
 */
package com.briroto.android.lib;

class TextMessageData implements GTextMessage
{
    /**
     * Arguments are stored without checks, so a null address or text comes back as null.
     */
    public TextMessageData(boolean received, long time, String address, String text)
    {
        // Initialize member variables
        _received = received;
        _time = time;
        _address = address;
        _text = text;
    }

    @Override
    public boolean isReceived()
    {
        return _received;
    }

    @Override
    public long getTime()
    {
        return _time;
    }

    @Override
    public String getAddress()
    {
        return _address;
    }

    @Override
    public String getText()
    {
        return _text;
    }

    private boolean _received;
    private long _time;
    private String _address;
    private String _text;
}
