/*
 * Broadcasts account-change notices to other apps on the device and passes matching notices from
 * them to the notification center. onStarted caches the context and registers a receiver for
 * ACTION_CHANGED, and onStopped unregisters it and clears the fields, so send and handleBroadcast
 * rely on onStarted having run first. Each broadcast carries a flags value, a SHA-1 Base64 hash of
 * the account id and base URL, and the sender's package name. A receiving app acts only on
 * broadcasts from a different package that carry the same hash and non-zero flags.
 */
package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.briroto.android.lib.GBrirotoPrivate;

class AccountSyncProvider extends AbstractProvider
{
    private class AccountReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            handleBroadcast(intent);
        }
    }

    @Override
    public void onStarted()
    {
        // The cast requires the inherited briroto object to be a GBrirotoPrivate; any other type
        // throws here.
        m_briroto = (GBrirotoPrivate)briroto;
        m_context = m_briroto.getContextHolder().getContext();
        m_receiver = new AccountReceiver();
        m_context.registerReceiver(m_receiver, new IntentFilter(ACTION_CHANGED));
    }

    @Override
    public void onStopped()
    {
        m_context.unregisterReceiver(m_receiver);
        m_receiver = null;
        m_context = null;
        m_briroto = null;
    }

    @Override
    public void send(int type)
    {
        try
        {
            Intent intent = new Intent(ACTION_CHANGED);
            intent.putExtra(INTENT_EXTRA_FLAGS, type);
            // Receivers compare this hash with their own computeAccountHash result, so both sides
            // must build the string the same way.
            intent.putExtra(EXTRA_ACCOUNT, computeAccountHash());
            intent.putExtra(EXTRA_PACKAGE, m_context.getPackageName());
            // Any failure here is swallowed, including an exception from computeAccountHash, so
            // send never throws to its caller.
            m_context.sendBroadcast(intent);
        }
        catch (Throwable t)
        {
            // ignored
        }
    }

    private void handleBroadcast(Intent intent)
    {
        try
        {
            if (null != briroto)
            {
                // request sent from same package?  we can ignore ourselves
                String packageName = intent.getStringExtra(EXTRA_PACKAGE);
                if (!m_context.getPackageName().equals(packageName))
                {
                    // request sent from same host? alert the user
                    String accountName = intent.getStringExtra(EXTRA_ACCOUNT);
                    // Only an app with the same account id at the same base URL produces an equal
                    // hash, so broadcasts for other accounts are dropped.
                    if (computeAccountHash().equals(accountName))
                    {
                        int flags = intent.getIntExtra(INTENT_EXTRA_FLAGS, 0);
                        // Zero is also the default when the extra is missing, so a broadcast
                        // without flags never triggers a sync.
                        if (0 != flags)
                        {
                            m_briroto.getNotificationCenter().sync(flags);
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // ignored
        }
    }

    private String computeAccountHash() throws Exception
    {
        // Example: id 42 and base URL U give the string "42@U", which is UTF-8 encoded and hashed
        // by sha1Base64.
        String uniqueName = self.getId() + "@" + m_briroto.getBaseUrl();
        return CryptoHelper.sha1Base64(uniqueName.getBytes("UTF-8"));
    }

    public static final String INTENT_EXTRA_FLAGS = "flags";
    public static final String ACTION_CHANGED = "com.briroto.android.hal.acc.CHANGED";
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_PACKAGE = "package";

    private Context         m_context;
    private AccountReceiver m_receiver;
    private GBrirotoPrivate m_briroto;
}
