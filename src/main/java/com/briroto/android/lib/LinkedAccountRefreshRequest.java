/*
 * Asks the server to refresh one linked account and reports the outcome to the linked-accounts
 * manager. The URL is built from the inherited account type, and process() reads the parsed
 * response: on success the returned account goes to refreshComplete, and on any failure a separate
 * error-carrying account is built and passed, along with the original, to refreshFailed.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class LinkedAccountRefreshRequest extends LinkedAccountRequest
{
    public LinkedAccountRefreshRequest(GBrirotoPrivate briroto, GLinkedAccountPrivate linkedAccount, GPrimitive preferences)
    {
        super(briroto, linkedAccount, preferences, false);
    }

    @Override
    public boolean url(StringBuilder sb)
    {
        sb.append("users/self/linked_accounts/");
        // The type is URL-encoded because it becomes a path segment of the request.
        sb.append(Helpers.urlEncode(type));
        sb.append("/refresh");
        return false;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean process()
    {
        boolean result = false;
        GLinkedAccountsManagerPrivate manager = (GLinkedAccountsManagerPrivate)_briroto.getLinkedAccountsManager();
        // Success needs both an "ok" result and a parsed account; an "ok" with no account falls to
        // the failure branch.
        if (_response.result.equals("ok") && (null != _response.account))
        {
            manager.refreshComplete(_linkedAccount, _response.account);
            result = true;
        }
        else
        {
            // The failure is reported on a new object of the same type instead of by changing
            // _linkedAccount, so the manager receives both the existing account and the failed
            // state. Every error code keeps state 2 except not_linked, which switches to 5. For
            // example, "link_failed" gives state 2 with AccountError code 4, and any code not
            // listed gives code 1.
            GLinkedAccountPrivate linkedAccount = new LinkedAccountImpl(_linkedAccount.getType());
            linkedAccount.setState(2);

            if (_response.errorCode.equals("invalid_argument"))
            {
                linkedAccount.setError(new AccountError(2, _response.errorCode, _response.errorDetail));
            }
            else if (_response.errorCode.equals("not_linked"))
            {
                linkedAccount.setState(5);
                linkedAccount.setError(new AccountError(7, _response.errorCode, _response.errorDetail));
            }
            else if (_response.errorCode.equals("link_mismatch"))
            {
                linkedAccount.setError(new AccountError(5, _response.errorCode, _response.errorDetail));
            }
            else if (_response.errorCode.equals("link_failed"))
            {
                linkedAccount.setError(new AccountError(4, _response.errorCode, _response.errorDetail));
            }
            else
            {
                linkedAccount.setError(new AccountError(1, _response.errorCode, _response.errorDetail));
            }

            manager.refreshFailed(_linkedAccount, linkedAccount);
        }
        return result;
    }
}
