package com.briroto.android.lib;

/**
 * Keeps tickets and invites in step with the server.
 */
interface GTicketProtocol
{
    void start(GBrirotoPrivate briroto);

    void stop();

    /**
     * HistoryManagerImpl.refresh calls this right after asking the server for the history.
     */
    void refreshInvites();

    void startedRefreshingInvites();

    void doneRefreshingInvites();

    /**
     * The time of the last invites refresh, as the server sent it; 0 before the first.
     */
    long getLastInviteRefreshTime();

    void setLastInviteRefreshTime(long time);

    void refreshTicket(GTicketPrivate ticket, boolean immediately);
}
