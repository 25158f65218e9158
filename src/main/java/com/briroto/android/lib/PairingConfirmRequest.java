/*
 * Confirms a pairing code with a method-2 request to account/pairing/<code>/confirm and reports
 * the outcome to the pairing manager. The constructor installs a PairingConfirmResponse as
 * _responseHandler so the JSON parser fills it, and process() then reads its result. "ok" calls
 * pairingSucceeded with the code. Any other result builds an AccountError of kind 1 from the error
 * fields and the code, then calls pairingFailed. cancel() replaces the response object, so a later
 * attempt starts with no parsed fields.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

class PairingConfirmRequest extends ApiRequest
{
    public PairingConfirmRequest(GPairingManagerPrivate pairingManager, String pairingCode) {
        _pairingManager = pairingManager;
        _pairingCode  = pairingCode;
        _pairingConfirmResponse = new PairingConfirmResponse();
        _responseHandler = _pairingConfirmResponse;
    }

    @Override
    public boolean url(StringBuilder url) {
        url.append("account/pairing/");
        // The code is URL-encoded because it becomes a path segment.
        url.append(Helpers.urlEncode(_pairingCode));
        url.append("/confirm");
        return false;
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public boolean process() {
        boolean advance = true;
        // Only the exact string "ok" counts as success; any other result returns false so the
        // request does not advance.
        if (_pairingConfirmResponse.result.equals("ok")) {
            _pairingManager.pairingSucceeded(_pairingCode);
        } else {
            // Every pairing error becomes kind 1, whatever the server's error code, and the code
            // is attached so the manager can tell which pairing failed.
            AccountError error = new AccountError(1, _pairingConfirmResponse.errorCode, _pairingConfirmResponse.errorDetail, _pairingCode);
           _pairingManager.pairingFailed(error);
            advance = false;
        }
        return advance;
    }

    @Override
    public void cancel() {
        // Replaces both references together so the parser and process() keep working on the same
        // object.
        _pairingConfirmResponse = new PairingConfirmResponse();
        _responseHandler = _pairingConfirmResponse;
    }

    private GPairingManagerPrivate  _pairingManager;
    private String                  _pairingCode;
    private PairingConfirmResponse  _pairingConfirmResponse;

    private static class PairingConfirmResponse extends JsonResponseHandler {
        public PairingConfirmResponse() {
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive value) {
            boolean advance = true;
            // Only these four keys are read, at any depth; anything else in the reply is ignored.
            if (currentKey.equals("result")) {
                result = value.ownString(true);
            } else if (currentKey.equals("time")) {
                _time = value.getLong();
            } else if (currentKey.equals("error")) {
                errorCode = value.ownString(true);
            } else if (currentKey.equals("error_detail")) {
                errorDetail = value.ownString(true);
            }

            return advance;
        }

        @Override
        public boolean endObject(int depth) {
            // The handler is popped from jsonStack only when the depth-1 object closes, which ends
            // parsing of this reply.
            if (1 == depth) {
                jsonStack.popHandler();
            }
            return true;
        }

        public long     pairingTime = 0;
        public String   pairingId;
        public String   pairingToken;
    }
}
