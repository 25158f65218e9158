/*
 * The timer and event paths both lead into extendTicketsIfNeeded, which scans the task manager's
 * tasks and extends each operation ticket that is close to expiry. start posts the timer at once
 * and each firing reschedules it, so the handler holds one pending timer until stop cancels it.
 * _lastExtensionTime limits how often scans run, so an event that arrives soon after a timer scan
 * does nothing.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.LibFactory;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GTask;

/**
 * Extends tickets of running operations that come within an hour of expiry, checking on a
 * five-minute timer and on a Briroto type-1 event with mask bit 0x400.
 */
class TicketExtender implements GEventListener {

    public TicketExtender() {
    }

    public void start(GTrackingManagerPrivate trackingManager) {
        _trackingManager = trackingManager;
        _handler = LibFactory.createHandler();
        _timer = new TicketExtensionTimer(Helpers.wrapThis(this));

        // Post initial timer event.
        _handler.post(_timer);

        _started = true;
    }

    public void stop() {
        if (_started) {
            _started = false;

            // Remove the delayed call.
            _handler.cancel(_timer);
            _handler = null;
            _timer = null;
            _trackingManager = null;
        }
    }

    /**
     * The timer is reposted after the check, so the interval counts from the end of each run;
     * cancelling the pending post in stop ends the cycle.
     */
    public void extensionTimerFired() {
        // See how many tickets are outstanding and extend them.
        extendTicketsIfNeeded();

        // Post next timer call.
        _handler.postDelayed(_timer, TICKET_EXTENSION_TIMER_INTERVAL_MS);
    }

    private void extendTicketsIfNeeded() {
        GBriroto briroto = _trackingManager.getBriroto();
        if (null != briroto) {
            // Check if it's time to extend the tickets again.
            long timeNow = briroto.getTime();
            // A scan runs only when strictly more than 300,000 ms of Briroto time have passed
            // since the last one: with the last scan at 1,000,000, a check at 1,300,000 skips and
            // one at 1,300,001 runs.
            if ((timeNow - _lastExtensionTime) > TICKET_EXTENSION_TIMER_INTERVAL_MS) {
                for (GTask task : _trackingManager.getTaskManager().getTasks()) {
                    GOperation operation = task.getOperation();
                    if (operation != null) {
                        GTicket ticket = operation.getTicket();
                        if (ticket != null) {
                            long expireTime = ticket.getExpireTime();
                            // Extends any ticket with under 3,600,000 ms left, including one
                            // already past expiry: at time 1,000,000, a ticket expiring at
                            // 4,000,000 has 3,000,000 left and gets 14,400,000 more.
                            if ((expireTime - timeNow) < TICKET_LIVE_THRESHOLD_TIME_MS) {
                                ticket.extend(TICKET_EXPIRY_TIME_MS);
                            }
                        }
                    }
                }
                // Recorded even when no ticket needed extending, so the next scan waits a full
                // interval.
                _lastExtensionTime = timeNow;
            }
        }
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int mask, Object info) {
        if (1 == type) {
            if (0 != (mask & 0x400)) {
                extendTicketsIfNeeded();
            }
        }
    }

    // 5 minutes.
    private static final int TICKET_EXTENSION_TIMER_INTERVAL_MS = 300000;
    // 4 hours.
    private static final int TICKET_EXPIRY_TIME_MS = 14400000;
    // 1 hour.
    private static final int TICKET_LIVE_THRESHOLD_TIME_MS = 3600000;

    private GTrackingManagerPrivate _trackingManager;
    /**
     * stop does not reset this, so a restart within one interval of the last scan skips the first
     * check.
     */
    private long _lastExtensionTime = 0;
    private boolean _started = false;
    private GHandler _handler;
    private Runnable _timer;

    public static class TicketExtensionTimer implements Runnable {

        public TicketExtensionTimer(TicketExtender ticketExtender) {
            _ticketExtender = ticketExtender;
        }

        @Override
        public void run() {
            _ticketExtender.extensionTimerFired();
        }

        private TicketExtender _ticketExtender;

    }

}
