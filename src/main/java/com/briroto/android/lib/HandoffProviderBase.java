package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GPrimitive;

/**
 * The common part of the hand-off providers: enabled while started, it hands tickets over to
 * itself through the server's set_ownership call. Subclasses give the name and id.
 */
abstract class HandoffProviderBase implements GHandoffProviderPrivate
{
    public HandoffProviderBase()
    {
    }

    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
    }

    public void stop()
    {
        _briroto = null;
    }

    @Override
    public boolean isEnabled()
    {
        // Enabled means started: true between start and stop.
        return (null != _briroto);
    }

    /**
     * Makes this provider the owner of the ticket, passing it the given data. The request is
     * retried while this provider stays the current one and enabled (HandoffRetryRequest).
     *
     * @return false when the provider is not started or there is no ticket
     */
    public boolean handoff(GTicket ticket, GPrimitive data)
    {
        if (!isEnabled() || (null == ticket))
        {
            return false;
        }

        // The third argument is what goes out as "provider" in the body, the new owner.
        String providerId = getProviderId();
        HandoffRetryRequest request = new HandoffRetryRequest(_briroto, (GTicketPrivate)ticket, providerId, data, providerId);
        _briroto.getServerPost().invokeEndpoint(request, true);
        return true;
    }

    protected GBrirotoPrivate _briroto;
}
