package com.briroto.android.lib;

/**
 * Keeps the views of my invites and single tickets in step with the server: one invites sync
 * (users/self/invites) at a time, from the time the last one ended.
 */
class TicketProtocolImpl implements GTicketProtocol
{
    public TicketProtocolImpl()
    {
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        // A flag left from an earlier run is cleared so the first refresh is not blocked.
        _refreshing = false;
    }

    @Override
    public void stop()
    {
        _briroto = null;
        _refreshing = false;
    }

    /**
     * Asks the server for the invite views changed since the last sync, unless a sync is under
     * way.
     */
    @Override
    public void refreshInvites()
    {
        // The flag is set only when the job reports that it started (startedRefreshingInvites),
        // not when it is queued here.
        if ((null != _briroto) && !_refreshing)
        {
            _briroto.getServerPost().invokeEndpoint(new InvitesSyncJob(_briroto), true);
        }
    }

    @Override
    public void startedRefreshingInvites()
    {
        _refreshing = true;
    }

    @Override
    public void doneRefreshingInvites()
    {
        _refreshing = false;
    }

    @Override
    public long getLastInviteRefreshTime()
    {
        return _lastInviteRefreshTime;
    }

    @Override
    public void setLastInviteRefreshTime(long time)
    {
        _lastInviteRefreshTime = time;
    }

    /**
     * A ticket of my account the history does not have yet: the history is synced, at once or
     * with the next post.
     */
    @Override
    public void refreshTicket(GTicketPrivate ticket, boolean immediately)
    {
        if (null == _briroto)
        {
            return;
        }
        long lookback = _briroto.getHistoryLookback();
        // A negative lookback asks for the whole history (0). For example, time 10,000 with
        // lookback 3,000 asks for tickets that end from 7,000 on. The result is never below 0.
        long minEndTime = (lookback >= 0) ? Math.max(0, _briroto.getTime() - lookback) : 0;
        _briroto.getServerPost().invokeEndpoint(new UserTicketsRequest(_briroto, true, minEndTime), immediately);
    }

    private GBrirotoPrivate _briroto;
    private boolean _refreshing;
    private long _lastInviteRefreshTime;
}
