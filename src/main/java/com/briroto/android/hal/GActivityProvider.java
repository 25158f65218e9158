package com.briroto.android.hal;

/**
 * Recognizes what the user is doing (walking, driving...).
 */
public interface GActivityProvider
{
    boolean isSupported();

    /**
     * The listener hears recognized activities; the interval is in milliseconds.
     */
    void registerUpdates(GActivityListener listener, long milliseconds);

    void removeUpdates(GActivityListener listener);
}
