package com.briroto.android.lib;

import com.briroto.android.api.GPairingManager;
import com.briroto.android.api.GServerError;

/**
 * Adds start and the results of the pairing requests to the pairing manager.
 */
interface GPairingManagerPrivate extends GPairingManager
{
    /**
     * Each request has a success and a failure callback; there is no stop here.
     */
    void start(GBrirotoPrivate briroto);

    void getCodeSucceeded(String code);

    void getCodeFailed(GServerError error);

    void pairingSucceeded(String code);

    void pairingFailed(GServerError error);
}
