/*
 * Builds and interprets the account/create API call. Each of the three constructors goes through
 * init(), which stores the listener and API key and installs a fresh AccountCreateResponse as
 * _responseHandler, so the JSON parser fills the same object that process() reads later. The
 * constructors then add optional inputs: a primitive, or a user id, account id and token. url()
 * turns those inputs into query parameters, post() serializes the primitive as the body, and
 * process() maps the parsed reply onto exactly one listener callback. cancel() swaps in a new
 * response object, discarding anything parsed so far.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class AccountCreateRequest extends ApiRequest {
    public AccountCreateRequest(GBrirotoPrivate briroto, GAccountListener listener) {
        //  Auto-create via /account/create.
        init(briroto, listener);
    }
    /**
     * The primitive serves twice: its "type" string becomes a query parameter, and the whole
     * primitive becomes the POST body.
     */
    public AccountCreateRequest(GBrirotoPrivate briroto, GAccountListener listener, GPrimitive account) {
        //  Create/Link account via /account/create.
        init(briroto, listener);
        _primitive = account;
    }
    /**
     * Each of these three values is sent only if non-null, so callers can leave any of them out by
     * passing null.
     */
    public AccountCreateRequest(GBrirotoPrivate briroto, GAccountListener listener, String userId, String accountId, String token) {
        //  Auto-create / link account via /account/create.
        init(briroto, listener);
        _userId = userId;
        _accountId = accountId;
        _token = token;
    }

    @Override
    public boolean url(StringBuilder url) {
        url.append("account/create");
        url.append("?api_key=");
        url.append(Helpers.urlEncode(_apiKey));
        // An empty but non-null string is still appended, as "&key_id=". Example: userId "u1" and
        // the rest null gives "account/create?api_key=<encoded key>&key_id=u1".
        if (null != _userId) {
            url.append("&key_id=");
            url.append(Helpers.urlEncode(_userId));
        }
        if (null != _accountId) {
            // Like key_id and type, the data and secret values are appended with URL
            // encoding.
            url.append("&data=");
            url.append(Helpers.urlEncode(_accountId));
        }
        if (null != _token) {
            url.append("&secret=");
            url.append(Helpers.urlEncode(_token));
        }
        if (null != _primitive) {
            // Only the primitive constructor sets _primitive, and a primitive without a "type"
            // entry adds no type parameter.
            String type = _primitive.getString(Helpers.staticString("type"));
            if (null != type) {
                url.append("&type=");
                url.append(Helpers.urlEncode(type));
            }
        }
        return true;
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public boolean userAgent() {
        return true;
    }

    @Override
    public String post() {
        // The JSON is built lazily on the first call and cached in _serialized, so later calls
        // return the same text even if the primitive has changed since. With no primitive, the
        // field is returned as it stands.
        if (Helpers.isEmpty(_serialized) && (null != _primitive)) {
            _serialized = JsonSerializer.toString(_primitive);
        }
        return _serialized;
    }

    @Override
    public boolean process() {
        boolean advance = true;
        // Success needs all three conditions. An "ok" reply that lacks an id or a password is not
        // a retry, so it drops through to the error branch and is reported through failedToCreate.
        if (_response.result.equals("ok") && !Helpers.isEmpty(_response.accountId)
                && !Helpers.isEmpty(_response.password)) {
            _listener.accountCreated(_response.accountId, _response.password);
        }
        else if (_response.result.equals("retry")) {
            _listener.retryAccountCreate(_primitive);
            advance = false;
        } else {
            // Error codes map to AccountError kinds as follows: access_denied to 3,
            // invalid_argument or serialization_error to 2, link_failed or required_argument to 4,
            // disabled to 9, and any other code to 1.
            AccountError error = null;
            if (_response.errorCode.equals("access_denied")) {
                error = new AccountError(3, _response.errorCode, _response.errorDetail);
            }
            else if (_response.errorCode.equals("invalid_argument") || _response.errorCode.equals("serialization_error")) {
                error = new AccountError(2, _response.errorCode, _response.errorDetail);
            }
            else if (_response.errorCode.equals("link_failed") || _response.errorCode.equals("required_argument")) {
                error = new AccountError(4, _response.errorCode, _response.errorDetail);
            }
            else if (_response.errorCode.equals("disabled")) {
                error = new AccountError(9, _response.errorCode, _response.errorDetail);
            }
            else {
                error = new AccountError(1, _response.errorCode, _response.errorDetail);
            }
            _listener.failedToCreate(true, 4, error);
            advance = false;
        }
        // True only on the success branch; retry and every error return false.
        return advance;
    }

    @Override
    public void cancel() {
        // Must replace _responseHandler as well as _response, otherwise the parser would keep
        // filling the old object while process() read the new one.
        _response = new AccountCreateResponse();
        _responseHandler = _response;
    }

    protected GAccountListener      _listener;
    protected String                _apiKey;
    protected AccountCreateResponse _response;
    /**
     * Null unless the primitive constructor was used; both url() and post() check it before use.
     */
    protected GPrimitive            _primitive;


    private void init(GBrirotoPrivate briroto, GAccountListener listener) {
        _listener = listener;
        _apiKey = briroto.getApiKey();
        _response = new AccountCreateResponse();
        _responseHandler = _response;
    }

    private String  _userId;
    private String  _accountId;
    private String  _token;
    /**
     * Cache for post(); stays unset until post() first serializes a primitive.
     */
    private String  _serialized;


    /**
     * accountId and password start as empty strings, so process() can test them with isEmpty even
     * when the reply omits them.
     */
    protected static class AccountCreateResponse extends JsonResponseHandler {
        public String accountId = Helpers.emptyString();
        public String password = Helpers.emptyString();

        @Override
        public boolean primitive(int depth, GJsonPrimitive value) {
            boolean advance = true;
            // Keys are matched without regard to depth, so a matching key inside a nested object
            // overwrites the top-level value. Unknown keys are ignored.
            if (currentKey.equals("result")) {
                result = value.ownString(true);
            } else if (currentKey.equals("id")) {
                accountId = value.ownString(true);
            } else if (currentKey.equals("password")) {
                password = value.ownString(true);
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
            // The handler removes itself from jsonStack only when the object at depth 1 closes, so
            // deeper objects keep it in place.
            if (1 == depth) {
                jsonStack.popHandler();
            }
            return true;
        }
    }
}
