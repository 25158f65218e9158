package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.briroto.android.core.GHandler;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GAccountImportListener;
import com.briroto.android.lib.GAccountProvider;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Account provider that requests account information from another app
 * through broadcast intents and imports the response.
 */
/*package*/ class AuthAccountProvider implements GAccountProvider
{
    /**
     * Intent action representing the "import" action.
     */
    public static final String ACTION_REQUEST = "com.briroto.android.hal.auth.REQUEST";
    /**
     * Intent action representing response to import action.
     */
    public static final String ACTION_RESPONSE = "com.briroto.android.hal.auth.RESPONSE";
    /**
     * String containing body of the request or response.
     */
    public static final String EXTRA_BODY = "body";
    /**
     * How long to wait in milliseconds before giving up on an import.
     */
    public static final long TIMEOUT_MS = 2000;


    /**
     * Create account provider.
     * @param context Context that we can use to get access to IPC.
     * @param handler Handler we can use to run tasks (timeouts, etc.).
     * @param appId ID of app requesting authorization.
     */
    public AuthAccountProvider(Context context, GHandler handler, String appId)
    {
        // Remember arguments
        _context = context;
        _handler = handler;
        _appId = appId;
    }

    // GAccountProvider
    /**
     * Set a listener for account manager events.
     * @param listener New listener for events.
     */
    @Override
    public void setAccountListener(GAccountImportListener listener) {
        _listener = listener;
    }
    /**
     * Initiate creation or import of account.
     * @param nickname Nickname to set to new, imported, or updated account.
     * @return true if the operation has started; false if it couldn't start.
     */
    @Override
    public boolean create(String nickname) {
        // Request account from provider
        boolean result = false;
        // _nonce doubles as the "request in progress" flag. While it is non-null, another create()
        // returns false instead of registering a second receiver.
        if (null == _nonce) {
            try {
                // Generate a new nonce and request
                _nonce = CryptoHelper.generateNonce();
                // The nonce is set before the request is built because the request carries it.
                // ImportTask later hands this same nonce to the listener.
                String request = CryptoHelper.buildAuthRequest(_context, _appId, nickname, _nonce);
                // Listen for response
                IntentFilter filter = new IntentFilter(ACTION_RESPONSE);
                _receiver = new ResponseReceiver();
                // The receiver is registered before the request is broadcast, so a quick response
                // cannot arrive before anything is listening.
                _context.registerReceiver(_receiver, filter);
                // Kick off request
                sendAuthRequest(_context, request);
                // Also arm timeout
                _timeout = new ImportTimeout();
                // The timeout is armed only once the broadcast has gone out. If any step above
                // throws, the catch tears down whatever was set up.
                _handler.postDelayed(_timeout, TIMEOUT_MS);
                result = true;
            } catch (Throwable error) {
                // _nonce is already set at this point, so cancel() clears every field and a later
                // create() can start over. That includes the listener, which must then be set
                // again.
                cancel();
            }
        }
        // false when a request was already pending or when setup threw.
        return result;
    }
    /**
     * Cancel the operation previously started via a call to create().
     */
    @Override
    public void cancel() {
        // Stop listening for response
        if (null != _nonce)
        {
            // This block runs only while a request is pending, so a repeated cancel() does
            // nothing.
            try
            {
                _context.unregisterReceiver(_receiver);
                _handler.cancel(_timeout);
            }
            catch (Throwable tr)
            {
                Debug.ex(tr, false);
            }
            _timeout = null;
            _receiver = null;
            _nonce = null;
            // The listener is dropped too. After completion, timeout or cancel,
            // setAccountListener() must be called again before the next create().
            _listener = null;
        }
    }


    /**
     * Helper method to initiate an account import action. Standard GAccountProvider
     * handing can then be used to handle the response.
     * @param context Context to use for external communication.
     * @param body Details of what is being requested.
     */
    public static void sendAuthRequest(Context context, String body) {
        // Send intent
        Intent intent = new Intent();
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the request reach apps that are installed but
        // stopped. Without it, such apps would not receive the broadcast.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction(ACTION_REQUEST);
        intent.putExtra(EXTRA_BODY, body);
        // No package is set, so every receiver registered for ACTION_REQUEST gets this body.
        context.sendBroadcast(intent);
    }
    /**
     * Helper method to prepare a response. Does nothing more than sending
     * an intent to the specified, appId.
     * @param context Context to use for external communication.
     * @param appId Identifier of the original application, used to route the response.
     * @param body Response.
     */
    public static void sendAuthResponse(Context context, String appId, String body) {
        // Send response
        Intent intent = new Intent();
        intent.setAction(ACTION_RESPONSE);
        // Delivery is limited to this package, so appId must be the requesting app's package name.
        intent.setPackage(appId);
        intent.putExtra(EXTRA_BODY, body);
        context.sendBroadcast(intent);
    }


///////////////////////////////////////////////////////////////////////////////
// Variables
///////////////////////////////////////////////////////////////////////////////

    /**
     * Context used to access system resources.
     */
    private Context                 _context;
    /**
     * Notification when an account import happens.
     */
    private GAccountImportListener  _listener;
    /**
     * Handler to use to run timed tasks.
     */
    private GHandler                _handler;
    /**
     * Identifier of the original application.
     */
    private String                  _appId;
    /**
     * Nonce that we generated for this specific request.
     */
    private String                  _nonce;
    /**
     * Receiver that is listening for the response.
     */
    private ResponseReceiver        _receiver;
    /**
     * Timeout task that we'll queue up while waiting for import.
     */
    private ImportTimeout           _timeout;


///////////////////////////////////////////////////////////////////////////////
// Classes
///////////////////////////////////////////////////////////////////////////////

    /**
     * Handler that processes {@link Intent}s and handles any responses.
     */
    private class ResponseReceiver extends BroadcastReceiver
    {
        // BroadcastReceiver
        /**
         * Process the provided intent.
         * @param context Context that we can use to feed info back to the provider.
         * @param intent Contains information about the result to process.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The import itself is posted to the handler
            String action = intent.getAction();
            if (ACTION_RESPONSE.equals(action)) {
                // Get JSON packet
                try {
                    String body = intent.getStringExtra(EXTRA_BODY);
                    // A parse error or a missing field lands in the catch and is only logged. No
                    // listener callback happens, so the timeout reports the failure later.
                    GPrimitive packet = JsonSerializer.toPrimitive(body);
                    String keyId = packet.getString("responder_key_id");
                    String data = packet.getString("data");
                    // The import runs later on the handler, not inside onReceive. It takes the
                    // provider's current nonce, the one sent with the request, not a value from
                    // the response.
                    _handler.post(new ImportTask(keyId, data, _nonce));
                } catch (Throwable tr) {
                    Debug.ex(tr, false);
                }
            }
        }
    }

    /**
     * Task that is summoned to do the actual importing of an account.
     */
    private class ImportTask implements Runnable
    {
        /**
         * Create the task.
         * @param keyId Key identifier reported by the responder.
         * @param data Payload from the responder.
         * @param nonce Nonce sent with the request.
         */
        public ImportTask(String keyId, String data, String nonce) {
            _keyId = keyId;
            _data = data;
            _nonce = nonce;
        }
        // Runnable
        /**
         * Process an account import.
         */
        @Override
        public void run() {
            // A null listener means cancel() already ran, for example after the timeout fired, so
            // a late response is dropped.
            if (null != _listener) {
                // All three values must be non-empty. Otherwise the listener gets the same failure
                // callback a timeout produces.
                boolean valid = !Helpers.isEmpty(_keyId)
                        && !Helpers.isEmpty(_data)
                        && !Helpers.isEmpty(_nonce);
                if (valid) {
                    _listener.accountImported(_keyId, _data, _nonce);
                } else {
                    _listener.failedToImport(false, 0);
                }
                // cancel() unregisters the receiver and removes the pending timeout, so neither a
                // second response nor the timeout can report again.
                cancel();
            }
        }
        /**
         * Key identifier reported by the responder.
         */
        private String  _keyId;
        /**
         * Payload from the responder.
         */
        private String  _data;
        /**
         * Nonce sent with the request.
         */
        private String  _nonce;
    }

    /**
     * Time out task that gets called if the account provider doesn't import
     * within a specific amount of time.
     */
    private class ImportTimeout implements Runnable
    {
        // Runnable
        /**
         * Handle timeout.
         */
        @Override
        public void run() {
            // cancel() may already have cleared the listener, hence the check.
            if (null != _listener) {
                _listener.failedToImport(false, 0);
            }
            // Clearing state here lets create() be called again.
            cancel();
        }
    }
}
