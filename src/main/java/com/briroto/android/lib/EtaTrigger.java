/*
 * Adds an ETA threshold, a transition value and a link to a second ticket on top of a
 * ChronoTriggerBase of type 3. All common trigger properties are delegated to that base. encode
 * writes the base fields first and then this class's own keys; decode reads them back in the same
 * order. decode restores only the linked ticket's id, so a caller must resolve that id and hand
 * the ticket back through setEtaTicket.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class EtaTrigger implements GEtaTriggerPrivate
{
    //----------------------------------------------------------------------
    // GEtaTrigger Methods
    //----------------------------------------------------------------------

    @Override
    public GTimeConstraint getTimeConstraint()
    {
        return trigger.getTimeConstraint();
    }

    @Override
    public boolean autoSend()
    {
        return trigger.autoSend();
    }

    @Override
    public String getId() {
        return trigger.getId();
    }

    @Override
    public String getName() {
        return trigger.getName();
    }

    @Override
    public int getType() {
        return trigger.getType();
    }

    @Override
    public GTicket getTicket() {
        return trigger.getTicket();
    }

    @Override
    public GTicket getEtaTicket() {
        // Null after decode until setEtaTicket supplies the ticket matching getEtaTicketId.
        return etaTicket;
    }

    @Override
    public long getThreshold() {
        return threshold;
    }

    @Override
    public int getTransition() {
        return transition;
    }

    //----------------------------------------------------------------------
    // GEtaTriggerPrivate Methods
    //----------------------------------------------------------------------

    @Override
    public String getEtaTicketId() {
        return etaTicketId;
    }

    @Override
    public void setEtaTicket(GTicket etaTicket) {
        // Sets only the ticket; etaTicketId keeps its decoded or constructed value.
        this.etaTicket = etaTicket;
    }

    @Override
    public void encode(GPrimitive payload, int which)
    {
        // parent first
        trigger.encode(payload, which);

        // ourselves
        payload.put(Helpers.staticString("thrshld"), threshold);
        payload.put(Helpers.staticString("trns"), transition);

        // store the ETA ticket by its id
        if (etaTicket != null) {
            // Only the ticket id is written; a trigger with neither an ETA ticket nor its id writes no "etatckt" key.
            payload.put(Helpers.staticString("etatckt"), etaTicket.getId());
        } else if (etaTicketId != null) {
            // Falls back to the stored id, so a decoded trigger whose ticket was never re-linked
            // still round-trips its link.
            payload.put(Helpers.staticString("etatckt"), etaTicketId);
        }
    }

    @Override
    public void decode(GPrimitive payload)
    {
        // parent first
        trigger.decode(payload);

        // ourselves
        threshold = payload.getLong(Helpers.staticString("thrshld"));
        // The transition is read back as a long and narrowed to int here.
        transition = (int)payload.getLong(Helpers.staticString("trns"));

        // only the ETA ticket id is restored
        etaTicketId = payload.getString(Helpers.staticString("etatckt"));
    }

    //----------------------------------------------------------------------
    // Public Interface
    //----------------------------------------------------------------------

    public EtaTrigger()
    {
        // Starts with only the base type set, ready for decode to fill in the fields.
        trigger = new ChronoTriggerBase(3);
    }

    public EtaTrigger(String id, boolean autoSend, GTicket ticket, long time, int transition, GTicket etaTicket)
    {
        // etaTicket must not be null, since its id is read immediately. Both the ticket and its id
        // are kept.
        trigger = new ChronoTriggerBase(3, id, autoSend, ticket);

        this.threshold = time;
        this.transition = transition;
        this.etaTicket = etaTicket;
        this.etaTicketId = etaTicket.getId();
    }

    //----------------------------------------------------------------------
    // Private Variables
    //----------------------------------------------------------------------

    private ChronoTriggerBase trigger;

    private GTicket etaTicket;
    private String etaTicketId;
    private long threshold;
    private int transition;
}
