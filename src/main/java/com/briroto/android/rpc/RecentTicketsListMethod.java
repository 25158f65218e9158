/*
 * Lists the tickets started in the last two days. call runs on the provider: it reads the history,
 * keeps the recent tickets the consumer can understand and sends them in one message. handle runs
 * on the consumer: it decodes that message back into tickets and hands them to the event sink.
 * Index 0 of the call parameters carries the briroto instance. Indexes 1 and 2 carry the
 * active-only and show-hidden flags.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class RecentTicketsListMethod implements GRpcMethod
{
    public String getName()
    {
        return Helpers.staticString("recent_tickets_list");
    }

    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(parameters);
        boolean onlyActive = ((GPrimitive)parameters.at(1)).getBool();
        boolean showHidden = ((GPrimitive)parameters.at(2)).getBool();
        double version = connection.getProtocol().getConsumerVersion();
        // Versions below 1.6 count as legacy; for example, a consumer reporting 1.5 gets no card
        // tickets.
        boolean legacy = version < 1.6;

        GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
        int count = tickets.length();
        GVector<GTicket> compatible = new GVector<GTicket>(count);
        for (int i = 0; i < count; ++i) {
            // A skipped card ticket never reaches the age test, so it cannot end the loop early.
            GTicket ticket = tickets.at(i);
            // older consumers do not understand card tickets
            if (legacy && ticket.getProperty(0L, Helpers.staticString("card_id")) != null) {
                continue;
            }
            // only tickets started within the last two days
            long recent = briroto.getTime() - 172800000L;
            if (ticket.getStartTime() > recent) {
                compatible.addElement(ticket);
            } else {
                // Stops at the first ticket that is not recent, so no ticket after it is looked
                // at. The result holds every recent ticket only when the history list is ordered
                // newest first.
                break;
            }
        }

        // create message
        GPrimitive message = RpcMessages.createMessage(getName());

        // create body
        GPrimitive body = CoreFactory.createPrimitive(1);
        // The active-only flag is passed inverted, so the codec receives "include inactive" rather
        // than "only active".
        TicketCodec.putTicketsFiltered(compatible, body, !onlyActive, showHidden);

        // put body
        message.put(Helpers.staticString("body"), body);

        // send message
        gateway.sendData(connection, message);
    }

    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters)
    {
        // unpack sink
        GEventSink sink = RpcMessages.consumerUnpackSink(parameters);

        // create list to store tickets
        GVector<GTicket> tickets = new GVector<GTicket>();

        // obtain
        GPrimitive body = message.get(Helpers.staticString("body"));
        // A message without a body raises no event at all, not an event with an empty list.
        if (body != null) {
            TicketCodec.getTickets(tickets, body);
            sink.eventsOccurred(null, 2, 2048, tickets);
        }
    }
}
