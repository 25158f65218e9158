package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GInvitePrivate;

/*package*/ class InviteAvatarMethod implements GRpcMethod
{
    @Override
    public String getName()
    {
        return Helpers.staticString("get_invite_avatar");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection conn, GArray<Object> context)
    {
        GInvite invite = (GInvite)context.at(0);
        
        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive arguments = CoreFactory.createPrimitive(2);
        TicketCodec.putInviteDetails(invite, arguments, false);
        message.put(Helpers.staticString("arguments"), arguments);
        gateway.sendData(conn, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection conn, GPrimitive message, GArray<Object> context)
    {
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(context);
        GEventSink sink = RpcMessages.providerUnpackSink(context);

        GPrimitive arguments= message.get(Helpers.staticString("arguments"));
        // Without "arguments", no event is raised.
        if (arguments != null)
        {
            GInvitePrivate invite = (GInvitePrivate)BrirotoFactory.createInvite(6, null, null);
            TicketCodec.parseInvite(invite, arguments);
            // The event packs the requesting connection together with the parsed invite.
            sink.eventsOccurred(briroto, 3, 16, RpcMessages.packParameters(conn, invite));
        }
    }
}
