package com.briroto.android.lib;

import com.briroto.android.api.GLinkedAccountsManager;
import com.briroto.android.core.GPrimitive;

/**
 * Adds the life cycle and the refresh results to the linked accounts manager.
 */
interface GLinkedAccountsManagerPrivate extends GLinkedAccountsManager
{
    void start(GBrirotoPrivate briroto);

    void stop();

    /**
     * The account was refreshed; the server's account data comes with it.
     */
    void refreshComplete(GLinkedAccountPrivate account, GPrimitive data);

    /**
     * The refresh failed; failed is a fresh account of the same type holding the state and error.
     */
    void refreshFailed(GLinkedAccountPrivate account, GLinkedAccountPrivate failed);
}
