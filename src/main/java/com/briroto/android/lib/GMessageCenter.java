package com.briroto.android.lib;

/**
 * The message center started and stopped with the SDK.
 */
interface GMessageCenter
{
    /**
     * Takes the instance the message center runs under; stop is its counterpart.
     */
    void start(GBrirotoPrivate briroto);

    void stop();
}
