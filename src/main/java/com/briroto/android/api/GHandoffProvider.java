/*
 * Identifies a provider by id and name, and hands a ticket over with extra data.
 */
package com.briroto.android.api;

import com.briroto.android.core.GPrimitive;

public interface GHandoffProvider
{
    String getProviderId();

    String getProviderName();

    boolean isEnabled();

    boolean handoff(GTicket ticket, GPrimitive data);
}
