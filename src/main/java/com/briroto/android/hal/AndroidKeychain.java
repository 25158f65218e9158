package com.briroto.android.hal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A GKeychain kept in the app's private preferences, one file per keychain id. On Android both
 * the per-app entries and the accounts entry stay in the app's own storage; other apps reach the
 * account only through account sharing.
 */
class AndroidKeychain implements GKeychain
{
    public AndroidKeychain(Context context, String keychainId)
    {
        // Example: id "main" uses the file "main_briroto_keychain"; an empty id uses
        // "briroto_keychain".
        String name = Helpers.isEmpty(keychainId) ?
                Helpers.staticString("briroto_keychain") :
                keychainId + Helpers.staticString("_briroto_keychain");
        _preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public String load(String key, boolean perApp)
    {
        // perApp is not used: every entry of a keychain shares one file. Null when the key is
        // absent.
        return _preferences.getString(key, null);
    }

    @Override
    public void save(String key, String value, boolean perApp)
    {
        // commit writes synchronously before returning, so a saved value survives an immediate
        // process end.
        _preferences.edit().putString(key, value).commit();
    }

    @Override
    public void remove(String key, boolean perApp)
    {
        _preferences.edit().remove(key).commit();
    }

    private SharedPreferences _preferences;
}
