package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Represents 'social_tokens_list' method
 */
/* package */ class SocialTokensListMethod implements GRpcMethod
{
    /**
     * Gets method name
     *
     * @return   method name
     */
    @Override
    public String getName()
    {
        return Helpers.staticString("social_tokens_list");
    }


    //
    // Provider methods
    //

    /**
     * Encodes the specified state and parameters into the transmittable message
     *
     * @param   gateway       message gateway instance
     * @param   connection    the object which represents a connection to Consumer
     * @param   params        method params, depends on implementation
     */
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
    {
        GPrimitive msg = RpcMessages.createMessage(getName());

        // Created as an array primitive (type 1), so each token is appended rather than keyed.
        GPrimitive body = CoreFactory.createPrimitive(1);

        // Fill in array of states.
        GArray tokens = (GArray)params.at(1);
        int size = tokens.length();
        for (int i = 0; i < size; ++i)
        {
            GVector vec = (GVector)tokens.at(i);
            // Each vector element is cast to GPrimitive without checks; a shorter vector throws.
            addSocialToken(body,
                           ((GPrimitive)vec.at(0)).getString(),
                           ((GPrimitive)vec.at(1)).getBool(),
                           ((GPrimitive)vec.at(2)).getString());
        }

        msg.put(Helpers.staticString("body"), body);

        gateway.sendData(connection, msg);
    }


    //
    // Consumer methods
    //

    /**
     * Handles the received message
     *
     * @param   gateway       message gateway instance
     * @param   connection    the object which represents a connection to Consumer
     * @param   msg           the received message
     * @param   params        method params, depends on implementation
     */
    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive msg, GArray<Object> params)
    {
        GEventSink sink = RpcMessages.consumerUnpackSink(params);

        GPrimitive body = msg.get(Helpers.staticString("body"));
        // A missing body is ignored and raises no event.
        if (null == body)
        {
            return;
        }

        // Forward on to UI layer.
        sink.eventsOccurred(null, 2, 16, body);
    }


    //
    // Statics
    //

    public static void addSocialToken(GPrimitive body, String type, boolean auth, String name)
    {
        GPrimitive entry = CoreFactory.createPrimitive(2);
        entry.put(Helpers.staticString("type"), type);
        entry.put(Helpers.staticString("signed_in"), auth);
        // account_name is left out when null, so receivers must not expect it on every entry.
        if (null != name)
        {
            entry.put(Helpers.staticString("account_name"), name);
        }
        body.put(entry);
    }
}
