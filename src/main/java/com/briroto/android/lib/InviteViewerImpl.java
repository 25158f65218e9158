/*
 * Holds one invite viewer's user id and the latest time they viewed the invite.
 */
package com.briroto.android.lib;

class InviteViewerImpl implements GInviteViewerPrivate
{
    public InviteViewerImpl(String userId, long lastViewedTime)
    {
        _userId = userId;
        _lastViewedTime = lastViewedTime;
    }

    public String getUserId() { return _userId; }
    public long getLastViewedTime() { return _lastViewedTime; }
    /**
     * Example: with 100 stored, passing 90 keeps 100 and passing 120 stores 120.
     */
    public void setLastViewedTime(long lastViewedTime)
    {
        // Don't change this to something less than we already know
        if (lastViewedTime > _lastViewedTime) {
            _lastViewedTime = lastViewedTime;
        }
    }

    private String _userId;
    private long _lastViewedTime;
}
