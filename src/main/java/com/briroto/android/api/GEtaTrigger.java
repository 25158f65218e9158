package com.briroto.android.api;

/**
 * A trigger that fires when the ETA of a ticket crosses a threshold.
 */
public interface GEtaTrigger extends GTrigger
{
    /**
     * The ticket whose ETA is watched.
     */
    GTicket getEtaTicket();

    long getThreshold();

    /**
     * Which crossing of getThreshold by the ticket's ETA fires the trigger.
     */
    int getTransition();
}
