package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

/**
 * Builds RPC messages and packs and unpacks the parameter lists the methods pass around.
 */
public class RpcMessages
{
    /**
     * The key of a message that holds the name of its method.
     */
    public static String METHOD()
    {
        return Helpers.staticString("method");
    }

    /**
     * An empty message of the named method; the caller adds its "arguments" or "body".
     */
    public static GPrimitive createMessage(String methodName)
    {
        // Type 2 is a JSON object, the type receive() requires of every message.
        GPrimitive message = CoreFactory.createPrimitive(2);
        message.put(METHOD(), methodName);
        return message;
    }

    /**
     * The name of the method a received message is for, or null.
     */
    public static String getMethodName(GPrimitive message)
    {
        return message.getString(METHOD());
    }

    /**
     * The given objects as a parameter list, in order; null elements are kept.
     */
    public static GArray<Object> packParameters(Object... params)
    {
        // Order is kept, so the indices the unpack helpers read match the order of the arguments.
        GVector<Object> packed = new GVector<Object>(params.length);
        for (Object param : params)
        {
            packed.addElement(param);
        }
        return packed;
    }

    /**
     * The briroto at index 0 of a Provider's parameters or handling context.
     */
    public static GBrirotoPrivate providerUnpackBriroto(GArray<Object> params)
    {
        // The cast throws ClassCastException on a Consumer context, whose index 0 is the sink.
        return (GBrirotoPrivate)params.at(0);
    }

    /**
     * The sink at index 1 of a Provider's handling context (after the briroto).
     */
    public static GEventSink providerUnpackSink(GArray<Object> params)
    {
        // Index 1 holds only because createProvider packs the briroto first and the sink second.
        return (GEventSink)params.at(1);
    }

    /**
     * The sink at index 0 of a Consumer's handling context.
     */
    public static GEventSink consumerUnpackSink(GArray<Object> params)
    {
        // Consumer contexts hold only the sink, at index 0.
        return (GEventSink)params.at(0);
    }
}
