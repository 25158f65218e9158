package com.briroto.android.lib;

import com.briroto.android.api.GHandoffProvider;
import com.briroto.android.core.GPrimitive;

/**
 * A set-ownership request that retries only while the handoff provider that created it is still
 * current and enabled.
 */
class HandoffRetryRequest extends SetOwnershipRequest
{
    public HandoffRetryRequest(GBrirotoPrivate briroto, GTicketPrivate ticket, String authToken, GPrimitive content, String providerId)
    {
        // Initialize the parent class
        super(briroto, ticket, authToken, content);

        // Remember the id of the handoff provider at the time we created this request
        _providerId = providerId;
    }

    @Override
    public boolean shouldRetry(boolean timeout, int statusCode)
    {
        // If the briroto is started
        boolean retry = false;
        // A stopped Briroto never retries, whatever the timeout or status code.
        if (_briroto.isStarted())
        {
            // Check if this request is still associated with an active provider
            GHandoffProvider provider = _briroto.getHandoffManager().getHandoffProvider();
            // A provider swapped out since this request was created does not retry, even when the
            // new one is enabled.
            if ((null != provider) && provider.getProviderId().equals(_providerId))
            {
                // Let's retry if the provider is enabled
                retry = provider.isEnabled();
            }
        }
        return retry;
    }

    private String _providerId;
}
