/*
 * Refreshes the tracking manager on a repeating handler timer. enable() refreshes at once and
 * posts the timer. Each firing refreshes again and reposts the timer after _period milliseconds.
 * disable() cancels the pending post, which ends the chain.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.LibFactory;

class AutoRefresher implements GCommon
{
    private GTrackingManagerPrivate _trackingManager;
    private GHandler _handler;
    private Runnable _timer;
    private long _period;

    private boolean _enabled;

    public AutoRefresher(GTrackingManagerPrivate trackingManager, long period)
    {
        _trackingManager = trackingManager;
        _handler = LibFactory.createHandler();
        _timer = new PeriodicRefreshTimer(Helpers.wrapThis(this));
        _period = period;
        _enabled = false;
    }

    public void enable()
    {
        // check if we have already been enabled
        if(_enabled)
        {
            // Cancelling first keeps a second enable() from starting another repost chain beside
            // the first one.
            disable();
        }
        refresh();
        _handler.post(_timer);
        _enabled = true;
    }

    public void disable()
    {
        _handler.cancel(_timer);
        _enabled = false;
    }

    public void timerFired()
    {
        refresh();
        // The timer reposts itself here. With a period of 30000, this refreshes every 30 seconds
        // until disable() cancels the post.
        _handler.postDelayed(_timer, _period);
    }


    ////
    // main logic
    ////

    private void refresh()
    {
        _trackingManager.refresh();
    }

    public static class PeriodicRefreshTimer implements Runnable
    {
        private AutoRefresher _autoRefresher;

        public PeriodicRefreshTimer(AutoRefresher autoRefresher)
        {
            _autoRefresher = autoRefresher;
        }

        @Override
        public void run()
        {
            _autoRefresher.timerFired();
        }
    }
}
