package com.briroto.android.hal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.briroto.android.lib.Debug;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Default implementation that sends SMS messages using the system's SMS
 * APIs.
 */
class SmsProvider implements GSmsProvider
{
    /**
     * Create new manager for the specified context.
     * @param context Context to use.
     */
    public SmsProvider(Context context)
    {
        // Initialize
        _context = context;
    }

    // GSmsProvider
    /**
     * Determine whether or not the device can send SMS messages.
     * @return 1 if the device can send SMS messages, otherwise 3.
     */
    public int canDeviceSendSms()
    {
        // Collect any reason to believe we can't send SMS
        boolean cannotSend = hasAndroidId();
        // hasAndroidId() always returns false, so only airplane mode, phone type and SIM state can
        // block sending.
        boolean airplaneMode = isAirplaneModeOn();
        // The -1 defaults match neither constant. If TelephonyManager access fails, only airplane
        // mode can make the result 3.
        int phoneType = -1;
        int state = -1;
        try
        {
            TelephonyManager tm = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneType = tm.getPhoneType();
            state = tm.getSimState();
        }
        catch (Throwable tr)
        {
            Debug.ex(tr, false);
        }
        // PHONE_TYPE_NONE means that the device isn't a phone,
        // it's probably a tablet.  SIM_STATE_ABSENT means there is no sim card.
        cannotSend = cannotSend || airplaneMode
            || (TelephonyManager.PHONE_TYPE_NONE == phoneType)
            || (TelephonyManager.SIM_STATE_ABSENT == state);
        // 1 means the device can send; 3 means at least one check said it cannot.
        return(cannotSend ? 3 : 1);
    }
    /**
     * Send an SMS message.
     * @param destination Destination phone number.
     * @param message Message to send (may have multiple parts).
     * @param listener Listener notified in the event of success, failure or
     * timeout.
     * @return true if the message was added to the outgoing queue, otherwise
     * false.
     */
    public boolean sendSms(String destination, String message, final GSmsListener listener)
    {
        // If we don't have permission, don't even try
        if (!AndroidContextHolder.hasPermission(_context, "android.permission.SEND_SMS"))
        {
            return false;
        }
        // If we can't even find our SmsManager interface, bail
        if (!Reflection._SmsManager.Load())
        {
            return false;
        }
        // If currently sending a message, queue the new message up
        if (_pendingCount > 0)
        {
            // Only one message is in flight at a time. A newer one waits in the queue and true is
            // returned even though nothing has been sent yet.
            enqueue(destination, message, listener);
            return true;
        }
        boolean result = true;
        try
        {
            // Create intents that we'll use to track the sending of each part
            Object smsManager = Reflection._SmsManager.getDefault();
            ArrayList<String> parts = Reflection._SmsManager.divideMessage(smsManager, message);
            ArrayList<PendingIntent> intents = new ArrayList<PendingIntent>(parts.size());
            ArrayList<SmsSentReceiver> receivers = new ArrayList<SmsSentReceiver>(parts.size());
            // The count is rebuilt with one entry per part. Each part later decrements it once,
            // through its result or its timeout.
            _pendingCount = 0;
            // Each action string is unique per listener hash and part index, so every receiver's
            // filter matches only its own part's result.
            for (int i=0; i<parts.size(); ++i)
            {
                // Create intent
                Intent intent = new Intent(SmsSentReceiver.SENT_ACTION_PREFIX + "_" + listener.hashCode() + "_" + i);
                // Add to pending intents
                intents.add(PendingIntent.getBroadcast(_context, 0, intent, 0));
                // Create receiver to handle response
                receivers.add(new SmsSentReceiver(listener, intent.getAction(), destination, message, i));
                // The SmsSentReceiver constructor posts its timeout and registers itself, so each
                // part's 10 s timer starts before the message is handed to the system.
                ++_pendingCount;
            }
            for (SmsSentReceiver receiver : receivers)
            {
                // All parts share one list, so any part can check its siblings and silence the
                // shared listener.
                receiver._parts = receivers;
            }
            // Finally, send
            Reflection._SmsManager.sendMultipartTextMessage(smsManager, Helpers.getDigitsString(destination), null, parts, intents, null);
        }
        catch (Throwable tr)
        {
            // A null listener already throws at hashCode() above, so sendSms returns false for it.
            // Receivers created before a throw keep their posted timeouts, which later decrement
            // _pendingCount.
            Debug.ex(tr, false);
            result = false;
        }
        return result;
    }


    /**
     * Add a message to the outgoing queue.
     * @param destination Destination phone number.
     * @param message Message to send (may have multiple parts).
     * @param listener Listener notified in the event of success, failure or
     * timeout.
     */
    private void enqueue(String destination, String message, final GSmsListener listener)
    {
        // Add to queue
        Debug.log(LOG_LEVEL, "Adding message to queue: " + destination);
        // The queue is unbounded and does not merge duplicate messages.
        _queue.add(new QueuedSms(destination, message, listener));
    }
    /**
     * Fire off the next message in the queue.
     */
    protected void sendNextQueued()
    {
        // If there's something else in the queue, send it now
        QueuedSms sms = _queue.poll();
        if (null != sms)
        {
            Debug.log(LOG_LEVEL, "Sending message from queue: " + sms.destination);
            // _pendingCount is 0 whenever this runs, so sendSms sends directly instead of queueing
            // again.
            sendSms(sms.destination, sms.body, sms.listener);
        }
    }
    /**
     * Optionally save a SMS message to the sent folder.
     * @param destination Destination phone number.
     * @param message Message to send (may have multiple parts).
     */
    protected boolean saveToSentFolder(String destination, String message)
    {
        boolean result = false;
        // If we don't have permissions, don't even bother trying
        if (AndroidContextHolder.hasPermission(_context, "android.permission.SEND_SMS"))
        {
            try
            {
                ContentValues values = new ContentValues();
                values.put("address", Helpers.getDigitsString(destination));
                values.put("body", message);
                // result is true only when the provider returns a row URI.
                Uri result2 = _context.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
                result = (result2 != null);
            }
            catch (Throwable tr)
            {
                Debug.log(1, "Unable to save SMS in system sent SMS folder. This is fine - you need READ_SMS and SEND_SMS if you want this to work.");
            }
        }
        return result;
    }
    /**
     * Reads the Android id. The value read is not used; this always
     * returns false, so it never blocks sending.
     * @return boolean
     */
    private boolean hasAndroidId()
    {
        try
        {
            android.provider.Settings.Secure.getString(_context.getContentResolver(), "android_id");
        }
        catch (Throwable tr)
        {
        }
        return false;
    }
    /**
     * Returns true if we believe airplane mode is active.
     * Airplane mode needs to be off in order to send SMS.
     * @return boolean
     */
    private boolean isAirplaneModeOn()
    {
        boolean isEnabled = false;
        try
        {
            // Any non-zero setting counts as on. A missing setting reads as 0, meaning off.
            isEnabled = (0 != Settings.System.getInt(_context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0));
        }
        catch (Throwable tr)
        {
            // An exception means things couldn't be found.
        }
        return isEnabled;
    }


///////////////////////////////////////////////////////////////////////////////
// Classes
///////////////////////////////////////////////////////////////////////////////

    /**
     * Handler that processes {@link Intent}s and handles any responses.
     */
    private class SmsSentReceiver extends BroadcastReceiver
    {
        /**
         * Create new receiver that is tuned to notify the listener when
         * the specific source and index occur for the given destination.
         * @param listener GSmsListener notified when sending succeeds or
         * fails.
         * @param sentAction Action to listen for.
         * @param destination Destination phone number, saved in the SMS sent
         * folder in the event of a successful send.
         * @param message The entire SMS message that we're sending,
         * saved in the SMS sent folder after it is successfully sent.
         * @param index Index of the message part.
         */
        public SmsSentReceiver(GSmsListener listener, String sentAction, String destination, String message, int index)
        {
            // Save arguments
            _listener = listener;
            _sentAction = sentAction;
            _destination = destination;
            _body = message;
            _index = index;
            Debug.log(LOG_LEVEL, "SmsBroadcastReceiver.SmsBroadcastReceiver() - " + _sentAction);
            // Create and submit timeout task
            _timeoutTask = new TimeoutTask();
            // _handler was created on the thread that built the provider, so the timeout runs on
            // that thread's Looper.
            _handler.postDelayed(_timeoutTask, TIMEOUT_MS);
            // If we have a context, register the receiver now
            if (_context != null)
            {
                 _context.registerReceiver(this, new IntentFilter(sentAction));
            }
        }
        /**
         * Stop listening.
         */
        private void stop()
        {
            // If we have a context, unregister the receiver now
            if (_context != null)
            {
                // Stop listening
                try
                {
                    _context.unregisterReceiver(this);
                }
                catch (Throwable tr) {
                    Debug.ex(tr, false);
                }
            }
        }
        /**
         * Notify the listener shared by all parts of the message, once.
         */
        private void notifyListener(boolean success, int status, String error)
        {
            if (_listener != null)
            {
                _listener.complete(success, status, error, null);
            }
            if (_parts != null)
            {
                for (SmsSentReceiver part : _parts)
                {
                    // Clearing every part's listener makes complete() fire at most once per
                    // message, even though each part reports separately.
                    part._listener = null;
                }
            }
            _listener = null;
        }
        /**
         * Determine whether every part of the message has been sent.
         */
        private boolean allPartsSucceeded()
        {
            if (_parts != null)
            {
                for (SmsSentReceiver part : _parts)
                {
                    // A part that has not reported yet also counts as not succeeded, so success is
                    // reported only once the last part succeeds.
                    if (!part._succeeded)
                    {
                        return false;
                    }
                }
            }
            return true;
        }

        // BroadcastReceiver
        /**
         * Process the provided intent.
         * @param context Context that we can use to feed info back to the provider.
         * @param intent Contains information about the result to process.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try
            {
                // Clear timeout
                _handler.removeCallbacks(_timeoutTask);
                // The timeout is removed first, so a part whose result arrives in time is counted
                // down once, not again by TimeoutTask.
                --_pendingCount;
                // If there's something else in the queue, send it now
                if (0 == _pendingCount)
                {
                    // The next queued message starts before this part's result is handled, so this
                    // message's listener may be told after the next send has begun.
                    sendNextQueued();
                }
                // Process intent
                handleResult(intent);
            }
            catch (Throwable tr)
            {
                Debug.ex(tr, false);
            }
        }
        /**
         * Handle the result returned by the sent intent.
         * @param intent Result intent returned by system.
         */
        private void handleResult(Intent intent) {
            // Based on result code, update status
            String error = null;
            int code = 0;
            int status = 0;
            boolean delivered = false;
            switch (getResultCode())
            {
                // -1 is Activity.RESULT_OK, the result code for a part that was sent.
                case -1:
                    delivered = true;
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    error = "General failure. The phone number may be invalid.";
                    // The errorCode extra is read only for a generic failure.
                    code = intent.getIntExtra("errorCode", 0);
                    status = 1;
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    error = "No SMS service";
                    status = 4;
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    error = "Invalid SMS message format";
                    status = 3;
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    error = "Radio is off. Are you in airplane mode?";
                    status = 2;
                    break;
                case 1999:
                    // Neither success nor failure yet; keep listening for this event
                    keepListening = true;
                    break;
                default:
                    // There is a possibility for other types of errors on other devices. Lets
                    // be sure to always notify.
                    keepListening = true;
                    error = "Unknown error";
                    code = getResultCode();
                    // A positive unknown code becomes the status, while zero or negative maps to
                    // 555. For example, code 7 gives status 7 and "Unknown error (7)".
                    status = (code > 0) ? code : 555;
                    break;
            }

            // code stays 0 for most errors, so only a generic failure with an errorCode, or an
            // unknown code, gets the suffix.
            if ((error != null) && (code != 0))
            {
                // Add additional code on to error
                error += " (" + code + ")";
            }

            // Calculate status fields
            boolean failed = false;
            boolean success = false;
            if (error != null)
            {
                failed = true;
            }
            else if (delivered)
            {
                success = true;
            }

            if (_index == 0)
            {
                // Save first message to the SMS sent folder in
                // the event of success
                if (success)
                {
                    // Only part 0 saves, and it saves the whole message once. Its own success is
                    // enough, whatever the other parts report.
                    saveToSentFolder(_destination, _body);
                }
            }

            Debug.log(LOG_LEVEL, "SmsBroadcastReceiver.handleIntent() - " + _sentAction
                + ", Success: " + success
                + ", Failed: " + failed
                + ", Error: " + error
                + ", Code: " + code
                + ", Result: " + status);
            if (keepListening)
            {
                DebugBase.dumpIntent(intent);
            }
            // If a listener was provided, let him know what's going on.
            if (success || failed)
            {
                // _succeeded is set only on a final result, so a part that has not yet reported
                // still counts as not succeeded.
                _succeeded = success;
                // A failure notifies at once. A success notifies only when every part has
                // succeeded.
                if (failed || allPartsSucceeded())
                {
                    notifyListener(success, status, error);
                }
                // Stop listening
                if (!keepListening)
                {
                    // Once keepListening is set it is never reset, so that receiver stays
                    // registered.
                    stop();
                }
            }
        }

        /**
         * Handle SMS send response timeout.
         */
        private class TimeoutTask implements Runnable
        {
            // Runnable
            /**
             * Process the timeout and notify receiver that no response happened.
             */
            public void run() {
                // Timed out, no response received from system
                Debug.log(5, "SMS Timeout - No SMS_SENT intent received");
                // A timed-out part counts down here in place of onReceive. Either path can start
                // the next queued message.
                --_pendingCount;
                // If there's something else in the queue, send it now
                if (0 == _pendingCount)
                {
                    sendNextQueued();
                }
                // Status 777 marks a timeout. notifyListener also silences the sibling parts, so
                // later results for this message report nothing.
                notifyListener(
                    false,
                    777,
                    "SMS Timeout - No SMS_SENT intent received");
                // Stop listening
                stop();
            }
        }
        /**
         * Listener that gets notified of changes.
         */
        private GSmsListener _listener = null;
        /**
         * Action this receiver listens for.
         */
        private String _sentAction;
        /**
         * Destination address.
         */
        private String _destination;
        /**
         * SMS message body.
         */
        private String _body;
        /**
         * Index of SMS part.
         */
        private int _index;
        /**
         * Amount of time we wait for a response before giving up.
         */
        private static final long TIMEOUT_MS = 10000;
        /**
         * Timeout task that fires if no sent result arrives in time.
         */
        private TimeoutTask _timeoutTask = null;
        /**
         * Prefix for the sent action.
         */
        private static final String SENT_ACTION_PREFIX = "com.briroto.android.kit.send.SMS_SENT";
        /**
         * If set, we keep listening after completion and dump the received intent.
         */
        private boolean keepListening;
        /**
         * Receivers for all parts of the same message.
         */
        private ArrayList<SmsSentReceiver> _parts = null;
        /**
         * Whether this part was sent successfully.
         */
        private boolean _succeeded = false;
    }


    /**
     * Inner class to hold queued item, including destination and message.
     */
    private class QueuedSms
    {
        /**
         * Create a new instance representing a single queued SMS.
         * @param destination Phone number representing queued destination.
         * @param body Message body.
         * @param listener Listener notified when the message successfully sends.
         */
        QueuedSms(String destination, String body, GSmsListener listener)
        {
            // Initialize
            this.destination = destination;
            this.body = body;
            this.listener = listener;
        }
        /**
         * Destination phone number.
         */
        protected String destination;
        /**
         * Message contents.
         */
        protected String body;
        /**
         * Delivery listener.
         */
        protected GSmsListener listener;
    }


    /**
     * Amount of logging to use.
     */
    private static final int LOG_LEVEL = 1;


    /**
     * Context that we use to send and receive system events.
     */
    private Context _context = null;
    /**
     * Number of messages remaining to be acknowledged. The messages
     * are sent in single or multi-part by the OS, and we receive one
     * notification per message sent or error encountered. This variable
     * allows us to keep track of how many responses are remaining.
     */
    private int _pendingCount = 0;
    /**
     * Queue of SMS messages that are awaiting sending.
     */
    private Queue<QueuedSms> _queue = new LinkedList<QueuedSms>();
    /**
     * Handler used to run timeout tasks.
     */
    private Handler _handler = new Handler();
}
