/*
 * Reads and writes longs in the app's private preferences file named by the caller, or in the
 * default file when the name is empty.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * GSharedPreferences over the app's private preferences of the given name.
 */
class AndroidSharedPreferences implements GSharedPreferences
{
    public AndroidSharedPreferences(Context context, String name)
    {
        _preferences = context.getSharedPreferences(Helpers.isEmpty(name) ?
                Helpers.staticString("briroto") : name, Context.MODE_PRIVATE);
    }

    @Override
    public long getLong(String key, long defaultValue)
    {
        return _preferences.getLong(key, defaultValue);
    }

    @Override
    public void putLong(String key, long value)
    {
        // apply updates the in-memory value at once and writes it to disk in the background, so a
        // read right after sees the new value.
        _preferences.edit().putLong(key, value).apply();
    }

    private SharedPreferences _preferences;
}
