package com.briroto.android.rpc;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GInvitePrivate;

/**
 * Represents 'call_log_response' method: the Provider's answer to get_call_log, one invite per
 * call log entry.
 */
/* package */ class CallLogResponse implements GRpcMethod
{
    @Override
    public String getName()
    {
        return Helpers.staticString("call_log_response");
    }

    //
    // Provider methods
    //

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
    {
        // Index 0 is the briroto; the entries read from the call log are at index 1.
        @SuppressWarnings("unchecked")
        GArray<GInvite> invites = (GArray<GInvite>)params.at(1);

        GPrimitive msg = RpcMessages.createMessage(getName());
        // Entries go into the body in the order of the call log.
        GPrimitive body = CoreFactory.createPrimitive(1);
        // A call log that could not be read goes out as an empty list.
        int count = (null != invites) ? invites.length() : 0;
        for (int i = 0; i < count; ++i)
        {
            GPrimitive entry = CoreFactory.createPrimitive(2);
            TicketCodec.putInviteDetails(invites.at(i), entry, true);
            body.put(entry);
        }
        msg.put(Helpers.staticString("body"), body);

        gateway.sendData(connection, msg);
    }

    //
    // Consumer methods
    //

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive msg, GArray<Object> params)
    {
        // The sink is unpacked before the body is checked.
        GEventSink sink = RpcMessages.consumerUnpackSink(params);

        GPrimitive body = msg.get(Helpers.staticString("body"));
        if (null == body)
        {
            // A message without a body sends no event at all.
            return;
        }

        // Entries that do not parse are left out.
        GVector<GInvite> invites = new GVector<GInvite>();
        for (int i = 0, count = body.size(); i < count; ++i)
        {
            // The initial type is replaced by parseInvite.
            GInvitePrivate invite = (GInvitePrivate)BrirotoFactory.createInvite(6, null, null);
            // A null result from parseInvite is taken as success.
            if (null == TicketCodec.parseInvite(invite, body.get(i)))
            {
                invites.addElement(invite);
            }
        }

        // Forward on to UI layer.
        sink.eventsOccurred(null, 2, 256, invites);
    }
}
