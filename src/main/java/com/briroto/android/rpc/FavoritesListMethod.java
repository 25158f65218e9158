package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;

/*package*/ class FavoritesListMethod implements GRpcMethod
{
    @Override
    public String getName()
    {
        return Helpers.staticString("favorites_list");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection conn, GArray<Object> params)
    {
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(params);
        GPrimitive request = RpcMessages.createMessage(getName());
        GPrimitive list = CoreFactory.createPrimitive(1);
        FavoritesListMethod.putFavorites(briroto, list);
        request.put(Helpers.staticString("body"), list);
        gateway.sendData(conn, request);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection conn, GPrimitive message, GArray<Object> context)
    {
        GEventSink sink = RpcMessages.consumerUnpackSink(context);
        GVector<GTicket> favorites = new GVector<GTicket>();
        GPrimitive body= message.get(Helpers.staticString("body"));
        FavoritesListMethod.readFavorites(favorites, body);
        // The event carries no briroto instance, only the decoded favorites vector.
        sink.eventsOccurred(null, 2, 8, favorites);
    }
    
    /**
     * Writes one ticket object per favorite, in the order the favorites manager returns them. A
     * preview is added only when the ticket holds a drawable and it encodes to non-null data.
     */
    public static void putFavorites(GBrirotoPrivate briroto, GPrimitive list)
    {
        GArray<GTicket> favorites = briroto.getFavoritesManager().getFavorites();
        for (int i = 0, size = favorites.length(); i < size; i++)
        {
            GTicket favorite = favorites.at(i);
            GPrimitive ticketObj = CoreFactory.createPrimitive(2);
            TicketCodec.putTicket(favorite, ticketObj);
            list.put(ticketObj);
            
            // Attach the encoded preview image, if any.
            GDrawable drawable = (GDrawable)favorite.getContext(983041L);
            if (drawable != null)
            {
                String data = DrawableCodec.encodeDrawable(drawable);
                if (data != null)
                {
                    GPrimitive preview = CoreFactory.createPrimitive(2);
                    DrawableCodec.putImageData(data, preview);
                    ticketObj.put(Helpers.staticString("preview"), preview);
                }
            }
        }
    }
    
    /**
     * A null list leaves favorites unchanged. A non-null result from parseReceivedTicket means the
     * entry is skipped entirely.
     */
    public static void readFavorites(GVector<GTicket> favorites, GPrimitive list)
    {
        if (list != null)
        {
            for (int i = 0, size = list.size(); i < size; i++)
            {
                GPrimitive ticketObj = list.get(i);
                GTicketPrivate ticket = LibFactory.createTicket(false);
                if (null != TicketCodec.parseReceivedTicket(ticket, ticketObj))
                {
                    continue;
                }
                // The ticket is kept before its preview is looked at, so a missing or undecodable
                // preview never drops the ticket.
                favorites.addElement(ticket);
                
                GPrimitive preview = ticketObj.get(Helpers.staticString("preview"));
                if (preview != null)
                {
                    String data = preview.getString(Helpers.staticString("data"));
                    GDrawable drawable = DrawableCodec.decodeDrawable(data);
                    if (drawable != null)
                    {
                        ticket.associateContext(983041L, drawable);
                    }
                }
            }
        }       
    }
}
