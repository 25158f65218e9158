/*
 * Robolectric tests that hand a sent ticket to the SDK's hand-off provider and take it back.
 * sendTicket waits until the ticket has an id and is active and owned here, and only then is a
 * hand-off tried. The first test checks the new owner both on the ticket and in the stub server's
 * ticket records. The second makes one server ownership call fail, and moves the main looper's
 * clock forward while polling so the retry can run.
 */
package com.briroto.android.lib;

import android.os.Looper;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHandoffProvider;
import com.briroto.android.api.GTicket;
import com.briroto.android.testing.TestSupport.Events;
import com.briroto.stub.server.GroupEndpoints;
import com.briroto.stub.server.TicketEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static com.briroto.android.testing.TestSupport.server;
import static com.briroto.android.testing.TestSupport.startSdk;
import static com.briroto.android.testing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Hand-off: a ticket set to the SDK's hand-off provider on the server and taken back.
 */
@RunWith(RobolectricTestRunner.class)
public class HandoffTest
{
    @Test
    public void setAndTakeOwnershipMoveTheTicketBetweenProviders()
    {
        GBriroto briroto = startSdk("handoff");
        GTicket ticket = sendTicket(briroto);
        Events events = new Events();
        ticket.addListener(events);

        GHandoffProvider provider = briroto.getHandoffManager().getHandoffProvider();
        assertTrue(provider.handoff(ticket, new Primitive(2)));
        assertTrue(waitFor(() -> !ticket.isMine()));
        // The provider went out as the new owner
        assertEquals(provider.getProviderId(), ticket.getOwner().getId());
        assertEquals(provider.getProviderId(), server().area(TicketEndpoints.class).providerOf(ticket.getId()));
        // Read with no wait, because the ownership change was already seen above.
        assertTrue(events.has(4, BrirotoEvents.TICKET_TRANSFERRED));

        // own() takes the ticket back, and the wait confirms it is ours again.
        ticket.own();
        assertTrue(waitFor(ticket::isMine));
        briroto.stop();
    }

    @Test
    public void aFailedSetIsRetried()
    {
        GBriroto briroto = startSdk("handoff");
        GTicket ticket = sendTicket(briroto);
        // Only the first ownership call fails, so the retry that follows is expected to succeed.
        server().area(GroupEndpoints.class).failOwnershipCalls(1);
        GHandoffProvider provider = briroto.getHandoffManager().getHandoffProvider();
        assertTrue(provider.handoff(ticket, new Primitive(2)));
        // The retry waits on the main looper's clock
        assertTrue(waitFor(() ->
        {
            // Each poll moves the main looper on by 500 ms; without that the retry delay would
            // never pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return !ticket.isMine();
        }));
        briroto.stop();
    }

    private static GTicket sendTicket(GBriroto briroto)
    {
        GTicket ticket = BrirotoFactory.createTicket(3600000, "On my way", null);
        briroto.sendTicket(ticket);
        // The id is set after sendTicket returns, so the wait covers the send round trip.
        assertTrue(waitFor(() -> (null != ticket.getId()) && ticket.isActive() && ticket.isMine()));
        return ticket;
    }
}
