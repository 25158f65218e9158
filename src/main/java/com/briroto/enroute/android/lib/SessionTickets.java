/*
 * Attaches history tickets to the operations of the current sessions by matching each operation's
 * ticket id through the history manager. sync runs the lookup at once when history is already
 * synced; otherwise it registers a SessionTickets listener on the GBriroto object, and
 * eventsOccurred runs the lookup when a matching event arrives. After setting a ticket, the lookup
 * tells the stage manager, when one exists, that the ticket changed.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GTicket;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GSession;
import com.briroto.enroute.android.api.GSessionManager;

class SessionTickets implements GEventListener
{
    public SessionTickets(GTrackingManagerPrivate trackingManager)
    {
        _trackingManager = trackingManager;
    }

    public static void sync(GTrackingManagerPrivate trackingManager)
    {
        GBriroto briroto = trackingManager.getBriroto();
        GHistoryManager historyManager = briroto.getHistoryManager();
        if (historyManager.isSynced())
        {
            syncNow(trackingManager);
        }
        else
        {
            // The listener keeps the tracking manager, so the deferred lookup reads the same
            // session and history managers.
            briroto.addListener(new SessionTickets(trackingManager));
        }
    }

    private static void syncNow(GTrackingManagerPrivate trackingManager)
    {
        GHistoryManager historyManager = trackingManager.getBriroto().getHistoryManager();
        GSessionManager sessionManager = trackingManager.getSessionManager();
        // Sessions without an operation are skipped; the stage manager is told once per session
        // that has one, so three operations mean three notices.
        for (GSession curSession : sessionManager.getSessions())
        {
            GOperation curOperation = curSession.getOperation();
            if (curOperation != null)
            {
                String ticketId = curOperation.getTicketId();
                GTicket curTicket = (GTicket)historyManager.findTicketByTicketId(ticketId);
                GOperationPrivate curOperationPrivate = (GOperationPrivate)curOperation;
                // The operation takes whatever the lookup returned for its ticket id.
                curOperationPrivate.setTicket(curTicket);

                //  Notify the stage manager that this operation ticket has changed.
                GStageManagerPrivate stageManager = (GStageManagerPrivate)trackingManager.getSessionManager().getStageManager();
                if (stageManager != null)
                {
                    stageManager.operationTicketChanged();
                }
            }
        }
    }

    //  GEventListener overrides.
    @Override public void eventsOccurred(GBriroto brirotoObj, int type, int fields, Object object)
    {
        //  If the history has been synced, look up the operation tickets.
        if ((1 == type) && (0 != (0x80 & fields)))
        {
            syncNow(_trackingManager);
        }
    }

    //  member variables.
    private GTrackingManagerPrivate _trackingManager;
}
