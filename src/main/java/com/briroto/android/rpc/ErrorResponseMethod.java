package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Represents 'error_response' method: the Provider tells the Consumer that a method it called
 * failed, with the error code and the id or code the error is about.
 */
/* package */ class ErrorResponseMethod implements GRpcMethod
{
    /**
     * Static, so the name can be used without an instance of the method.
     */
    public static String name()
    {
        return Helpers.staticString("error_response");
    }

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
        // Params: the failed method's name, the error code, and an optional id or code.
        String method = (String)params.at(0);
        // The error is passed through as a GPrimitive. The value may be null.
        GPrimitive error = (GPrimitive)params.at(1);
        String value = (String)params.at(2);

        GPrimitive msg = RpcMessages.createMessage(getName());
        GPrimitive args = CoreFactory.createPrimitive(2);
        args.put(Helpers.staticString("request"), method);
        args.put(Helpers.staticString("error"), error);
        // With no value, the "value" key is left out rather than sent empty.
        if (null != value)
        {
            args.put(Helpers.staticString("value"), value);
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
        // Without "arguments" the message is dropped, and the app hears nothing of the failure.
        if (null == args)
        {
            return;
        }

        // Forward on to UI layer.
        sink.eventsOccurred(null, 2, 32, args);
    }
}
