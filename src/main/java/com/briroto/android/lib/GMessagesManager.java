package com.briroto.android.lib;

import com.briroto.android.hal.GContextHolder;

/**
 * Keeps the user messages, stored under the SDK's file prefix.
 */
interface GMessagesManager
{
    /**
     * Reads the stored messages under prefix; load comes before start.
     */
    void load(GContextHolder contextHolder, String prefix);

    void start(GBrirotoPrivate briroto);

    void stop();
}
