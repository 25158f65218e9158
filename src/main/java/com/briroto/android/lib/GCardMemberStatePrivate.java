package com.briroto.android.lib;

import com.briroto.android.api.GCardMemberState;

/**
 * Adds start and stop and the acknowledge time setter to a card member's state.
 */
interface GCardMemberStatePrivate extends GCardMemberState
{
    /**
     * Takes the instance the state runs under; stop is its counterpart.
     */
    void start(GBrirotoPrivate briroto);

    void stop();

    /**
     * The event sent when the acknowledge time changes.
     */
    void setStateChangedEvent(GEvent event);

    /**
     * A long time value; the event to send is given apart by setStateChangedEvent.
     */
    void setLastAcknowledgeTime(long time);
}
