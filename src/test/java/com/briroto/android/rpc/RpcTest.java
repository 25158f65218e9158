/*
 * Robolectric tests that wire a Provider protocol running on a started SDK to a Consumer protocol
 * through Link, which turns every outgoing message into JSON text and hands it straight to the
 * other side's receive. Each side reports events to its own Sink, and the assertions read those
 * recorded events back with has and find. The assertions on later events rely on find giving the
 * newest match. The helpers send, sent and fix drive the SDK, its history and the simulated
 * location manager. The After method stops the SDK the service holds once each test is done.
 */
package com.briroto.android.rpc;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GCard;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GServerPost;
import com.briroto.android.lib.json.JsonSerializer;
import com.briroto.android.testing.TestSupport;
import com.briroto.android.testing.TestSupport.Events;
import com.briroto.stub.server.CoreState;
import com.briroto.stub.server.GroupEndpoints;
import com.briroto.stub.server.Json;
import com.briroto.stub.server.TicketEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import static com.briroto.android.testing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The RPC layer between a Provider protocol on the running SDK and a Consumer protocol, joined
 * by a gateway that hands each side's messages to the other as JSON text, as the app's would.
 */
@RunWith(RobolectricTestRunner.class)
public class RpcTest
{
    /**
     * Milliseconds in one hour (60 * 60 * 1000), used as the duration of every ticket built here.
     */
    private static final int HOUR = 3600000;

    /**
     * Runs after every test and stops the instance held in BrirotoService._briroto; the null check
     * skips the stop when no instance is held.
     */
    @After
    public void stopSdk()
    {
        if (null != BrirotoService._briroto)
        {
            BrirotoService._briroto.stop();
        }
    }

    /**
     * The Consumer's session_request agrees its version with the Provider, and session_init
     * gives the Provider the Consumer's brand; a version the Provider does not speak yet is refused
     * and the link closed, as are a malformed one and a missing one.
     */
    @Test
    public void theHandshakeAgreesTheVersionAndRegistersTheBrand()
    {
        // The Link constructor has already sent session_request, and delivery is synchronous, so
        // the handshake's results can be checked at once.
        Link link = new Link(TestSupport.startSdk("r2-handshake"));
        assertTrue(link.consumerSink.has(1, 0x1));
        // The Provider records the version the Consumer sent in that first handshake.
        assertEquals(1.6, link.provider.getConsumerVersion(), 0);
        assertEquals("Watch", link.provider.getConnection().getBrand());
        assertTrue(link.closed.isEmpty());

        // A second handshake on the same link, this time with a higher version, is refused, and
        // one disconnect is recorded in closed.
        link.consumerSays("{\"method\":\"session_request\",\"arguments\":{\"version\":\"1.7\"}}");
        assertEquals("version_not_supported", link.lastToConsumer().get("arguments").getString("reason"));
        assertTrue(link.consumerSink.has(2, 0x100000));
        assertEquals(1, link.closed.size());

        // A version that is too low and a request with no version are each refused and closed too,
        // which takes closed from 1 to 3.
        link.consumerSays("{\"method\":\"session_request\",\"arguments\":{\"version\":\"0.9\"}}");
        assertEquals("invalid_version", link.lastToConsumer().get("arguments").getString("reason"));
        link.consumerSays("{\"method\":\"session_request\",\"arguments\":{}}");
        assertEquals("invalid_arguments", link.lastToConsumer().get("arguments").getString("reason"));
        assertEquals(3, link.closed.size());
    }

    /**
     * A ticket the Consumer sends is made through the Provider's account, with the Consumer's
     * brand on its invites; a destination without a name comes through.
     */
    @Test
    public void aTicketTheConsumerSendsIsMadeThroughTheProvidersAccount()
    {
        GBriroto ann = TestSupport.startSdk("r2-send");
        Link link = new Link(ann);
        GTicket ticket = BrirotoFactory.createTicket(HOUR, "Home soon", BrirotoFactory.createPlace(47.37, 8.54, null));
        ticket.addInvite(BrirotoFactory.createInvite(2, "Bob", "bob@example.com"));
        // The Consumer side makes the call, so the ticket reaches the Provider only as JSON text
        // through Link.sendData.
        link.consumer.call("send_ticket", RpcMessages.packParameters(ticket));

        // Polls until the ticket is in the history and in state 16. sent is called twice because
        // the first call may return null before the ticket is stored.
        assertTrue(waitFor(() -> (null != sent(ann, "Home soon")) && (16 == sent(ann, "Home soon").getState())));
        GTicket made = sent(ann, "Home soon");
        // The stub server's ticket area is asked which account owns the ticket, and the answer
        // must be this SDK's own user.
        TicketEndpoints server = TestSupport.server().area(TicketEndpoints.class);
        assertEquals(ann.getUserManager().getSelf().getId(), server.ownerOf(made.getId()));
        assertNotNull(server.ticket(made.getId()));
        assertEquals(47.37, made.getDestination().getLatitude(), 1e-9);
        assertEquals("bob@example.com", made.getInvites().at(0).getAddress());
        // The invite's brand is the one the Consumer gave at creation, not anything set on the
        // invite itself.
        assertEquals("Watch", made.getInvites().at(0).getBrand());
    }

    /**
     * What does not make a valid ticket comes back as error_response naming the method and
     * the fault, and nothing is sent.
     */
    @Test
    public void anInvalidTicketComesBackAsAnErrorResponse()
    {
        GBriroto ann = TestSupport.startSdk("r2-invalid");
        Link link = new Link(ann);
        // This invite fragment is reused so that each body below is valid except for the one field
        // under test.
        String invite = "\"invites\":[{\"type\":\"email\",\"address\":\"bob@example.com\"}]";
        // The destination has a latitude and a name but no longitude.
        assertEquals("invalid_destination", link.errorFor("{\"method\":\"send_ticket\",\"body\":{\"duration\":60000,"
                + "\"destination\":{\"lat\":47.37,\"name\":\"Station\"}," + invite + "}}"));
        // No body, then a negative duration, then no invites, then an invite without an address;
        // each gives its own error code.
        assertEquals("invalid_body", link.errorFor("{\"method\":\"send_ticket\"}"));
        assertEquals("invalid_duration", link.errorFor("{\"method\":\"send_ticket\",\"body\":{\"duration\":-1," + invite + "}}"));
        assertEquals("invalid_invites", link.errorFor("{\"method\":\"send_ticket\",\"body\":{\"duration\":60000}}"));
        assertEquals("invalid_invite", link.errorFor("{\"method\":\"send_ticket\",\"body\":{\"duration\":60000,"
                + "\"invites\":[{\"type\":\"email\"}]}}"));
        // The error event's extra names the method whose request failed.
        assertEquals("send_ticket", ((GPrimitive)link.consumerSink.find(2, 0x20).extra).getString("request"));
        // None of the five messages put anything in the history.
        assertEquals(0, ann.getHistoryManager().getTickets().length());
    }

    /**
     * The Provider's favorites and its recent tickets reach the Consumer's sink; asked for
     * the active ones only, an ended ticket is left out.
     */
    @Test
    public void favoritesAndRecentTicketsReachTheConsumer()
    {
        GBriroto ann = TestSupport.startSdk("r2-lists");
        String annId = ann.getUserManager().getSelf().getId();
        // The stub server stores one favorite for this user and returns a version string. The
        // notification below carries that version so the SDK syncs its favorites.
        String version = TestSupport.server().area(GroupEndpoints.class).setFavorites(annId, Collections.singletonList(Json.obj(
                "message", "On my way home", "duration", 1800000L, "destination", Json.obj("name", "Home", "lat", 51.5, "lng", -0.12),
                "invites", Json.arr(Json.obj("type", "sms", "name", "Bob", "address", "+15550100")))));
        ann.handleRemoteNotification("{\"type\":\"n_sync\",\"favorites\":\"" + version + "\"}");
        assertTrue(waitFor(() -> 1 == ann.getFavoritesManager().getFavorites().length()));
        // Two tickets are sent and the first is expired. Idling the main looper 100 ms on each
        // poll lets the expiry run until the ticket reaches state 64.
        GTicket ended = send(ann, "First");
        send(ann, "Second");
        ended.expire();
        assertTrue(waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return 64 == ended.getState();
        }));
        Link link = new Link(ann);

        // These calls go out from the Provider side, so the lists arrive as events on the
        // Consumer's sink.
        link.provider.call("favorites_list", RpcMessages.packParameters(ann));
        GArray<GTicket> favorites = tickets(link.consumerSink.find(2, 0x8));
        assertEquals(1, favorites.length());
        assertEquals("On my way home", favorites.at(0).getMessage());
        assertEquals("Home", favorites.at(0).getDestination().getName());
        assertEquals("+15550100", favorites.at(0).getInvites().at(0).getAddress());

        // With the first flag false both tickets come back; with it true only the ticket still in
        // state 16 does.
        link.provider.call("recent_tickets_list", RpcMessages.packParameters(ann, CoreFactory.createPrimitive(false), CoreFactory.createPrimitive(false)));
        assertEquals(2, tickets(link.consumerSink.find(2, 0x800)).length());
        link.provider.call("recent_tickets_list", RpcMessages.packParameters(ann, CoreFactory.createPrimitive(true), CoreFactory.createPrimitive(false)));
        GArray<GTicket> recent = tickets(link.consumerSink.find(2, 0x800));
        assertEquals(1, recent.length());
        assertEquals(16, recent.at(0).getState());
    }

    /**
     * A request the Provider's SDK received, relayed in request_invite: the Consumer's app reads
     * the requesting user, the request's message and its code through GGroupMember.
     */
    @Test
    public void aRelayedRequestIsReadThroughGroupMember()
    {
        // The SDK under the asked name is started only to learn its user id and is then stopped,
        // so the request below can address that id.
        GBriroto bob = TestSupport.startSdk("r2-asked");
        String bobId = bob.getUserManager().getSelf().getId();
        bob.stop();
        GBriroto ann = TestSupport.startSdk("r2-asking");
        String annId = ann.getUserManager().getSelf().getId();
        GTicket request = BrirotoFactory.createRequest(BrirotoFactory.createTicket(HOUR, "Where are you?", null),
                BrirotoFactory.createInvite(1, "Bob", bobId));
        // The request gets its code asynchronously, so the code is awaited before the requesting
        // SDK is stopped.
        ann.requestTicket(request);
        assertTrue(waitFor(() -> null != request.getCode()));
        String code = request.getCode();
        ann.stop();

        // Started again under the same name, the SDK decodes the code. The platform event this
        // raises carries the extra that request_invite relays.
        GBriroto asked = TestSupport.startSdk("r2-asked");
        Events platform = new Events();
        asked.addListener(platform);
        asked.decodeInvite(code, 0);
        assertTrue(waitFor(() -> platform.has(1, 0x800000)));
        Link link = new Link(asked);
        link.provider.call("request_invite", RpcMessages.packParameters(asked, platform.find(1, 0x800000).extra));
        // On the Consumer side the relayed request arrives as a GGroupMember.
        GGroupMember member = (GGroupMember)link.consumerSink.find(2, 0x4000).extra;
        assertEquals(annId, member.getUser().getId());
        assertEquals("Where are you?", member.getTicket().getMessage());
        assertEquals(code, member.getTicket().getCode());
    }

    /**
     * The Consumer watches another user by id, whose ticket invite the Provider's SDK decoded;
     * a fix that user uploads reaches the Consumer in location_update (the Provider's posts poll
     * the watched user's ticket); unregistered, no more come. Both SDKs run at once.
     */
    @Test
    public void locationUpdatesStreamAWatchedUsersFixes()
    {
        // Both SDKs are created directly rather than through startSdk so they run at the same
        // time; each is started, made active and awaited for its event with codes 1 and 8.
        shadowOf((Application)TestSupport.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestSupport.installApp();
        GBriroto ann = BrirotoFactory.createBriroto(TestSupport.context(), TestSupport.API_KEY, "1.0", "r2-watch");
        GBriroto bob = BrirotoFactory.createBriroto(TestSupport.context(), TestSupport.API_KEY, "1.0", "r2-watched");
        try
        {
            for (GBriroto sdk : new GBriroto[] { ann, bob })
            {
                Events events = new Events();
                sdk.addListener(events);
                sdk.start();
                sdk.setActive(true);
                assertTrue(waitFor(() -> events.has(1, 8)));
            }
            String bobId = bob.getUserManager().getSelf().getId();
            GTicket shared = send(bob, "Out for a run");
            // The watched user's invite code is decoded by the other SDK, and the test waits until
            // its user manager can find the ticket by that code.
            assertTrue(waitFor(() -> null != shared.getInvites().at(0).getCode()));
            String code = shared.getInvites().at(0).getCode();
            ann.decodeInvite(code, 0);
            assertTrue(waitFor(() -> null != ann.getUserManager().findTicketByInviteCode(code)));
            Link link = new Link(ann);
            // The register call takes null as its second parameter and the watched user's id as
            // its third.
            link.consumer.call("get_location_updates", RpcMessages.packParameters(CoreFactory.createPrimitive("register"), null,
                    CoreFactory.createPrimitive(bobId)));

            fix(51.5007, -0.1246);
            // Each poll advances the main looper by 15 seconds so the SDKs' scheduled posts and
            // polls can run.
            assertTrue(waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
                return link.consumerSink.has(2, 0x40);
            }));
            GPrimitive update = (GPrimitive)link.consumerSink.find(2, 0x40).extra;
            assertEquals(bobId, update.getString("id"));
            assertEquals(1, update.get("locations").size());
            assertEquals(51.5007, update.get("locations").get(0).getDouble("lat"), 1e-9);
            assertEquals(-0.1246, update.get("locations").get(0).getDouble("lon"), 1e-9);

            link.consumer.call("get_location_updates", RpcMessages.packParameters(CoreFactory.createPrimitive("unregister"), null,
                    CoreFactory.createPrimitive(bobId)));
            // Unregistering leaves the watched user with zero trackers.
            assertEquals(0, ann.getUserManager().getNumTrackers(ann.getUserManager().findUserByUserId(bobId)));
            fix(51.6, -0.1246);
            // Waiting until the stub server holds two locations for that user shows the second fix
            // was uploaded.
            CoreState.Account onServer = TestSupport.server().area(CoreState.class).find(bobId);
            assertTrue(waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
                return 2 == onServer.locations.size();
            }));
            // A further idle, and waiting until no endpoint is partly invoked, lets the polls
            // finish. The event is still the same object, so no update followed the unregister.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            GServerPost post = ((GBrirotoPrivate)ann).getServerPost();
            assertTrue(waitFor(() -> !post.areEndpointsPartiallyInvoked()));
            assertSame(update, link.consumerSink.find(2, 0x40).extra);
        }
        finally
        {
            ann.stop();
            bob.stop();
        }
    }

    /**
     * The Provider's own user: its first fix reaches the Consumer at once, later ones in
     * batches of five; unregistered, no more come. Unregistering an unknown user or code is
     * harmless.
     */
    @Test
    public void ownFixesStreamAtOnceThenInBatchesOfFive()
    {
        shadowOf((Application)TestSupport.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GBriroto ann = TestSupport.startSdk("r2-watch");
        String annId = ann.getUserManager().getSelf().getId();
        send(ann, "Out for a run");
        Link link = new Link(ann);
        link.consumer.call("get_location_updates", RpcMessages.packParameters(CoreFactory.createPrimitive("register"), null,
                CoreFactory.createPrimitive(annId)));

        // The first fix is delivered at once as an update holding one location.
        fix(51.5007, -0.1246);
        assertTrue(waitFor(() -> link.consumerSink.has(2, 0x40)));
        GPrimitive first = (GPrimitive)link.consumerSink.find(2, 0x40).extra;
        assertEquals(1, first.get("locations").size());
        // Four more fixes (51.5008 to 51.5011) produce no new event: find still returns the first
        // update.
        for (int i = 1; i <= 4; i++)
        {
            fix(51.5007 + i * 0.0001, -0.1246);
        }
        assertSame(first, link.consumerSink.find(2, 0x40).extra);
        // The fifth fix after the first completes a batch: five locations, the last at 51.5012.
        fix(51.5012, -0.1246);
        GPrimitive batch = (GPrimitive)link.consumerSink.find(2, 0x40).extra;
        assertEquals(5, batch.get("locations").size());
        assertEquals(51.5012, batch.get("locations").get(4).getDouble("lat"), 1e-9);

        link.consumer.call("get_location_updates", RpcMessages.packParameters(CoreFactory.createPrimitive("unregister"), null,
                CoreFactory.createPrimitive(annId)));
        // After the unregister, five more fixes, enough for a full batch, leave the latest event
        // unchanged.
        for (int i = 1; i <= 5; i++)
        {
            fix(51.6 + i * 0.0001, -0.1246);
        }
        assertSame(batch, link.consumerSink.find(2, 0x40).extra);

        // Unregistering a user or an invite code the Provider does not know does nothing
        link.consumer.call("get_location_updates", RpcMessages.packParameters(CoreFactory.createPrimitive("unregister"), null,
                CoreFactory.createPrimitive("no-such-user")));
        // Here the code is given in the second parameter and the user is null.
        link.consumer.call("get_location_updates", RpcMessages.packParameters(CoreFactory.createPrimitive("unregister"),
                CoreFactory.createPrimitive("NOSUCHCODE"), null));
        assertSame(batch, link.consumerSink.find(2, 0x40).extra);
    }

    /**
     * A GPS fix as the platform reports it, each a second after the one before.
     */
    private static void fix(double latitude, double longitude)
    {
        // Each call sets its time to wall-clock time plus 1000 ms times a running count, so times
        // rise even when calls fall in the same millisecond; the first call adds 1000 ms, the
        // second 2000 ms.
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis() + 1000 * (++_fixes));
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager)TestSupport.context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        // Idling the main looper delivers the simulated fix to the listeners before the call
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts fixes for the time offset; it is static and never reset, so it keeps growing across
     * tests.
     */
    private static int _fixes;

    /**
     * A ticket the Consumer shares to a card of the Provider's is shared with the card on the
     * server, and the reply says so; a card the Provider does not have, and a message without a
     * ticket, come back as failed with their reason.
     */
    @Test
    public void aTicketSharedToACardReachesTheCard()
    {
        // The callback turns cards on in the config before the SDK starts.
        GBriroto ann = TestSupport.startSdk("r2-cards", g -> g.getConfig().setCardsEnabled(true));
        GCard card = BrirotoFactory.createCard("Hikers", null);
        ann.getCardManager().addCard(card);
        // Sharing needs the card in state 16, with a self member that already has an id.
        assertTrue(waitFor(() -> (16 == card.getState()) && (null != card.getSelfMember()) && (null != card.getSelfMember().getId())));
        Link link = new Link(ann);

        link.consumer.call("share_to_card", RpcMessages.packParameters(card, BrirotoFactory.createTicket(HOUR, "Biking home", null)));
        assertEquals("success", cardReply(link).getString("result"));
        assertTrue(waitFor(() -> (null != sent(ann, "Biking home")) && (16 == sent(ann, "Biking home").getState())));
        GTicket shared = sent(ann, "Biking home");
        // The shared ticket carries the card's id as its card_id property.
        assertEquals(card.getId(), shared.getProperty(0L, "card_id").getString());
        assertNotNull(TestSupport.server().area(TicketEndpoints.class).ticket(shared.getId()));

        // Raw messages with an unknown card id, and then with no ticket, come back as failed with
        // their reason. cardReply reads the newest reply each time.
        link.consumerSays("{\"method\":\"share_to_card\",\"body\":{\"card_id\":\"nope\",\"ticket\":{\"duration\":60000}}}");
        assertEquals("failed", cardReply(link).getString("result"));
        assertEquals("invalid_access", cardReply(link).getString("reason"));
        link.consumerSays("{\"method\":\"share_to_card\",\"body\":{\"card_id\":\"" + card.getId() + "\"}}");
        assertEquals("invalid_arguments", cardReply(link).getString("reason"));
    }

    /**
     * The Consumer gets the calls the device's call log holds, as phone invites.
     */
    @Test
    public void theCallLogReachesTheConsumer()
    {
        GBriroto ann = TestSupport.startSdk("r2-calls");
        // The permission is granted and CallLogRows is registered under the call log authority
        // before the Consumer asks.
        shadowOf((Application)TestSupport.context()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        Robolectric.setupContentProvider(CallLogRows.class, CallLog.AUTHORITY);
        Link link = new Link(ann);

        // The argument is passed as a long primitive.
        link.consumer.call("get_call_log", RpcMessages.packParameters(CoreFactory.createPrimitive(3600000L)));
        @SuppressWarnings("unchecked")
        GArray<GInvite> invites = (GArray<GInvite>)link.consumerSink.find(2, 0x100).extra;
        // One invite per row of CallLogRows, in row order; the second row has no cached name.
        assertEquals(2, invites.length());
        assertEquals(3, invites.at(0).getType());
        assertEquals("Bob Stone", invites.at(0).getName());
        assertEquals("+15550101", invites.at(0).getAddress());
        assertEquals("+15550102", invites.at(1).getAddress());
    }

    /**
     * The Consumer's pairing code reaches the Provider's app as an event with the connection
     * and the code; a missing code comes back as error_response.
     */
    @Test
    public void startPairingRaisesThePairingEventWithItsCode()
    {
        Link link = new Link(TestSupport.startSdk("r2-pairing"));
        // The code goes in as a plain string. The Provider's sink event carries an array of the
        // connection and the code.
        link.consumer.call("start_pairing", RpcMessages.packParameters("K7Q2P9"));
        GArray<?> extra = (GArray<?>)link.providerSink.find(3, 0x2000).extra;
        assertEquals(link.provider.getConnection(), extra.at(0));
        assertEquals("K7Q2P9", extra.at(1));

        // Arguments without a code give an error.
        assertEquals("pairing_code_not_found", link.errorFor("{\"method\":\"start_pairing\",\"arguments\":{}}"));
    }

    private static GPrimitive cardReply(Link link)
    {
        // The newest event with codes 2 and 0x2000000 on the Consumer's sink.
        return (GPrimitive)link.consumerSink.find(2, 0x2000000).extra;
    }

    @SuppressWarnings("unchecked")
    private static GArray<GTicket> tickets(Events.Event event)
    {
        // Unchecked cast: the callers pass only events whose extra is a ticket array.
        return (GArray<GTicket>)event.extra;
    }

    /**
     * A ticket of an hour with that message and one invite, sent by the SDK; once made.
     */
    private static GTicket send(GBriroto briroto, String message)
    {
        GTicket ticket = BrirotoFactory.createTicket(HOUR, message, null);
        // Sending needs an invite; this one is built with type 6 and no name or address.
        ticket.addInvite(BrirotoFactory.createInvite(6, null, null));
        assertTrue(briroto.sendTicket(ticket));
        // Returns only once the ticket reaches state 16, so callers can read its invites and
        // codes.
        assertTrue(waitFor(() -> 16 == ticket.getState()));
        return ticket;
    }

    /**
     * The Provider's ticket of that message, or null.
     */
    private static GTicket sent(GBriroto briroto, String message)
    {
        // Linear search that returns the first ticket in history with that message. The message
        // must not be null, since equals is called on it.
        GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
        for (int i = 0; i < tickets.length(); i++)
        {
            if (message.equals(tickets.at(i).getMessage()))
            {
                return tickets.at(i);
            }
        }
        return null;
    }

    /**
     * The app's part: a gateway in one process that hands each side's messages to the other, a
     * Provider protocol on the SDK and a Consumer protocol of the brand "Watch", after the
     * handshake.
     */
    private static class Link implements GMessageGateway
    {
        Link(GBriroto briroto)
        {
            // Both protocols are built before session_request is sent, because sendData reads
            // provider and consumer, and the handshake finishes within this constructor.
            provider = RpcProtocol.createProvider(this, briroto, providerSink);
            consumer = RpcProtocol.createConsumer(this, consumerSink, "Watch");
            consumer.call("session_request", RpcMessages.packParameters());
        }

        @Override
        public void sendData(GConnection connection, GPrimitive message)
        {
            // Every message goes through JSON text, so both sides parse exactly what a real
            // transport would carry.
            String text = JsonSerializer.toString(message);
            // Messages sent on the Provider's connection go to the Consumer and are logged in
            // toConsumer; anything else goes to the Provider and is not logged.
            if (connection == provider.getConnection())
            {
                toConsumer.add(text);
                consumer.receive(text);
            }
            else
            {
                provider.receive(text);
            }
        }

        @Override
        public void disconnect(GConnection connection)
        {
            // Closing only records the connection; the message flow itself is left as it is.
            closed.add(connection);
        }

        /**
         * A message from the Consumer as it is on the wire.
         */
        void consumerSays(String text)
        {
            // Sends raw text straight to the Provider, bypassing the Consumer protocol, so
            // malformed messages can be tried.
            provider.receive(text);
        }

        /**
         * The error code of the error_response the Consumer gets for that message, or null.
         */
        String errorFor(String text)
        {
            // Comparing the size before and after keeps a reply to an earlier message from being
            // mistaken for this one's.
            int before = toConsumer.size();
            consumerSays(text);
            GPrimitive reply = (toConsumer.size() > before) ? lastToConsumer() : null;
            // Null when no reply came or the reply's method is not error_response.
            return ((null != reply) && "error_response".equals(reply.getString("method")))
                    ? reply.get("arguments").getString("error") : null;
        }

        GPrimitive lastToConsumer()
        {
            // Parses the newest message sent to the Consumer; with none sent, the get throws
            // IndexOutOfBoundsException.
            return JsonSerializer.toPrimitive(toConsumer.get(toConsumer.size() - 1));
        }

        /**
         * Each side records its events in its own sink, so assertions can tell which side got
         * what.
         */
        final Sink providerSink = new Sink();
        final Sink consumerSink = new Sink();
        final RpcProtocol provider;
        final RpcProtocol consumer;
        final List<String> toConsumer = new ArrayList<>();
        final List<GConnection> closed = new ArrayList<>();
    }

    /**
     * The device's call log, holding two calls (one without a contact name).
     */
    public static class CallLogRows extends ContentProvider
    {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // Ignores the uri, projection, selection and order, and returns the same two rows with
            // the cached name and number columns on every query.
            MatrixCursor calls = new MatrixCursor(new String[] { CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER });
            calls.addRow(new Object[] { "Bob Stone", "+15550101" });
            calls.addRow(new Object[] { null, "+15550102" });
            return calls;
        }

        /**
         * The other provider methods do nothing; only query is used.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The app's sink of RPC events: records them.
     */
    private static class Sink extends Events implements GEventSink
    {
        /**
         * The GEventSink methods are no-ops that return false or null. Recording comes entirely
         * from the inherited Events behaviour.
         */
        public boolean addListener(GEventListener listener) { return false; }
        public boolean removeListener(GEventListener listener) { return false; }
        public GArray<GEventListener> getListeners() { return null; }
        public boolean hasContext(long key) { return false; }
        public void associateContext(long key, Object context) { }
        public Object getContext(long key) { return null; }
        public void clearContext(long key) { }
        public Enumeration<Long> getContextKeys() { return null; }
        public void deriveContext(GEventSink sink) { }
    }
}
