/*
 * A time-based trigger of type 2. It delegates id, name, type, time constraint, autoSend and
 * ticket to a wrapped ChronoTriggerBase and adds a single long time of its own. encode and decode
 * call the base first and then write or read the "time" key, so the base's keys and "time" share
 * one primitive. The two methods must stay symmetric for a round trip to work.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GChronoTrigger;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardChronoTrigger implements GChronoTrigger {
    public CardChronoTrigger() {
        // _time stays 0 until decode() reads it from a primitive.
        _trigger = new ChronoTriggerBase(2);
    }

    /**
     * The time is held here, not in the base, so only getTime, encode and decode see it.
     */
    public CardChronoTrigger(String name, boolean autoSend, GTicket ticket, long time) {
        _trigger = new ChronoTriggerBase(2, name, autoSend, ticket);
        _time = time;
    }

    // chrono trigger interface methods
    @Override
    public String getId() {
        return _trigger.getId();
    }

    @Override
    public String getName() {
        return _trigger.getName();
    }

    @Override
    public int getType() {
        return _trigger.getType();
    }

    @Override
    public GTimeConstraint getTimeConstraint() {
        return _trigger.getTimeConstraint();
    }

    @Override
    public boolean autoSend() {
        return _trigger.autoSend();
    }

    @Override
    public GTicket getTicket() {
        return _trigger.getTicket();
    }

    @Override
    public long getTime() {
        return _time;
    }

    // --------------------------------------------------------------------------------------------
    // --  ENCODE / DECODE METHODS                                                               --
    // --------------------------------------------------------------------------------------------

    //! Encode
    @Override
    public void encode(GPrimitive target, int flags) {
        // encode base class first
        _trigger.encode(target, flags);

        // encode the time component
        target.put(Helpers.staticString("time"),_time);
    }

    //! Decode
    @Override
    public void decode(GPrimitive source) {
        // decode base class first
        _trigger.decode(source);

        // grab the time component
        _time = source.getLong(Helpers.staticString("time"));
    }

    //! Members
    private ChronoTriggerBase   _trigger;
    /**
     * Stored as the raw long from the constructor or the "time" key; it is never interpreted in
     * this class.
     */
    private long                _time;
}
