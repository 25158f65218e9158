package com.briroto.android.lib;

import com.briroto.android.api.GHandoffProvider;

/**
 * Holds the hand-off provider (the ticket provider) and reports it on listener 12: connected at
 * start, available when the app comes to the foreground, disconnected at stop.
 */
class HandoffManagerImpl implements GHandoffManagerPrivate
{
    public HandoffManagerImpl()
    {
        // One provider is created for the whole life of the manager and is started and stopped
        // with it.
        _provider = new TicketHandoffProvider();
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        // Reset at each start so the first setActive(true) after it sends the available event.
        _active = false;
        _provider.start(briroto);
        // Connected event, code 1, with the provider as extra.
        _briroto.eventsOccurred(_briroto, 12, 1, _provider);
    }

    @Override
    public void stop()
    {
        // A stop without a start, or a second stop, sends no disconnected event.
        if (null != _briroto)
        {
            _provider.stop();
            _briroto.eventsOccurred(_briroto, 12, 4, _provider);
            _briroto = null;
        }
    }

    @Override
    public void setActive(boolean active)
    {
        if ((null != _briroto) && (active != _active))
        {
            _active = active;
            // Going to the background sends nothing; only becoming active sends code 2.
            if (active)
            {
                _briroto.eventsOccurred(_briroto, 12, 2, _provider);
            }
        }
    }

    /**
     * The current provider, or null while the SDK is not started.
     */
    @Override
    public GHandoffProvider getHandoffProvider()
    {
        return (null != _briroto) ? _provider : null;
    }

    private GBrirotoPrivate _briroto;
    private HandoffProviderBase _provider;
    private boolean _active;
}
