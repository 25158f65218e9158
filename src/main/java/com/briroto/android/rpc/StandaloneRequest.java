package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Represents 'standalone' method: a one-way notice from the Provider carrying one key and its
 * value, e.g. {"standalone": true} when a watched ticket changes its destination.
 */
/* package */ class StandaloneRequest implements GRpcMethod
{
    @Override
    public String getName()
    {
        return Helpers.staticString("standalone");
    }

    //
    // Provider methods
    //

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
    {
        // Params: the briroto, the key and its value.
        GPrimitive key = (GPrimitive)params.at(1);
        // The key must be a string GPrimitive. Its text becomes the only key of "arguments", e.g.
        // key "standalone" with value true gives {"standalone": true}.
        GPrimitive value = (GPrimitive)params.at(2);

        GPrimitive msg = RpcMessages.createMessage(getName());
        GPrimitive args = CoreFactory.createPrimitive(2);
        args.put(key.getString(), value);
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
        // A message without "arguments" is dropped and not forwarded.
        if (null == args)
        {
            return;
        }

        // Forward on to UI layer.
        sink.eventsOccurred(null, 2, 128, args);
    }
}
