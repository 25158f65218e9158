/*
 * Reports the provider's network and battery state to the consumer. On the provider, call reads
 * the network and battery managers from the briroto in the params. It sends a network value of ok
 * or failure and a battery value of ok, force or low under "arguments". On the consumer, handle
 * forwards those arguments to the event sink.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GBatteryManager;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GNetworkManager;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

/**
 * Represents 'system_health' method
 */
/* package */ class SystemHealthMethod implements GRpcMethod
{
    /**
     * Gets method name
     *
     * @return   method name
     */
    public static String name()
    {
        return Helpers.staticString("system_health");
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
        GNetworkManager netman = briroto.getNetworkManager();
        GBatteryManager batman = briroto.getBatteryManager();

        // Create message and add state.
        GPrimitive msg = RpcMessages.createMessage(getName());
        GPrimitive args = CoreFactory.createPrimitive(2);
        // A network error reported by the network manager maps to failure, and any other state
        // maps to ok.
        args.put(Helpers.staticString("network"), (netman.isNetworkError()) ? Helpers.staticString("failure") : Helpers.staticString("ok"));
        String battery;
        // The checks run in order, so a good battery level reports ok even when force is also set,
        // and low is reported only when neither check holds.
        if (batman.isBatteryLevelGood())
        {
            battery = Helpers.staticString("ok");
        }
        else if (batman.isBatteryForce())
        {
            battery = Helpers.staticString("force");
        }
        else
        {
            battery = Helpers.staticString("low");
        }
        args.put(Helpers.staticString("battery"), battery);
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
        // Messages without arguments are dropped and raise no event.
        if (args == null)
        {
            return;
        }

        // Forward on to UI layer.
        sink.eventsOccurred(null, 2, 512, args);
    }
}
