package com.briroto.android.lib;

/**
 *  State of a card member, holding the last acknowledge time.
 */
class CardMemberStateImpl
    implements GCardMemberStatePrivate
{
    ///////////////////////////////////////////////////////////////////////////
    // Public Constructors
    ///////////////////////////////////////////////////////////////////////////

    /** Simple constructor. */
    public CardMemberStateImpl()
    {
        // Zero means no acknowledge time has been seen; setting the same value again sends no
        // event.
        _lastAcknowledgeTime = 0;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     *  The last acknowledge time of the card member.
     *
     *  @return     Last acknowledge time.
     */
    @Override
    public long getLastAcknowledgeTime()
    {
        return _lastAcknowledgeTime;
    }

    ///////////////////////////////////////////////////////////////////////////
    // GCardMemberStatePrivate Interface
    ///////////////////////////////////////////////////////////////////////////

    /**
     *  Start the card member state.
     *
     *  @param briroto  Briroto parented to this object.
     */
    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
    }

    /**
     *  Stop the card member state.
     */
    @Override
    public void stop()
    {
        // The event is dropped on stop so no state change is sent after the member has stopped.
        _stateChangedEvent = null;
        _briroto = null;
    }

    @Override
    public void setStateChangedEvent(GEvent event)
    {
        _stateChangedEvent = event;
    }

    /**
     *  Set the last acknowledged time for the card member.
     *
     *  @param time     Last acknowledged time for the card member.
     */
    @Override
    public void setLastAcknowledgeTime(long time)
    {
        // Only update and notify when the time changes.
        if (time != _lastAcknowledgeTime) {
            // Set new time.
            _lastAcknowledgeTime = time;

            // State of member has changed.
            if (_briroto != null && _stateChangedEvent != null) {
                // The event is sent only when the time actually changes and both parent and event
                // are set.
                _stateChangedEvent.send(_briroto);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////

    private GBrirotoPrivate _briroto;
    private GEvent _stateChangedEvent;
    private long _lastAcknowledgeTime;
}
