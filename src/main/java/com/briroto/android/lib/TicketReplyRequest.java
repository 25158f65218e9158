/*
 * Reads the reply of a ticket-returning call: the top-level "result", the "time", "error" and
 * "error_detail" keys one level down, and the ticket under "response". The ticket itself is read
 * by an InviteListParser.TicketResponseHandler pushed onto the shared handler stack, and this
 * handler pops itself when the reply object closes.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonPrimitive;

/**
 * The reply of the calls that answer with a ticket (create_ticket, set_ownership,
 * take_ownership): {"result", "meta": {"time", "error", "error_detail"}, "response": ticket}.
 */
class TicketReplyRequest
{
    /**
     * The reply handler; ticketResponse stays null until the reply has a ticket.
     */
    public static class ReplyResponse extends JsonResponseHandler
    {
        public InviteListParser.TicketResponseHandler ticketResponse;

        @Override
        public boolean startPair(int depth, String key)
        {
            currentKey = key;
            if ((1 == depth) && key.equals("response"))
            {
                // A fresh handler is made for each "response" key at depth 1, so the field ends up
                // holding the one made last.
                ticketResponse = new InviteListParser.TicketResponseHandler(jsonStack);
                jsonStack.pushHandler(ticketResponse, 0);
            }
            return true;
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive value)
        {
            if (1 == depth)
            {
                if (currentKey.equals("result"))
                {
                    result = value.ownString(true);
                }
            }
            else if (2 == depth)
            {
                // Depth 2 is where the "meta" object's keys arrive.
                if (currentKey.equals("time"))
                {
                    _time = value.getLong();
                }
                else if (currentKey.equals("error"))
                {
                    errorCode = value.ownString(true);
                }
                else if (currentKey.equals("error_detail"))
                {
                    errorDetail = value.ownString(true);
                }
            }
            return true;
        }

        @Override
        public boolean endObject(int depth)
        {
            // Depth 1 is the close of the whole reply object, so reading is finished.
            if (1 == depth)
            {
                jsonStack.popHandler();
            }
            return true;
        }
    }
}
