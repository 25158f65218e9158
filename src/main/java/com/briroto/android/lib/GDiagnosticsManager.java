package com.briroto.android.lib;

import com.briroto.android.api.GTicket;

/**
 * Records diagnostic events, such as state changes, network failures, arrivals and crashes.
 */
interface GDiagnosticsManager
{
    void start(GBrirotoPrivate briroto);

    void stop();

    /**
     * Logs a category alone, with no key or value.
     */
    void logEvent(String category);

    /**
     * For example ("network", "state", "failing").
     */
    void logEvent(String category, String key, String value);

    /**
     * Takes the same three strings as the form above, plus the ticket they concern.
     */
    void logEvent(GTicket ticket, String category, String key, String value);
}
