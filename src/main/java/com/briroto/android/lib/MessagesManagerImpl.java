package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GMessageListener;
import com.briroto.android.hal.GSharedPreferences;
import com.briroto.android.hal.GSmsReceiver;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

/**
 * Reads the text messages the device receives (SMS scraping) and decodes the invites they carry,
 * as if the app had opened them, with the sender as the invite's address. The time of the newest
 * message read is kept under the SDK's prefix, so a restart reads only newer ones.
 */
class MessagesManagerImpl implements GMessagesManager, GMessageListener
{
    public MessagesManagerImpl()
    {
        _sinceKey = Helpers.staticString("sms_since_v2");
    }

    /**
     * Must run before start: start reads the context holder, and remember writes to the
     * preferences opened here.
     */
    @Override
    public void load(GContextHolder contextHolder, String prefix)
    {
        _contextHolder = contextHolder;
        _prefs = HalFactory.openSharedPreferences(contextHolder.getContext(), prefix);
        // 0 when nothing was stored; start then raises it to the start of the invite lifetime.
        _since = _prefs.getLong(_sinceKey, 0);
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;

        // A first start reads back no further than an invite lives
        long oldest = briroto.getTime() - briroto.getConfig().getInviteLifetime();
        // Example: now 100,000,000 and a lifetime of 86,400,000 give 13,600,000, while a newer
        // stored time is kept. The raised value is stored only once a message time is remembered.
        if (_since < oldest)
        {
            _since = oldest;
        }

        _receiver = HalFactory.createSmsReceiver(_contextHolder.getContext());
        _receiver.start(_since, this);
    }

    @Override
    public void stop()
    {
        if (null != _receiver)
        {
            _receiver.stop();
            _receiver = null;
        }
        _briroto = null;
    }

    //------------------------------------------------------------------------
    // GMessageListener implementation
    //------------------------------------------------------------------------
    @Override
    public void messageReceived(boolean incoming, long timestamp, String source, String body)
    {
        // Whether just arrived or found in the inbox, it is a received message
        handleMessage(new TextMessageData(true, timestamp, source, body));
        // Remembered after handling, so the stored time moves past a message only once its invites
        // were passed on.
        remember(timestamp);
    }

    @Override
    public void lastMessageFound(GSmsReceiver receiver, long timestamp)
    {
        // Moves the stored time on even when no message was delivered, so a later start skips what
        // was already read.
        remember(timestamp);
    }

    private void handleMessage(GTextMessage message)
    {
        // Messages delivered while stopped are dropped; messageReceived still remembers their
        // time.
        if ((null == _briroto) || !message.isReceived())
        {
            return;
        }

        GArray<String> codes = _briroto.extractInviteCodes(message.getText());
        if ((null == codes) || (0 == codes.length()))
        {
            return;
        }
        Debug.log(2, "[Messages.handleMessage] Invites in a text message from " + Helpers.safeStr(message.getAddress()));

        // Decode each code with an SMS invite naming the sender, and tell the app as openUrl does
        int count = codes.length();
        GVector<GEventSink> sinks = new GVector<GEventSink>(count);
        for (int i = 0; i < count; ++i)
        {
            GInvitePrivate invite = new Invite(3, null, null, null);
            invite.setText(message.getText());
            invite.setAddress(message.getAddress());
            GEventSink sink = _briroto.decodeInvite(codes.at(i), 0, invite);
            if (null != sink)
            {
                sinks.addElement(sink);
            }
        }
        // Sent even when no code decoded, with an empty list.
        _briroto.eventsOccurred(_briroto, 65538, 1, sinks);
    }

    private void remember(long timestamp)
    {
        // Only moves forward; an older or equal time neither changes nor rewrites the stored
        // value.
        if (timestamp > _since)
        {
            _since = timestamp;
            _prefs.putLong(_sinceKey, timestamp);
        }
    }

    private GBrirotoPrivate _briroto;
    private GContextHolder _contextHolder;
    private GSharedPreferences _prefs;
    private GSmsReceiver _receiver;
    private String _sinceKey;
    private long _since;
}
