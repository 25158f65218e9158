package com.briroto.android.lib;

import com.briroto.android.core.GHandler;

/**
 * Follows the active state of the SDK for the work posted on its handler. On Android the handler
 * runs on the main thread whatever the state, so the manager only records the state changes.
 */
class HandlerManagerImpl implements GHandlerManager
{
    public HandlerManagerImpl(GHandler handler)
    {
        _handler = handler;
    }

    @Override
    public void setActive(boolean active)
    {
        // Ignored after stop, since the handler is then null, and when the state does not change,
        // so the log records only real changes.
        if ((null != _handler) && (active != _active))
        {
            _active = active;
            Debug.log(1, "[HandlerManager] active: " + active);
        }
    }

    @Override
    public void stop()
    {
        _handler = null;
        _active = false;
    }

    private GHandler _handler;
    private boolean _active;
}
