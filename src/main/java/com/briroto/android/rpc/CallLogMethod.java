package com.briroto.android.rpc;

import com.briroto.android.api.GInvite;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GPhoneHistoryProvider;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

/*package*/ class CallLogMethod implements GRpcMethod
{
    @Override
    public String getName()
    {
        return Helpers.staticString("get_call_log");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection conn, GArray<Object> context)
    {
        // Slot 0 is the optional lookback. When it is null, no "arguments" are sent and the
        // handler falls back to its default.
        GPrimitive lookback = (GPrimitive)context.at(0);
        
        GPrimitive message = RpcMessages.createMessage(getName());
        if (lookback != null)
        {
            GPrimitive arguments = CoreFactory.createPrimitive(2);
            arguments.put(Helpers.staticString("lookback"), lookback.getLong());
            message.put(Helpers.staticString("arguments"), arguments);
        }
        gateway.sendData(conn, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection conn, GPrimitive message, GArray<Object> context)
    {
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(context);

        // A missing "arguments" object or a missing "lookback" key keeps the default: 86400000 ms
        // = 24 × 60 × 60 × 1000.
        GPrimitive arguments= message.get(Helpers.staticString("arguments"));
        // Default lookback of one day.
        long lookback = 86400000L;
        if (arguments != null)
        {
            GPrimitive temp = arguments.get(Helpers.staticString("lookback"));
            if (temp != null)
            {
                lookback = temp.getLong();
            }
        }
        
        GPhoneHistoryProvider provider = HalFactory.createPhoneHistoryProvider(briroto.getContextHolder().getContext());
        provider.setLookback(lookback);
        GArray<GInvite> invites = provider.getCallLog();
        
        // The result is not sent from here but through CallLogResponse, as the call log list.
        GRpcMethod responder = new CallLogResponse();
        responder.call(gateway, conn, RpcMessages.packParameters(briroto, invites));
    }
}
