package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.briroto.android.lib.Debug;

/**
 * Simple helper class that can be used to watch the incoming SMS queue.
 */
class SmsInboxReceiver implements GSmsReceiver
{
    /**
     * Create new receiver.
     * @param context Context to use to watch for SMS messages.
     */
    public SmsInboxReceiver(Context context)
    {
        // Initialize
        _context = context;
    }

    // GSmsReceiver
    /**
     * Start receiving SMS messages.
     * @param since Time of oldest message desired.
     * @param listener Handler for incoming SMS messages.
     */
    public void start(long since, GMessageListener listener)
    {
        // The listener is replaced even when already registered, so calling start() again swaps
        // the listener and rescans.
        _listener = listener;
        // If we haven't registered yet, do so now
        if (_incomingReceiver == null)
        {
            try
            {
                // Listen for incoming messages
                _incomingReceiver = new IncomingSmsReceiver();
                IntentFilter filter = new IntentFilter(IncomingSmsReceiver.SMS_RECEIVED_ACTION);
                try
                {
                    // The highest priority lets this receiver see SMS_RECEIVED ahead of
                    // lower-priority receivers. A failure here is only logged and registration
                    // still proceeds.
                    filter.setPriority(Integer.MAX_VALUE);
                }
                catch (Throwable tr)
                {
                    Debug.ex(tr, false);
                }
                _context.registerReceiver(_incomingReceiver, filter);
            }
            catch (Throwable tr)
            {
                Debug.ex(tr, false);
            }
        }
        // Scan current messages
        scanInbox(since);
    }
    /**
     * Stop running.
     */
    public void stop()
    {
        // If registered, unregister now
        if (_incomingReceiver != null)
        {
            try
            {
                _context.unregisterReceiver(_incomingReceiver);
            }
            catch (Throwable tr)
            {
                Debug.ex(tr, false);
            }
            // Cleared so that the next start() registers a fresh receiver.
            _incomingReceiver = null;
        }
        // Remove listener
        _listener = null;
    }


    /**
     * Handler that processes {@link Intent}s and handles any responses.
     */
    private class IncomingSmsReceiver extends BroadcastReceiver
    {
        // BroadcastReceiver
        /**
         * Process the provided intent.
         * @param context Context that we can use to feed info back to the provider.
         * @param intent Contains information about the result to process.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Start logging
            int level = 1;
            Debug.log(level, "[SMSReceiver::onReceive]");
            // If we don't have permissions, don't even bother trying
            if (AndroidContextHolder.hasPermission(_context, "android.permission.READ_SMS"))
            {
                // All received messages get a timestamp 2 seconds in the future
                long timestamp = 2000 + System.currentTimeMillis();
                // Every message in one broadcast shares this timestamp. For example, a clock of
                // 1,000,000 gives 1,002,000, regardless of when the PDU was sent.
                try
                {
                    if (intent != null)
                    {
                        // A null action throws here and is caught by the outer handler.
                        if (intent.getAction().equals(SMS_RECEIVED_ACTION))
                        {
                            // Extraction messages
                            long lastTime = 0;
                            Object[] messages = extractPdus(intent);
                            if (messages != null)
                            {
                                for (int i=0; i<messages.length; ++i)
                                {
                                    if (messages[i] != null)
                                    {
                                        try
                                        {
                                            // lastTime becomes the shared timestamp once any
                                            // non-null PDU is seen. It stays 0 when none is, and
                                            // then lastMessageFound is skipped.
                                            if (timestamp > lastTime)
                                            {
                                                lastTime = timestamp;
                                            }
                                            // Extract message
                                            String source = Reflection._SmsMessage.getDisplayOriginatingAddress(messages[i]);
                                            String body = Reflection._SmsMessage.getDisplayMessageBody(messages[i]);
                                            if (_listener != null)
                                            {
                                                // Live messages pass true as the first argument,
                                                // while scanInbox passes false.
                                                _listener.messageReceived(true, timestamp, source, body);
                                            }
                                        }
                                        catch (Throwable tr)
                                        {
                                            Debug.ex(tr, false);
                                        }
                                    }
                                }
                                if ((_listener != null) && (0 != lastTime))
                                {
                                    // SmsInboxReceiver.this is the outer receiver, the same object
                                    // scanInbox reports with.
                                    _listener.lastMessageFound(SmsInboxReceiver.this, lastTime);
                                }
                            }
                        }
                    }
                }
                catch (Throwable tr)
                {
                    Debug.ex(tr, false);
                }
            }
        }
        /**
         * Extract SMS pdu objects from the intent.
         * @param intent Intent to extract pdus from.
         * @return Array of pdu objects, or null if none were found.
         */
        private Object[] extractPdus(Intent intent)
        {
            Object[] messages = null;
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                try {
                    // A missing "pdus" extra throws and is caught, leaving messages null. If a
                    // later PDU fails to parse, the earlier ones stay and the rest remain null,
                    // which onReceive skips.
                    Object[] pdus = (Object[])bundle.get("pdus");
                    messages = new Object[pdus.length];
                    for (int i=0; i<pdus.length; ++i)
                    {
                        messages[i] = Reflection._SmsMessage.createFromPdu((byte[])pdus[i]);
                    }
                }
                catch (Throwable tr2)
                {
                    Debug.ex(tr2, false);
                }
            }
            return messages;
        }
        /**
         * Intent name that represents an SMS message that has been received.
         */
        private static final String SMS_RECEIVED_ACTION =
            "android.provider.Telephony.SMS_RECEIVED";
    }


    /**
     * Walk the SMS message inbox and trigger callbacks to the listener for
     * each message found.
     * @param first Earliest message to contact the system layer about.
     */
    private void scanInbox(long first)
    {
        // If we don't have permissions, don't even bother trying
        if (AndroidContextHolder.hasPermission(_context, "android.permission.READ_SMS"))
        {
            Cursor cursor = null;
            long highestTimestamp = 0;
            try
            {
                Uri uri = Uri.parse("content://sms");
                uri = Uri.withAppendedPath(uri, "inbox");
                // Query database for all messages
                String[] projection =
                {
                    "address",
                    "date",
                    "body"
                };
                Debug.log(1, "[SMSReceiver::scanSmsInbox] Scanning for all SMS messages since " + first);
                // Only rows with date strictly greater than first are returned, oldest first.
                // Passing the reported highest timestamp back as since therefore skips every
                // message already delivered.
                cursor = _context.getContentResolver().query(uri, projection, "date > " + first, null, "date ASC");
                // If anything was found, dump it now
                if ((cursor != null) && cursor.moveToFirst())
                {
                    do
                    {
                        // Read fields
                        String source = cursor.getString(0);
                        // Column indexes 0, 1 and 2 follow the projection order: address, date,
                        // body.
                        long timestamp = cursor.getLong(1);
                        String body = cursor.getString(2);
                        // Inbox rows are always reported with ignore set to false.
                        boolean ignore = false;
                        // Store highest value as we scan
                        if (timestamp > highestTimestamp)
                        {
                            highestTimestamp = timestamp;
                        }
                        // Notify
                        if (_listener != null)
                        {
                            _listener.messageReceived(ignore, timestamp, source, body);
                        }
                    }
                    // On to the next row
                    while (cursor.moveToNext());
                }
            }
            catch (Throwable tr)
            {
                Debug.ex(tr, false);
            }
            finally
            {
                // Done reading
                if (cursor != null)
                {
                    try
                    {
                        cursor.close();
                    }
                    catch (Throwable tr) {
                        // Don't sweat it
                    }
                }
            }
            // Report the most recent message found in the inbox
            if ((_listener != null) && (0L != highestTimestamp))
            {
                // This runs after the cursor is closed. When no newer row exists, highestTimestamp
                // stays 0 and no callback is made.
                _listener.lastMessageFound(this, highestTimestamp);
            }
        }
    }
    /**
     * Context used to access system resources.
     */
    private Context _context;
    /**
     * Notification interface for received SMS messages.
     */
    private IncomingSmsReceiver _incomingReceiver;
    /**
     * Inbox message reader listener.
     */
    private GMessageListener _listener;
}
