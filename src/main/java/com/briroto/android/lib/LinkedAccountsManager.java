/*
 * Keeps the user's linked-account list in file storage, tagged with the current account's user
 * name, and keeps the config's accounts-linked flag in step with that list. start must come first:
 * it sets the SDK reference that refresh, save and events depend on, loads the list, adds the
 * login profile's type and sends one refresh request per account. The server's answers come back
 * through refreshComplete and refreshFailed. Each one updates the account, recomputes the flag,
 * saves the list and raises an event. stop saves the list and then clears everything. The static
 * builders make login profiles, each a map with a "type" key plus any credentials.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GC;
import com.briroto.android.api.GLinkedAccount;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * The accounts of other services linked to the user, and the builders of the account profiles
 * an app logs in with. The list holds the type the account was created with and is stored for
 * the account it belongs to; refresh asks the server about each one. Events go out on listener 13.
 */
public class LinkedAccountsManager implements GLinkedAccountsManagerPrivate
{
    public LinkedAccountsManager()
    {
        _accounts = new GVector<LinkedAccountImpl>();
        _storage = new FileStorageUnit();
    }

    // Account profiles, as BrirotoFactory hands them out for login()

    public static GPrimitive createFacebookAccountProfile(String token)
    {
        // Every builder goes through createProfile, so the "type" key is always present for login
        // to read.
        GPrimitive profile = createProfile(GC.LINKED_ACCOUNT_TYPE_FACEBOOK());
        profile.put(Helpers.staticString("token"), token);
        return profile;
    }

    public static GPrimitive createTwitterAccountProfile(String token, String secret, String id, String screenName)
    {
        GPrimitive profile = createProfile(GC.LINKED_ACCOUNT_TYPE_TWITTER());
        profile.put(Helpers.staticString("token"), token);
        profile.put(Helpers.staticString("secret"), secret);
        profile.put(Helpers.staticString("id"), id);
        profile.put(Helpers.staticString("screen_name"), screenName);
        return profile;
    }

    public static GPrimitive createEvernoteAccountProfile(String token)
    {
        GPrimitive profile = createProfile(GC.LINKED_ACCOUNT_TYPE_EVERNOTE());
        profile.put(Helpers.staticString("token"), token);
        return profile;
    }

    public static GPrimitive createGoogleAccountProfile(String token)
    {
        GPrimitive profile = createProfile(TYPE_GOOGLE);
        profile.put(Helpers.staticString("token"), token);
        return profile;
    }

    /**
     * A Google account proven by a server authorization code instead of a token.
     */
    public static GPrimitive createGoogleServerAuthorizationProfile(String authCode)
    {
        GPrimitive profile = createProfile(TYPE_GOOGLE);
        profile.put(Helpers.staticString("auth_code"), authCode);
        return profile;
    }

    /**
     * Without a code: the code is fetched (PairingRequest) when the account is created.
     */
    public static GPrimitive createPairingCodeProfile()
    {
        return createProfile(GC.LINKED_ACCOUNT_TYPE_PAIRING());
    }

    public static GPrimitive createPhoneAccountProfile(String phone)
    {
        GPrimitive profile = createProfile(TYPE_PHONE);
        profile.put(Helpers.staticString("phone"), phone);
        return profile;
    }

    public static GPrimitive createEmailAccountProfile(String email)
    {
        GPrimitive profile = createProfile(TYPE_EMAIL);
        profile.put(Helpers.staticString("email"), email);
        return profile;
    }

    private static GPrimitive createProfile(String type)
    {
        GPrimitive profile = new Primitive(2);
        profile.put(Helpers.staticString("type"), type);
        return profile;
    }

    // Life cycle

    /**
     * Reads the stored list (dropped when it belongs to another account), adds the type of the
     * profile given to login(), then refreshes every account.
     */
    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        // The storage must be started before load() reads from it.
        _storage.start(briroto, null, KEY_LINKED_ACCOUNTS_STORAGE);
        load();

        GPrimitive profile = briroto.getAccountProfile();
        if (null != profile)
        {
            String type = profile.getString(Helpers.staticString("type"));
            // Only a real service type that is not already listed is added. Pairing, "account" and
            // empty types are never stored.
            if (isLinkedType(type) && (null == getAccount(type)))
            {
                LinkedAccountImpl account = new LinkedAccountImpl(type);
                // State 1 counts as linked, so the config flag turns on at once, before the server
                // has confirmed anything.
                account.setState(1);
                _accounts.addElement(account);
            }
        }

        // The flag is computed from the stored list plus the new profile now, because the refresh
        // answers arrive later.
        updateLinked();
        refresh();
    }

    @Override
    public void stop()
    {
        // save() needs _briroto and the full list, so it runs before the list is cleared and the
        // reference is dropped.
        save();
        _storage.stop();
        _accounts.removeAllElements();
        _briroto = null;
    }

    // Accounts

    @Override
    public GLinkedAccount getAccount(String type)
    {
        // A null type finds nothing; otherwise the first entry with an equal type is returned.
        if (null != type)
        {
            int count = _accounts.size();
            for (int i = 0; i < count; ++i)
            {
                LinkedAccountImpl account = _accounts.elementAt(i);
                if (type.equals(account.getType()))
                {
                    return account;
                }
            }
        }
        return null;
    }

    /**
     * Asks the server to refresh each linked account.
     */
    @Override
    public void refresh()
    {
        // Before start or after stop, refresh does nothing, because there is no server post to
        // send through.
        if (null == _briroto)
        {
            return;
        }
        int count = _accounts.size();
        for (int i = 0; i < count; ++i)
        {
            // Each account gets its own request, so one failure does not hold back the others.
            LinkedAccountRefreshRequest request = new LinkedAccountRefreshRequest(_briroto, _accounts.elementAt(i), null);
            _briroto.getServerPost().invokeEndpoint(request, true);
        }
    }

    @Override
    public void refreshComplete(GLinkedAccountPrivate account, GPrimitive data)
    {
        // A success always ends in state 2 with no error. Listeners get event code 16.
        account.setState(2);
        account.setError(null);
        Debug.log(2, "[LinkedAccountsManager] Refreshed " + account.getType());

        accountChanged(account, 16);
    }

    @Override
    public void refreshFailed(GLinkedAccountPrivate account, GLinkedAccountPrivate failed)
    {
        // The failed object carries the state and error that the request set. It must be a
        // LinkedAccountImpl, or the cast throws. Listeners get event code 32.
        account.setState(failed.getState());
        account.setError(((LinkedAccountImpl)failed).getError());
        Debug.log(4, "[LinkedAccountsManager] Refresh of " + account.getType() + " failed, state " + failed.getState());

        accountChanged(account, 32);
    }

    private void accountChanged(GLinkedAccountPrivate account, int code)
    {
        // Answers that arrive after stop are not saved and raise no event.
        if (null == _briroto)
        {
            return;
        }
        // The flag and the file are updated before listeners are told, so a listener that reads
        // the config sees the new state.
        updateLinked();
        save();
        _briroto.eventsOccurred(_briroto, 13, code, account);
    }

    /**
     * Accounts count as linked while one of them is not reported as unlinked (state 5).
     */
    private void updateLinked()
    {
        // For example, states [5, 2] give linked true, [5, 5] give false, and an empty list gives
        // false.
        boolean linked = false;
        int count = _accounts.size();
        for (int i = 0; i < count; ++i)
        {
            if (5 != _accounts.elementAt(i).getState())
            {
                linked = true;
                break;
            }
        }
        // Callers must have set _briroto. start sets it first, and accountChanged checks it.
        _briroto.getConfigPrivate().setAccountsLinked(linked);
    }

    private static boolean isLinkedType(String type)
    {
        return !Helpers.isEmpty(type) &&
                !type.equals("account") &&
                !type.equals(GC.LINKED_ACCOUNT_TYPE_PAIRING());
    }

    // Storage: {un: the account's user name, accounts: [{type, state}]}

    private String currentUserName()
    {
        // With no current account this is null, and the list is then saved without a user name.
        GPrimitive account = _briroto.getConfigPrivate().getCurrentAccount();
        return (null != account) ? account.getString(Helpers.staticString("un")) : null;
    }

    private void load()
    {
        GPrimitive stored = _storage.load();
        if (null == stored)
        {
            return;
        }

        // A list kept for another account is not ours
        if (!Helpers.safeEquals(stored.getString(KEY_USER_NAME), currentUserName()))
        {
            // The stored file is removed, and the in-memory list stays empty, so the next save
            // writes a fresh list for the current user.
            _storage.remove();
            return;
        }

        GPrimitive accounts = stored.get(KEY_ACCOUNTS);
        // A missing accounts entry is read as an empty list.
        int count = (null != accounts) ? accounts.size() : 0;
        for (int i = 0; i < count; ++i)
        {
            LinkedAccountImpl account = LinkedAccountImpl.decode(accounts.get(i));
            // Entries without a type are dropped rather than kept as nameless accounts.
            if (!Helpers.isEmpty(account.getType()))
            {
                _accounts.addElement(account);
            }
        }
    }

    private void save()
    {
        // Before start or after stop, saving is a no-op. This is why stop saves before clearing
        // _briroto.
        if (null == _briroto)
        {
            return;
        }

        Primitive stored = new Primitive(2);
        String userName = currentUserName();
        if (null != userName)
        {
            stored.put(KEY_USER_NAME, userName);
        }
        GPrimitive accounts = new Primitive(1);
        int count = _accounts.size();
        for (int i = 0; i < count; ++i)
        {
            GPrimitive entry = new Primitive(2);
            _accounts.elementAt(i).encode(entry);
            accounts.put(entry);
        }
        // The whole list is rewritten on each save. Only type and state go to the file, so errors
        // from failed refreshes are lost when the SDK restarts.
        stored.put(KEY_ACCOUNTS, accounts);
        _storage.save(stored);
    }

    private static String TYPE_GOOGLE = Helpers.staticString("google");
    private static String TYPE_PHONE = Helpers.staticString("phone");
    private static String TYPE_EMAIL = Helpers.staticString("email");

    private static String KEY_LINKED_ACCOUNTS_STORAGE = Helpers.staticString("linked_accounts_v2");
    private static String KEY_USER_NAME = Helpers.staticString("un");
    private static String KEY_ACCOUNTS = Helpers.staticString("accounts");

    /**
     * Set only between start and stop; the null checks above rely on it.
     */
    private GBrirotoPrivate _briroto;
    private GVector<LinkedAccountImpl> _accounts;
    private FileStorageUnit _storage;
}
