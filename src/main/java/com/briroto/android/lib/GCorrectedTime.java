package com.briroto.android.lib;

/**
 * The SDK clock, corrected against the server's, with counts of active/passive switches.
 */
public interface GCorrectedTime
{
    /**
     * The corrected current time in milliseconds.
     */
    long getTime();

    /**
     * Records an active/passive switch.
     */
    void stateChanged();

    /**
     * When this clock was created, in milliseconds.
     */
    long getPlatformStartTime();

    /**
     * Counts the stateChanged calls; getLastStateChangeTime tells when the latest one happened.
     */
    int getStateChangesCount();

    /**
     * When the last active/passive switch happened, in milliseconds.
     */
    long getLastStateChangeTime();

    /**
     * Forgets that the server bias was set, after the device clock jumped.
     */
    void flushBiasSetFlag();
}
