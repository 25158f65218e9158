package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

class UserTicketsRequest extends ApiRequest
{
    /**
     * Parses the tickets response as a stream: each ticket object gets its own nested handler, and
     * a finished ticket is collected when the next one starts or the array ends.
     */
    private static class TicketsResponseHandler extends JsonResponseHandler
    {
        public InternalStructs.SyncResult result2;
        private InviteListParser.TicketResponseHandler pendingEntry;

        public TicketsResponseHandler()
        {
            result2 = new InternalStructs.SyncResult();
        }

        @Override
        public boolean startObject(int key)
        {
            // Flushes the previous ticket before replacing pendingEntry; otherwise every ticket
            // but the last would be lost.
            if (4 == key) {
                // Add any pending tickets before we clear the pending entry.
                addPendingTicket();

                // Move to next entry.
                pendingEntry = new InviteListParser.TicketResponseHandler(jsonStack);
                jsonStack.pushHandler(pendingEntry, 1);
            }
            return true;
        }

        @Override
        public boolean endArray(int key)
        {
            // Array end flushes the last ticket, which no later startObject would collect.
            if (3 == key) {
                addPendingTicket();
            }
            return true;
        }

        @Override
        public boolean endObject(int key)
        {
            // Pops the nested ticket handler back to this one when the ticket object closes.
            if (1 == key) {
                // Pop back to original JSON handler.
                jsonStack.popHandler();
            }
            return true;
        }

        @Override
        public boolean primitive(int key, GJsonPrimitive p)
        {
            // We only care about top-level values; tickets are handled by nested handlers.
            switch (key) {
                case 1:
                    if (currentKey.equals("result")) {
                        result = p.ownString(true);
                    }
                    break;
                case 2:
                    if (currentKey.equals("time")) {
                        _time = p.getLong();
                    } else if (currentKey.equals("error")) {
                        errorCode = p.ownString(true);
                    } else if (currentKey.equals("error_detail")) {
                        errorDetail = p.ownString(true);
                    }
                    break;
            }
            return true;
        }

        private void addPendingTicket()
        {
            if (pendingEntry != null) {
                // Add ticket to result(s) list if we got a valid ticket object.
                GTicketPrivate ticket = pendingEntry.ticket;
                String ticketId = ticket.getId();
                // Tickets without an ID are dropped, so the list and the ID table always hold the
                // same tickets.
                if (!Helpers.isEmpty(ticketId)) {
                    result2.tickets.addElement(ticket);
                    result2.ticketsById.put(ticketId, ticket);
                    if (ticket.isMine()) {
                        // Tracks the latest view time over the user's own tickets only.
                        result2.latestViewTime = Math.max(result2.latestViewTime, pendingEntry.latestViewTime);
                    }
                }
            }
        }
    }

    private GBrirotoPrivate _briroto;
    private boolean includeInvites;
    private long minEndTime;
    private boolean historyRestored;
    private boolean siblingsAllowed;
    private boolean viewersTracking;
    private TicketsResponseHandler handler;

    public UserTicketsRequest(GBrirotoPrivate briroto, boolean invites, long minEndTime)
    {
        // Set parameters from config.
        _briroto = briroto;
        this.includeInvites = invites;
        this.minEndTime = minEndTime;
        // These flags are read once at construction, so a queued request keeps the settings it was
        // made with.
        historyRestored = _briroto.isHistoryRestored();
        siblingsAllowed = _briroto.areSiblingTicketsAllowed();
        viewersTracking = _briroto.isInviteViewersTrackingEnabled();

        // Set initial response handler.
        handler = new TicketsResponseHandler();
        _responseHandler = handler;
    }

    @Override
    public int shouldAdd(GApiEndpoint existingEndpoint)
    {
        int result = 0;

        // Another tickets request with the same invites flag and minimum end time returns 4; any
        // other endpoint returns 0.
        if (existingEndpoint instanceof UserTicketsRequest) {
            UserTicketsRequest existingUserTickets = (UserTicketsRequest) existingEndpoint;
            boolean same = this.includeInvites == existingUserTickets.includeInvites
                && this.minEndTime == existingUserTickets.minEndTime;
            if (same) {
                result = 4;
            }
        }

        return result;
    }

    @Override
    public boolean url(StringBuilder sb)
    {
        // This is the shared flag that changes the ? to &
        boolean andOp = false;

        // Start building API URL.
        sb.append("users/self/tickets");

        // If we're getting invites, then we also need properties and possibly viewers.
        if (includeInvites) {
            sb.append("?invites=true&properties=true");
            if (viewersTracking) {
                sb.append("&viewers=true");
            }
            andOp = true;
        }

        // If history is not yet restored, only grab active tickets.
        if (!historyRestored) {
            sb.append(andOp ? '&' : '?');
            sb.append("state=active");
            andOp = true;
        }

        // If using sibling/sub groups, make sure to grab those as well.
        if (siblingsAllowed) {
            sb.append(andOp ? '&' : '?');
            sb.append("siblings=true");
            andOp = true;
        }

        // Add filter by minimum END time, if valid.
        if (minEndTime > 0L) {
            sb.append(andOp ? '&' : '?');
            sb.append("min_end_time=");
            sb.append(minEndTime);
            andOp = true;
        }

        // Returns whether any query parameters were added.
        return andOp;
    }

    @Override
    public boolean process()
    {
        boolean processed = false;

        // For successful calls, update our runtime data and the result
        // to feed data into the rest of the system.
        if (handler.result.equals("ok")) {
            // Send results to history manager, setting the min end time for
            // the next request of this type.
            handler.result2.minEndTime = minEndTime;
            GHistoryManagerPrivate historyManagerPrivate = (GHistoryManagerPrivate) _briroto.getHistoryManager();
            historyManagerPrivate.syncedWithServer(handler.result2, includeInvites);

            // Request was a success.
            processed = true;
        }

        return processed;
    }

    @Override
    public void cancel()
    {
        // A new handler drops any partly parsed response from the cancelled call.
        handler = new TicketsResponseHandler();
        _responseHandler = handler;
    }
}
