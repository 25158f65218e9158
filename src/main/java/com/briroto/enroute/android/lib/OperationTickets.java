/*
 * Links each task's operation to its ticket in the Briroto history by ticket id. sync does the
 * linking at once when history is already synced. Otherwise it registers an instance as a Briroto
 * event listener, and eventsOccurred runs the same linking when the history-synced event arrives.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GTicket;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GTask;

class OperationTickets implements GEventListener
{
    public static void sync(GTrackingManagerPrivate trackingManager, boolean cleanup)
    {
        GBriroto briroto = trackingManager.getBriroto();
        GHistoryManager historyManager = briroto.getHistoryManager();
        if (historyManager.isSynced())
        {
            OperationTickets.syncNow(trackingManager, cleanup);
        }
        else
        {
            // The listener carries the same tracking manager and flag, so the deferred run uses
            // the same arguments, and each matching event reruns the linking.
            briroto.addListener(new OperationTickets(trackingManager, cleanup));
        }
    }

    public OperationTickets(GTrackingManagerPrivate trackingManager, boolean cleanup)
    {
        _trackingManager = trackingManager;
        _cleanup         = cleanup;
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type1, int type2, Object target)
    {
        // Listener group 1 with event flag 0x80 signals that history has synced
        if (1 == type1 && (0x80 & type2) != 0)
        {
            OperationTickets.syncNow(_trackingManager, _cleanup);
        }
    }

    private static void syncNow(GTrackingManagerPrivate trackingManager, boolean cleanup)
    {
        GHistoryManager historyManager = trackingManager.getBriroto().getHistoryManager();
        // Tasks without an operation are skipped; each operation is cast to GOperationPrivate, so
        // every operation the task manager returns must implement it.
        for (GTask task : trackingManager.getTaskManager().getTasks())
        {
            GOperation operation = task.getOperation();
            if (operation != null)
            {
                String     ticketId = operation.getTicketId();
                GTicket    ticket   = historyManager.findTicketByTicketId(ticketId);

                // Match the ticket with the operation (null if no ticket was found)
                GOperationPrivate operationPrivate = (GOperationPrivate)operation;
                operationPrivate.setTicket(ticket);
            }
        }
    }

    private GTrackingManagerPrivate _trackingManager;
    private boolean                 _cleanup;
}
