package com.briroto.android.hal;

/**
 * Small persistent values by key.
 */
public interface GSharedPreferences
{
    /**
     * The default comes back when nothing is stored under the key.
     */
    long getLong(String key, long defaultValue);

    void putLong(String key, long value);
}
