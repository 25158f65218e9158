package com.briroto.android.api;

/**
 * Lets the app decide which tickets are watched for expire-on-arrival.
 */
public interface GXoAListener
{
    /**
     * True to have expire-on-arrival watch the ticket; set through GHistoryManager.setXoAListener.
     */
    boolean shouldMonitorTicket(GTicket ticket);
}
