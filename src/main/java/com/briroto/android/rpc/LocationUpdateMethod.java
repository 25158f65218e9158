package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GLinkedList;
import com.briroto.android.hal.Helpers;

/**
 * Represents 'location_update' method: the Provider streams the new fixes of a user or invite
 * code that the Consumer watches through get_location_updates.
 */
/* package */ class LocationUpdateMethod implements GRpcMethod
{
    public static String name()
    {
        return Helpers.staticString("location_update");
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
        // Params: the briroto, the ticket whose track got new fixes, and the code or user id the
        // Consumer registered with (one of them is null).
        GTicket ticket = (GTicket)params.at(1);
        // Index 0, the briroto, is not read here. Either of code and userId may be null, and its
        // key is then left out.
        String code = (String)params.at(2);
        String userId = (String)params.at(3);

        GPrimitive msg = RpcMessages.createMessage(getName());
        GPrimitive args = CoreFactory.createPrimitive(2);
        if (null != code)
        {
            args.put(Helpers.staticString("code"), code);
        }
        if (null != userId)
        {
            args.put(Helpers.staticString("id"), userId);
        }

        // The fixes added since the last update, oldest first.
        GPrimitive list = CoreFactory.createPrimitive(1);
        // A ticket without a track, or a track with no new fixes, still sends an update, with an
        // empty list.
        GTrack track = ticket.getTrack();
        GLinkedList<GLocation> locations = (null != track) ? track.getNewLocations() : null;
        if (null != locations)
        {
            for (GLocation location : locations)
            {
                GPrimitive item = CoreFactory.createPrimitive(2);
                item.put(Helpers.staticString("lat"), location.getLatitude());
                item.put(Helpers.staticString("lon"), location.getLongitude());
                item.put(Helpers.staticString("time"), location.getTime());
                // Accuracy is only sent when the fix has one, widened to a double.
                if (location.hasHAccuracy())
                {
                    item.put(Helpers.staticString("accuracy"), (double)location.getHAccuracy());
                }
                list.put(item);
            }
        }
        // "locations" is always present, even when the list is empty.
        args.put(Helpers.staticString("locations"), list);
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
        sink.eventsOccurred(null, 2, 64, args);
    }
}
