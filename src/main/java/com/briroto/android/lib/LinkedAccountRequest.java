/*
 * Holds the state shared by every request on one linked account: the SDK, the account and its
 * type, an optional preferences body and a retry flag. post() serializes the preferences to JSON.
 * shouldRetry answers with the fixed flag, and cancel swaps in a fresh response handler. The
 * nested handler parses the reply, keeps the top-level result and the second-level time, error and
 * error_detail, and copies the whole account object for subclasses to read after parsing.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Base of the calls on one linked account (users/self/linked_accounts/{type}/...): the
 * preferences, if any, go as the JSON body, and the reply's "account" object is captured whole.
 */
abstract class LinkedAccountRequest extends ApiRequest
{
    /**
     * @param preferences the body to send, or null
     * @param retry whether a call that did not get through is tried again
     */
    public LinkedAccountRequest(GBrirotoPrivate briroto, GLinkedAccountPrivate linkedAccount, GPrimitive preferences, boolean retry)
    {
        _briroto = briroto;
        _linkedAccount = linkedAccount;
        type = linkedAccount.getType();
        _preferences = preferences;
        _retry = retry;
        // _response and _responseHandler point at the same object, so subclasses can read the
        // typed fields of what the inherited parsing filled.
        _response = new LinkedAccountResponse();
        _responseHandler = _response;
    }

    @Override
    public String post()
    {
        // With no preferences there is no body at all, rather than an empty JSON object.
        return (null == _preferences) ? null : JsonSerializer.toString(_preferences);
    }

    @Override
    public boolean shouldRetry(boolean isRetry, int failures)
    {
        // The answer ignores both whether this is already a retry and how many failures there
        // were; with retry set, a failing call is offered again every time.
        return _retry;
    }

    @Override
    public void cancel()
    {
        // A new handler drops anything the cancelled call had parsed, including a captured
        // account, so nothing stale is read later.
        _response = new LinkedAccountResponse();
        _responseHandler = _response;
    }

    /**
     * Reads result, time, error and error_detail, and captures "account" from the response.
     */
    protected static class LinkedAccountResponse extends JsonResponseHandler
    {
        public GPrimitive account;

        @Override
        public boolean startPair(int depth, String name)
        {
            currentKey = name;
            // From here on, the contents of the account object go to the capture handler on the
            // stack, not to primitive() below.
            if ((2 == depth) && currentKey.equals("account"))
            {
                _accountHandler = new JsonSerializer.PrimitiveCapture(jsonStack, depth);
                jsonStack.pushHandler(_accountHandler);
            }
            return true;
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive value)
        {
            // A value that arrives before any key has been seen is skipped.
            if (null == currentKey)
            {
                return true;
            }

            if (1 == depth)
            {
                if (currentKey.equals("result"))
                {
                    result = value.ownString(true);
                }
            }
            else if (2 == depth)
            {
                if (currentKey.equals("time"))
                {
                    _time = value.getLong();
                }
                else if (currentKey.equals("error"))
                {
                    errorCode = value.ownString(true);
                }
                else if (currentKey.equals("error_detail"))
                {
                    errorDetail = value.ownString(true);
                }
            }
            return true;
        }

        @Override
        public boolean endObject(int depth)
        {
            // Closing an object at depth 1 is when the account, if one was captured, is taken from
            // the capture handler.
            if (1 == depth)
            {
                if (null != _accountHandler)
                {
                    account = _accountHandler.getPrimitive();
                }
                jsonStack.popHandler();
            }
            return true;
        }

        private JsonSerializer.PrimitiveCapture _accountHandler;
    }

    protected GBrirotoPrivate _briroto;
    protected GLinkedAccountPrivate _linkedAccount;
    protected String type;
    protected LinkedAccountResponse _response;
    private GPrimitive _preferences;
    private boolean _retry;
}
