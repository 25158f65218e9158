/*
 * Requests a pairing code for the API key and stores it in the account record used for account
 * creation. The response handler collects fields by key name. On success, process writes code and
 * expires into the shared account object and tells the pairing manager. On failure it reports an
 * AccountError to both the pairing manager and the account listener.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

/* package private */ class PairingRequest extends ApiRequest {
    public PairingRequest(final GBrirotoPrivate briroto, final GAccountListener listener, final GPrimitive account)
    {
        pairingManager = (GPairingManagerPrivate)briroto.getPairingManager();
        this.listener = listener;
        apiKey  = briroto.getApiKey();
        response = new PairingResponse();
        _responseHandler = response;
        this.account = account;
    }

    public boolean url(final StringBuilder path)
    {
        path.append("account/pairing");
        path.append("?api_key=");
        // The API key is URL-encoded and always present, so url returns true.
        path.append(Helpers.urlEncode(apiKey));
        return true;
    }

    public int methodType()
    {
        return 1;
    }

    public boolean process()
    {
        if (response.result.equals("ok")) {
            // AccountManager queues an AccountCreateRequest built from this same account object
            // after this request, so that request sees these keys.
            account.put(Helpers.staticString("code"), response.code);
            account.put(Helpers.staticString("expires"), response.expires);
            pairingManager.getCodeSucceeded(response.code);
            return true;
        }

        final AccountError error = new AccountError(1, response.errorCode, response.errorDetail);
        pairingManager.getCodeFailed(error);
        // Reported with revoked true, which AccountManager.failedToCreate passes to its listener
        // instead of falling back to a fresh create.
        listener.failedToCreate(true, 4, error);
        return false;
    }

    public void cancel()
    {
        // Fresh handler, so no fields from an interrupted response remain.
        response = new PairingResponse();
        _responseHandler = response;
    }

    private static class PairingResponse extends JsonResponseHandler {
        public PairingResponse()
        {
        }

        public boolean primitive(final int depth, final GJsonPrimitive value)
        {
            // depth is not checked; each listed key is stored wherever it appears.
            if (currentKey.equals("result")) {
                result = value.ownString(true);
            } else if (currentKey.equals("type")) {
                type = value.ownString(true);
            } else if (currentKey.equals("code")) {
                code = value.ownString(true);
            } else if (currentKey.equals("expires")) {
                expires = value.getLong();
            } else if (currentKey.equals("time")) {
                _time = value.getLong();
            } else if (currentKey.equals("error")) {
                errorCode = value.ownString(true);
            } else if (currentKey.equals("error_detail")) {
                errorDetail = value.ownString(true);
            }

            return true;
        }

        public boolean endObject(final int depth)
        {
            if (1 == depth) {
                jsonStack.popHandler();
            }
            return true;
        }

        public String type;
        public String code;
        public long expires;
    }

    private GPairingManagerPrivate pairingManager;
    private GAccountListener listener;
    private String apiKey;
    private GPrimitive account;
    private PairingResponse response;
}
