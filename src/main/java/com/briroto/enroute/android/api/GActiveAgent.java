package com.briroto.enroute.android.api;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GCommon;

/**
 * Ties one agent to its session and, when one exists, its ticket; getTicket() may therefore have
 * no ticket to return.
 */
public interface GActiveAgent extends GCommon
{
    /**
     * Returns the associated Agent object.
     *
     */
    public GAgent getAgent();

    /**
     * Returns the unique identifier of the represented agent.
     *
     */
    public long getAgentId();

    /**
     * Returns the associated session.
     *
     */
    public GSession getSession();

    /**
     * Returns the associated ticket, if one exists.
     *
     */
    public GTicket getTicket();
}
