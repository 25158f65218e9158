/*
 * Robolectric tests that drive the SDK against the stub server under two accounts (keys k2-ann and
 * k2-bob). They check that shared tickets and their invites are created and seen by the other
 * account, that location requests arrive, that expiry and deletion work, that tickets made
 * elsewhere arrive by sync, and that recent recipients are kept. Each test runs one SDK at a time,
 * stopping one account before starting the next, and reads the server's copy of a ticket through
 * the TicketEndpoints helpers at the end. send() returns only once the server has made the ticket
 * and every invite has its code, so later assertions can read codes and server data at once.
 */
package com.briroto.android.lib;

import android.os.Looper;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.lib.json.JsonParser;
import com.briroto.android.testing.TestSupport;
import com.briroto.android.testing.TestSupport.Events;
import com.briroto.stub.server.TicketEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static com.briroto.android.testing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TicketsTest
{
    /**
     * One hour in milliseconds (60 * 60 * 1000 = 3,600,000), used as a ticket duration; HOUR / 2
     * gives the 1,800,000 ms of the location request.
     */
    private static final int HOUR = 3600000;

    /**
     * After each test, stops any SDK still held in BrirotoService._briroto; a test that fails
     * before its own stop() would otherwise carry that SDK into the next test.
     */
    @After
    public void stopWhatAFailureLeftRunning()
    {
        if (null != BrirotoService._briroto)
        {
            BrirotoService._briroto.stop();
        }
    }

    /**
     * A ticket sent with two invites is made on the server; another account opens
     * the text of one invite and sees the sharer, message and destination, and a snapshot of it;
     * back on the sharer's side, a sync shows the view.
     */
    @Test
    public void aSharedTicketIsReadByAnotherAccountWhoseViewComesBack()
    {
        GBriroto ann = TestSupport.startSdk("k2-ann");
        String annId = ann.getUserManager().getSelf().getId();
        GTicket ticket = send(ann, "On my way", BrirotoFactory.createPlace(47.37, 8.54, "Station"),
                BrirotoFactory.createInvite(2, "Bob", "bob@example.com"), BrirotoFactory.createInvite(3, "Cy", "+15550100"));
        String code = ticket.getInvites().at(0).getCode();
        assertEquals(2, invitesOnServer(ticket).size());
        // The properties are polled rather than read once, because send() waits only for the
        // ticket's state and invite codes, not for its properties.
        assertTrue(waitFor(() -> 2 == propertiesOnServer(ticket).size()));
        // Ann stops before Bob starts, so only one SDK runs at any moment.
        ann.stop();

        GBriroto bob = TestSupport.startSdk("k2-bob");
        String bobId = bob.getUserManager().getSelf().getId();
        // openUrl only starts the work; the ticket appears later, which is why it is looked up by
        // invite code in a wait loop.
        assertTrue(bob.openUrl(ticket.getInvites().at(0).getText(), 0, null));
        assertTrue(waitFor(() -> null != bob.getUserManager().findTicketByInviteCode(code)));
        GTicket seen = bob.getUserManager().findTicketByInviteCode(code);
        assertEquals(annId, seen.getUser().getId());
        assertEquals("On my way", seen.getMessage());
        GPlace destination = seen.getDestination();
        // A tolerance of 1e-9 absorbs rounding of the coordinates on their way through the server
        // and back.
        assertEquals(47.37, destination.getLatitude(), 1e-9);
        assertEquals(8.54, destination.getLongitude(), 1e-9);
        assertEquals("Station", destination.getName());
        assertTrue(seen.isActive());
        assertFalse(seen.isMine());
        GImage snapshot = bob.createInviteSnapshot(code, new Primitive(2), null);
        assertTrue(waitFor(() -> 2 == snapshot.getState()));
        bob.stop();

        // The second argument configures the SDK before it starts, so viewer tracking is on during
        // the first history sync.
        GBriroto again = TestSupport.startSdk("k2-ann", sdk -> sdk.enableInviteViewersTracking(true));
        assertTrue(waitFor(() -> again.getHistoryManager().isSynced()));
        GTicket mine = again.getHistoryManager().findTicketByTicketId(ticket.getId());
        // The history sync alone, before any invites sync, lists the viewer
        GInvitePrivate viewed = (GInvitePrivate)((GTicketPrivate)mine).findInviteByCode(code);
        assertEquals(bobId, viewed.getViewerUsers().getViewers().at(0).getUserId());
        // After the refresh, the opened invite counts one viewer who is still viewing, while Cy's
        // invite, never opened, counts none.
        again.getHistoryManager().refresh();
        assertTrue(waitFor(() -> mine.isSomeoneWatching()));
        assertEquals(1, viewed.getViewers());
        assertEquals(1, viewed.getViewing());
        assertEquals(bobId, viewed.getViewerUsers().getViewers().at(0).getUserId());
        assertEquals(0, mine.getInvites().at(1).getViewers());
        again.stop();
    }

    /**
     * A location request made by one account reaches the other as a request invite, with
     * what is asked for.
     */
    @Test
    public void aLocationRequestReachesTheOtherAccount()
    {
        GBriroto bob = TestSupport.startSdk("k2-bob");
        String bobId = bob.getUserManager().getSelf().getId();
        bob.stop();

        GBriroto ann = TestSupport.startSdk("k2-ann");
        String annId = ann.getUserManager().getSelf().getId();
        // The template ticket asks for a 1,800,000 ms share with a message and no destination;
        // createRequest addresses it by Bob's user id.
        GTicket asked = BrirotoFactory.createTicket(HOUR / 2, "Where are you?", null);
        GTicket request = BrirotoFactory.createRequest(asked, BrirotoFactory.createInvite(1, "Bob", bobId));
        Events events = new Events();
        request.addListener(events);
        ann.requestTicket(request);
        // TICKET_REQUEST_CREATED is awaited, but TICKET_REQUEST_SENT is checked immediately
        // afterwards, so the sent event must already have fired by the time created is seen.
        assertTrue(waitFor(() -> events.has(BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_REQUEST_CREATED)));
        assertTrue(events.has(BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_REQUEST_SENT));
        String code = request.getCode();
        assertEquals(1, ann.getInviteAspect(code));
        ann.stop();

        GBriroto again = TestSupport.startSdk("k2-bob");
        Events platform = new Events();
        again.addListener(platform);
        // The decoded request arrives as a platform event whose extra is a GUserTicket carrying
        // Ann's user, message, duration and the same code.
        again.decodeInvite(code, 0);
        assertTrue(waitFor(() -> platform.has(BrirotoEvents.LISTENER_PLATFORM, 0x800000)));
        GUserTicket received = (GUserTicket)platform.find(BrirotoEvents.LISTENER_PLATFORM, 0x800000).extra;
        assertEquals(annId, received.getUser().getId());
        assertEquals("Where are you?", received.getTicket().getMessage());
        assertEquals(HOUR / 2, received.getTicket().getDuration());
        assertEquals(code, received.getTicket().getCode());
        again.stop();
    }

    /**
     * Expiring ends the ticket on the server, and with its answer here; a ticket the server
     * had ended already (incorrect_state) ends here too; a shortened ticket ends at its new end;
     * one expired while being sent is deleted; one whose delete the server refuses stays.
     */
    @Test
    public void expiringEndsTheTicketOnTheServerAndHere()
    {
        // Lets the test end tickets directly on the server, out of sight of the SDK.
        TicketEndpoints server = TestSupport.server().area(TicketEndpoints.class);
        GBriroto ann = TestSupport.startSdk("k2-ann");
        String annId = ann.getUserManager().getSelf().getId();

        GTicket first = send(ann, "one", null, BrirotoFactory.createInvite(6, null, null));
        Events events = new Events();
        first.addListener(events);
        first.expire();
        // Expiry completes through SDK timers, and the main looper's clock does not move unless it
        // is advanced, so runTimersUntil moves it forward while waiting for state 64.
        assertTrue(runTimersUntil(() -> 64 == first.getState()));
        assertTrue(events.has(BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_EXPIRED));
        assertFalse(ann.getHistoryManager().anyActive(false));
        assertEquals(endOnServer(first), first.getExpireTime());
        assertTrue(endOnServer(first) <= System.currentTimeMillis());

        GTicket second = send(ann, "two", null, BrirotoFactory.createInvite(6, null, null));
        // The server ends the ticket, but the SDK still sees it as active until expire() is sent
        // and the server's refusal comes back.
        server.endTicket(annId, second.getId());
        assertTrue(second.isActive());
        second.expire();
        assertTrue(runTimersUntil(() -> 64 == second.getState()));

        GTicket third = send(ann, "three", null, BrirotoFactory.createInvite(6, null, null));
        // For example, a start of 10,000 and a current time of 12,500 give elapsed = 2,500 and a
        // new duration of 3,500, so the ticket ends at 13,500, one second after now; the looper is
        // then advanced until that end passes.
        long elapsed = ann.getTime() - third.getStartTime();
        third.modify((int)elapsed + 1000, null, null);
        assertTrue(waitFor(() -> third.getStartTime() + elapsed + 1000 == endOnServer(third)));
        assertTrue(third.isActive());
        assertTrue(runTimersUntil(() -> 64 == third.getState()));

        // Expired while being sent: deleted once made
        GTicket fourth = BrirotoFactory.createTicket(HOUR, "four", null);
        Events platform = new Events();
        ann.addListener(platform);
        // sendTicket returns before the server answers, so the immediate expire() hits a ticket
        // that is still being sent; the history count staying at 3 shows it was removed once made.
        assertTrue(ann.sendTicket(fourth));
        fourth.expire();
        assertTrue(waitFor(() -> platform.has(BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_REMOVED)));
        assertEquals(256, fourth.getState());
        assertNull(onServer(fourth));
        assertEquals(3, ann.getHistoryManager().getTickets().length());

        // A delete the server refuses leaves the ticket in the history
        TicketDeleteRequest refused = new TicketDeleteRequest((GBrirotoPrivate)ann, first);
        JsonParser parser = new JsonParser();
        parser.pushHandler(refused.getHandler(parser));
        assertTrue(parser.parse("{\"result\": \"failure\", \"meta\": {\"error\": \"invalid_access\"}}"));
        assertFalse(refused.process());
        assertNotEquals(256, first.getState());
        assertEquals(3, ann.getHistoryManager().getTickets().length());
        ann.stop();
    }

    /**
     * A ticket of my account made elsewhere joins my history with a sync, and its end
     * there expires it here.
     */
    @Test
    public void aSyncBringsTicketsMadeElsewhere()
    {
        TicketEndpoints server = TestSupport.server().area(TicketEndpoints.class);
        GBriroto ann = TestSupport.startSdk("k2-ann");
        String annId = ann.getUserManager().getSelf().getId();
        // Waiting for the initial sync ensures that the explicit refresh below is the one that
        // brings in the server-made ticket.
        assertTrue(waitFor(() -> ann.getHistoryManager().isSynced()));
        Events events = new Events();
        ann.addListener(events);

        // The server creates the ticket directly for Ann's account and returns its fields,
        // including ticket_id; the SDK has not seen it yet.
        String id = (String)server.shareTicket(annId, HOUR, null, null).get("ticket_id");
        assertNull(ann.getHistoryManager().findTicketByTicketId(id));
        ann.getHistoryManager().refresh();
        assertTrue(waitFor(() -> null != ann.getHistoryManager().findTicketByTicketId(id)));
        GTicket elsewhere = ann.getHistoryManager().findTicketByTicketId(id);
        assertTrue(events.has(BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_ADDED));
        assertTrue(elsewhere.isActive());
        assertTrue(elsewhere.isMine());
        assertEquals(1, elsewhere.getInvites().length());

        server.endTicket(annId, id);
        ann.getHistoryManager().refresh();
        assertTrue(waitFor(() -> !elsewhere.isActive()));
        ann.stop();
    }

    /**
     * An invite added to a sent ticket is made on the server; the recipients of what I
     * send are kept, the latest first, across restarts.
     */
    @Test
    public void addedInvitesAndRecentRecipients()
    {
        GBriroto ann = TestSupport.startSdk("k2-ann");
        GTicket ticket = send(ann, null, null, BrirotoFactory.createInvite(2, "Bob", "bob@example.com"),
                BrirotoFactory.createInvite(3, "Cy", "+15550100"));
        // The assertions after the restart require two recipients with the lower-case Bob address
        // first, so this upper-case address must count as the same recipient as the first invite
        // and move it to the front.
        ticket.addInvite(BrirotoFactory.createInvite(2, "Bobby", "BOB@example.com"));
        assertTrue(waitFor(() -> allCreated(ticket) && (3 == invitesOnServer(ticket).size())));
        ann.stop();

        GBriroto again = TestSupport.startSdk("k2-ann");
        GRecipientsManager recipients = ((GBrirotoPrivate)again).getRecipientsManager();
        assertEquals(2, recipients.getRecipients().length());
        assertEquals("bob@example.com", recipients.getRecipients().at(0).getAddress());
        assertEquals("+15550100", recipients.getRecipients().at(1).getAddress());
        // The filter "cy" matches "Cy", so filtering ignores case; "dan" matches nothing.
        assertEquals(1, recipients.getRecipients("cy").length());
        assertEquals(0, recipients.getRecipients("dan").length());
        again.stop();
    }

    /**
     * Sends a ticket of an hour with the invites and waits until the server made it and them.
     */
    private static GTicket send(GBriroto briroto, String message, GPlace destination, GInvite... invites)
    {
        // Every ticket sent through this helper lasts an hour and may have no message or
        // destination.
        GTicket ticket = BrirotoFactory.createTicket(HOUR, message, destination);
        for (GInvite invite : invites)
        {
            ticket.addInvite(invite);
        }
        Events events = new Events();
        ticket.addListener(events);
        assertTrue(briroto.sendTicket(ticket));
        // Waits for both conditions together: state 16 alone does not guarantee that every invite
        // already has its code.
        assertTrue(waitFor(() -> (16 == ticket.getState()) && allCreated(ticket)));
        assertTrue(events.has(BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_CREATED));
        assertNotNull(invitesOnServer(ticket));
        return ticket;
    }

    /**
     * As waitFor, letting the SDK's timers run too (the main looper's clock stands still
     * otherwise).
     */
    private static boolean runTimersUntil(BooleanSupplier condition)
    {
        return waitFor(() -> {
            // Each poll advances the main looper's clock by 100 ms, running any SDK timers that
            // fall due, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static boolean allCreated(GTicket ticket)
    {
        // With no invites the loop never runs and the result is true.
        for (int i = 0; i < ticket.getInvites().length(); i++)
        {
            if (null == ticket.getInvites().at(i).getCode())
            {
                return false;
            }
        }
        return true;
    }

    private static Map<String, Object> onServer(GTicket ticket)
    {
        // Returns the server's own record of the ticket, looked up by ticket id; the fourth ticket
        // in the expiry test expects null here once it has been deleted.
        return TestSupport.server().area(TicketEndpoints.class).ticket(ticket.getId());
    }

    @SuppressWarnings("unchecked")
    private static List<Object> invitesOnServer(GTicket ticket)
    {
        // The server keeps a ticket's invites in a list nested under "invites", then "list".
        return (List<Object>)((Map<String, Object>)onServer(ticket).get("invites")).get("list");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> propertiesOnServer(GTicket ticket)
    {
        return (List<Object>)onServer(ticket).get("properties");
    }

    private static long endOnServer(GTicket ticket)
    {
        // The end time is stored as a Long and unboxed here, so it can be compared with
        // getExpireTime and with the current time.
        return (Long)onServer(ticket).get("end_time");
    }
}
