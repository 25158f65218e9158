package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Answers another app's request for the account this app holds on the same server (the request
 * that AuthAccountProvider sends). The answer, encrypted for the server, goes back to the
 * requesting package only.
 */
public class AuthReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            if (AuthAccountProvider.ACTION_REQUEST.equals(intent.getAction()))
            {
                // A missing body extra gives null, which buildResponse refuses.
                String response = buildResponse(context, intent.getStringExtra(AuthAccountProvider.EXTRA_BODY));
                if (null != response)
                {
                    // _requester was set by buildResponse just above, so the answer goes to the
                    // package named in this request.
                    AuthAccountProvider.sendAuthResponse(context, _requester, response);
                }
            }
        }
        catch (Throwable tr)
        {
            // Failures, including a requester that is not installed, are logged and no answer is
            // sent.
            Debug.ex(tr, false);
        }
    }

    /**
     * Returns the response to the request, or null when the request is refused: no running SDK
     * that shares accounts, a request from this app itself or from another sharing group, no
     * account for the requested server, or a requester that is not installed.
     */
    private String buildResponse(Context context, String body) throws Exception
    {
        GBrirotoPrivate briroto = BrirotoService._briroto;
        if ((null == briroto) || !briroto.isAccountSharingEnabled() || Helpers.isEmpty(body))
        {
            return null;
        }

        // A body that gives no object is refused.
        GPrimitive request = JsonSerializer.toPrimitive(body);
        if (null == request)
        {
            return null;
        }
        _requester = request.getString(Helpers.staticString("requester_package"));
        // The requesting package must be named and must not be this app.
        if (Helpers.isEmpty(_requester) || _requester.equals(context.getPackageName()))
        {
            return null;
        }
        // Both apps must carry the same account sharing name; a missing key id counts as a
        // mismatch.
        if (!AccountSharingConfig.getAccountSharingName().equals(request.getString(Helpers.staticString("requester_key_id"))))
        {
            Debug.log(1, "[AuthReceiver] Request from another sharing group refused: " + _requester);
            return null;
        }

        // Only an account kept for the server the requester works with is shared.
        GPrimitive account = briroto.getConfigPrivate().getAccount(request.getString(Helpers.staticString("requester_server")));
        if (null == account)
        {
            return null;
        }

        // The server decides from the requester's signing certificates whether it may have the
        // account; getPackageInfo throws for a package that is not installed.
        PackageInfo info = context.getPackageManager().getPackageInfo(_requester, PackageManager.GET_SIGNATURES);
        // Without any signature the server has nothing to check, so the request is refused.
        if ((null == info.signatures) || (0 == info.signatures.length))
        {
            return null;
        }
        String[] signatures = CryptoHelper.hashSignatures(info.signatures);

        Debug.log(1, "[AuthReceiver] Sharing account with " + _requester);
        // The message carries the request, the signature hashes, this app's API key and the
        // account.
        return CryptoHelper.buildIpcMessage(context, request, signatures, briroto.getApiKey(), account);
    }

    /**
     * Package of the app whose request is being answered.
     */
    private String _requester;
}
