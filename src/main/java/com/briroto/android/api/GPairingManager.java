package com.briroto.android.api;

/**
 * Pairs another device with this account through a code; reports on listener 17.
 */
public interface GPairingManager extends GEventSink
{
    /**
     * Confirms a pairing code shown by the other device (account/pairing/{code}/confirm); the
     * outcome comes as PAIRING_CODE_CLAIMED or PAIRING_CODE_FAILED. False when not started or
     * without a code.
     */
    boolean confirmPairingCode(String code);
}
