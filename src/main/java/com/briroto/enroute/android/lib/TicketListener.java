/*
 * Reacts to Briroto events so that task state follows ticket changes. Type 1 events add or remove
 * tickets: the listener attaches itself to each added ticket, detaches from removed ones, and
 * resyncs operation and session tickets once history has synced. Type 4 events carry ticket
 * changes: several mask bits only republish the task list, a phase property change reaches the
 * task manager, and an arrival or the 0x2 bit can complete the ticket's operation. All task
 * actions go through the task manager captured at construction.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GDataEvent;
import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GOrgConfig;

/**
 * Listens and trigger appropriate actions when ticket changes
 *
 */
class TicketListener implements GEventListener {


    /**
     * The task manager is read only here, so the tracking manager must already hold it when this
     * listener is built.
     */
    public TicketListener(GTrackingManagerPrivate trackingManager) {
        _trackingManager = trackingManager;
        _taskManager = trackingManager.getTaskManagerPrivate();
    }

    /* (non-Javadoc)
     * @see com.briroto.android.api.GEventListener#eventsOccurred(com.briroto.android.api.GBriroto, int, int, java.lang.Object)
     */
    @Override
    public void eventsOccurred(GBriroto briroto, int type, int mask, Object info) {
        if (1 == type) {
            // Handle any ticket additions.
            if (0 != (mask & 0x20000)) {
                GTicket ticket = (GTicket)info;
                ticket.addListener(Helpers.wrapThis(this));
                // Takes ownership of tickets this device does not own, unless device support is
                // enabled in the organization config.
                if (!ticket.isMine() && !_trackingManager.getOrganization().getConfig().isDeviceSupportEnabled()) {
                    ticket.own();
                }

                // If history has synced, re-sync operation and session tickets.
                if (briroto.getHistoryManager().isSynced()) {
                    // Before history has synced, the operation and session syncs are skipped for
                    // this ticket.
                    OperationTickets.sync(_trackingManager, false);
                    SessionTickets.sync(_trackingManager);
                }

            } else if (0 != (mask & 0x40000)) {
                GTicket ticket = (GTicket)info;
                ticket.removeListener(Helpers.wrapThis(this));
            }

        } else if (4 == type) {
            // Trigger a task update on these ticket events.
            if (0 != (mask & 0x10)) {
                // Each of these bits is checked separately, so an event that sets several of them
                // republishes the task list once per bit.
                _taskManager.spreadTasksChanged();
            }
            if (0 != (mask & 0x40)) {
                _taskManager.spreadTasksChanged();
            }
            if (0 != (mask & 0x1000000)) {
                _taskManager.spreadTasksChanged();
            }

            // Look for property updates.
            if (0 != (mask & 0x400000)) {
                // Capture pointer to object.
                GDataEvent data = (GDataEvent)info;

                // Loop through available properties.
                int propertyCount = data.getProperties().length();
                // Only partner-0 properties named by the phase key count; each match calls
                // ticketPhaseChanged for the event's ticket, which triggers the XoA update and
                // republishes the task list.
                for (int i = 0; i < propertyCount; ++i)
                {
                    // Capture pointer to property.
                    GDataRow property = (GDataRow)data.getProperties().at(i);

                    // Only properties with partner ID 0.
                    if (0L == property.getPartnerId()) {
                        // Check if we should handle this property.
                        String propName = property.getName();
                        if (propName.equals(EnRouteConstants.PHASE_PROPERTY_KEY())) {
                            // Notify task manager of phase change.
                            property.getValue().getString();
                            _taskManager.ticketPhaseChanged(data.getTicket());
                        }
                    }
                }
            }

            // Look for arrival.
            if (0 != (mask & 0x200000)) {
                // An arrival on a ticket with no linked operation is ignored.
                GTicket ticket = (GTicket)info;
                GOperation operation = _taskManager.findOperationByTicket(ticket);
                if (null != operation) {
                    GOrgConfig config = _trackingManager.getOrganization().getConfig();
                    // Session mode turns this path off. Otherwise the operation completes when
                    // phase support is off; when it is on, the config either completes the
                    // operation or moves it to the arrival phase and posts an
                    // arrived_at_destination notification.
                    if (!config.isSessionModeEnabled()) {
                        if (config.isPhaseSupportEnabled()) {
                            if (config.shouldCompleteArrivedTask()) {
                                _taskManager.completeOperation(operation);
                            } else {
                                _taskManager.setOperationPhase(operation, config.getArrivalPhase());
                                GPrimitive data = CoreFactory.createPrimitive(2);
                                data.put(StaticStrings.str("name"), StaticStrings.str("arrived_at_destination"));
                                _trackingManager.postNotification(data);
                            }
                        } else {
                            _taskManager.completeOperation(operation);
                        }
                    }
                }
            }

            // Complete the operation linked to this ticket.
            if (0 != (mask & 2)) {
                GTicket ticket = (GTicket)info;
                GOperation operation = _taskManager.findOperationByTicket(ticket);
                // If an arrival in the same event has already completed the operation, this
                // completeOperation returns false, because the state is no longer 1.
                if (null != operation) {
                    _taskManager.completeOperation(operation);
                }
            }
        }
    }

    private GTrackingManagerPrivate _trackingManager;
    private GTaskManagerPrivate _taskManager;

}
