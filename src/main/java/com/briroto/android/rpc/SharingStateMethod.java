package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

/**
 * Represents 'sharing_state' method
 */
/* package */ class SharingStateMethod implements GRpcMethod
{
    /**
     * Gets method name
     *
     * @return   method name
     */
    public static String name()
    {
        return Helpers.staticString("sharing_state");
    }


    //
    // GRpcMethod interface
    //

    @Override
    public String getName()
    {
        return name();
    }


    //
    // Provider methods
    //

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
    {
        // Extract parameter.
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(params);

        // Look for any active ticket.
        GTicket active_ticket = null;
        // Tracks the latest expiry among active tickets; a 0 start means tickets with expiry <= 0
        // never become active_ticket.
        long active_time = 0;
        GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
        int size = tickets.length();
        for (int i = 0; i < size; ++i)
        {
            // Get current ticket.
            GTicket ticket = tickets.at(i);
            // Relies on history ordering with active tickets first; the loop stops at the first
            // inactive one.
            if (!ticket.isActive())
            {
                // All active tickets are at start of the array.
                break;
            }

            // Keep track of which ticket expires the latest.
            long expire_time = ticket.getExpireTime();
            // Strict comparison keeps the earlier ticket on equal expiry times.
            if (active_time < expire_time)
            {
                active_ticket = ticket;
                active_time = expire_time;
            }
        }

        // Create message and add state.
        GPrimitive msg = RpcMessages.createMessage(getName());
        GPrimitive args = CoreFactory.createPrimitive(2);
        args.put(Helpers.staticString("sharing"), briroto.isSharing());
        // The receiver will need to know the current time.
        long cur_time = briroto.getTime();
        args.put(Helpers.staticString("current_time"), cur_time);
        // expire_time is omitted when no active ticket exists, even if "sharing" is true.
        if (null != active_ticket)
        {
            // Invite has end time.
            args.put(Helpers.staticString("expire_time"), active_time);
        }
        msg.put(Helpers.staticString("arguments"), args);

        gateway.sendData(connection, msg);
    }


    //
    // Consumer methods
    //

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive msg, GArray<Object> params)
    {
        GEventSink sink = RpcMessages.consumerUnpackSink(params);

        GPrimitive args = msg.get(Helpers.staticString("arguments"));
        if (args == null)
        {
            return;
        }

        // Forward on to UI layer.
        sink.eventsOccurred(null, 2, 1024, args);
    }
}
