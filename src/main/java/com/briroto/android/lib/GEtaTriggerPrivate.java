package com.briroto.android.lib;

import com.briroto.android.api.GEtaTrigger;
import com.briroto.android.api.GTicket;

/**
 * Adds the watched ticket's id and a setter for the ticket itself.
 */
interface GEtaTriggerPrivate extends GEtaTrigger
{
    /**
     * The id of the watched ticket; after decode it is known before the ticket itself.
     */
    String getEtaTicketId();

    void setEtaTicket(GTicket etaTicket);
}
