package com.briroto.android.hal;

/**
 * Secure storage of strings by key.
 */
public interface GKeychain
{
    /**
     * The flag is true for entries kept per app (device state, tokens), false for the accounts
     * entry.
     */
    String load(String key, boolean perApp);

    /**
     * The same key and flag must be used to load the value back.
     */
    void save(String key, String value, boolean perApp);

    void remove(String key, boolean perApp);
}
