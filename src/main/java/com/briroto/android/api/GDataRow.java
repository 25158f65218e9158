package com.briroto.android.api;

import com.briroto.android.core.GPrimitive;

/**
 * One named data property, as stored on a ticket or sent in a user message.
 */
public interface GDataRow
{
    /**
     * The partner the property belongs to; 0 for the platform's own properties.
     */
    long getPartnerId();

    /**
     * Partner id and name together pick out one property, as GTicket.getProperty takes them.
     */
    String getName();

    GPrimitive getValue();
}
