/*
 * Most tests start the SDK through TestSupport, drive one transport job and read the outcome in
 * one of two ways: from a TestSupport.Events listener, or from the stub server's CoreEndpoints
 * area. Work that depends on time is advanced by idling the main looper's shadow clock rather than
 * by sleeping. The SDK a test starts is kept in _briroto, so the @After method can stop it even
 * when an assertion fails midway. The queue test runs a JobQueueImpl on its own, without starting
 * the SDK.
 */
package com.briroto.android.lib;

import android.os.Looper;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GApiStatus;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardInvite;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GNetworkManager;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.testing.TestSupport;
import com.briroto.android.testing.TestSupport.Events;
import com.briroto.stub.server.CoreEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.briroto.android.testing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The transport jobs against the stub server: API status, stored config, the network
 * manager's HTTP requests, event delivery, the log upload and the order of the queued calls.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportTest
{
    /**
     * Stops only an SDK that is still running, because some tests stop theirs before they end.
     */
    @After
    public void stopSdk()
    {
        if ((null != _briroto) && _briroto.isStarted())
        {
            _briroto.stop();
        }
    }

    @Test
    public void apiStatusIsUpOnlyWhenTheServerAnswersOk() throws IOException
    {
        TestSupport.installApp();
        assertEquals(Boolean.TRUE, check(BrirotoFactory.createApiStatus(TestSupport.API_KEY)));

        // The finally block sets the status back to "ok", so a failed assertion does not leave
        // later checks facing a server in maintenance.
        core().setStatus("maintenance");
        try
        {
            assertEquals(Boolean.FALSE, check(BrirotoFactory.createApiStatus(TestSupport.API_KEY)));
        }
        finally
        {
            core().setStatus("ok");
        }

        // Nobody listens there: five tries, 1 + 2 + 4 + 8 s apart, then down
        int port;
        // Port 0 asks the system for a free port, and the socket is closed at once, so the
        // checker's connections to that port find no listener.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        // The checker is built directly on that address, so every try goes to the closed port,
        // while check() moves the clock on so the retry gaps pass.
        assertEquals(Boolean.FALSE, check(new ApiStatusChecker("127.0.0.1:" + port)));
    }

    @Test
    public void whatTheConfigSavesIsWhatANewConfigLoadsAndAnExpiredTokenIsForgotten()
    {
        // Values are set on a running SDK, which is then stopped, so the ConfigImpl loaded
        // afterwards can only see what was persisted.
        GBrirotoPrivate briroto = start("config");
        GConfigPrivate config = briroto.getConfigPrivate();
        config.allowLocationSharing(false);
        config.saveRegistrationToken("push-token");
        GPrimitive servers = CoreFactory.createPrimitive(2);
        servers.put("links.example", CoreFactory.createPrimitive(2));
        config.setSupportedServers(servers);
        GPrimitive account = config.getCurrentAccount();
        String token = config.getAccessToken();
        briroto.stop();

        ConfigImpl loaded = load(briroto);
        assertEquals(account.getString("un"), loaded.getCurrentAccount().getString("un"));
        assertEquals(account.getString("psw"), loaded.getCurrentAccount().getString("psw"));
        assertEquals(config.getDeviceId(), loaded.getDeviceId());
        assertEquals(token, loaded.getAccessToken());
        assertEquals("push-token", loaded.getRegistrationToken());
        assertFalse(loaded.isSharingLocation());
        assertTrue(loaded.isServerSupported("links.example"));

        // The expiry is one millisecond behind the SDK's clock, so the token is already expired;
        // the test requires null both from this instance and from a freshly loaded one.
        loaded.saveAccessToken("stale", briroto.getTime() - 1);
        assertNull(loaded.getAccessToken());
        assertNull(load(briroto).getAccessToken());
    }

    @Test
    public void anHttpRequestsResponseReachesListener5WithItsCodeAndBody()
    {
        GNetworkManager network = start("network").getNetworkManager();
        // The login was a successful server call
        assertTrue(network.isInitialDataReceived());
        String api = "https://" + TestSupport.server().host() + "/v2/";

        // criterion 2 | 0x30: a 2xx answer with a JSON body
        GPrimitive status = request(api + "status", 0x32);
        // issue() waits for the network listener's event with bit 256 and returns that event's
        // extra as the response.
        GPrimitive response = issue(network, status);
        assertTrue(response.getBool("success"));
        assertEquals(200, response.getLong("code"));
        assertEquals("ok", response.get("body").get("response").getString("status"));

        // Method, headers and body go out as given
        GPrimitive upload = request(api + "logs", 2);
        upload.put("method", 2L);
        GPrimitive headers = CoreFactory.createPrimitive(2);
        // The header carries the running SDK's own access token.
        headers.put("Authorization", "Bearer " + ((GBrirotoPrivate)_briroto).getAccessToken());
        headers.put("Content-Type", "application/json");
        upload.put("headers", headers);
        GPrimitive body = CoreFactory.createPrimitive(2);
        body.put("log", "by hand");
        upload.put("body", body);
        assertTrue(issue(network, upload).getBool("success"));
        // The newest entry in the user's log list on the server must be the body posted just
        // above.
        List<Map<String, Object>> logs = core().logs(_briroto.getUserManager().getSelf().getId());
        assertEquals("by hand", logs.get(logs.size() - 1).get("log"));

        // A code the criterion refuses, with no retries left: reported at once
        response = issue(network, request(api + "nothing-here", 2));
        assertFalse(response.getBool("success"));
        assertEquals(404, response.getLong("code"));
        assertEquals("invalid_code", response.getString("reason"));
    }

    @Test
    public void aListenerRemovedDuringDispatchGetsNoLaterEvent()
    {
        GBriroto briroto = start("events");
        Events removed = new Events();
        Events after = new Events();
        // On code 1 this listener removes `removed` and fires code 2 from inside the dispatch.
        // `removed` must then miss code 2 and the later code 4, while `after`, added last, gets
        // both.
        GEventListener remover = (source, type, code, extra) ->
        {
            if (1 == code)
            {
                briroto.removeListener(removed);
                briroto.eventsOccurred(briroto, 99, 2, null);
            }
        };
        briroto.addListener(remover);
        briroto.addListener(removed);
        briroto.addListener(after);

        briroto.eventsOccurred(briroto, 99, 1, null);
        assertTrue(waitFor(() -> after.has(99, 2)));
        briroto.eventsOccurred(briroto, 99, 4, null);
        assertTrue(waitFor(() -> after.has(99, 4)));
        assertFalse(removed.has(99, 2 | 4));

        // The sinks a listener is on
        briroto.getNetworkManager().addListener(after);
        GArray<GEventSink> sinks = briroto.findSinks(after);
        assertEquals(2, sinks.length());
        assertEquals(0, briroto.findSinks(removed).length());
    }

    @Test
    public void theLogIsUploadedAtTheConfiguredFrequency()
    {
        // The frequency is set in startSdk's callback, and 60000 ms matches the 60 seconds of
        // looper time idled below.
        _briroto = TestSupport.startSdk("diagnostics", sdk -> ((GBrirotoPrivate)sdk).getConfigPrivate().setLogUploadFrequency(60000));
        GBrirotoPrivate briroto = (GBrirotoPrivate)_briroto;
        briroto.getDiagnosticsManager().logEvent("network", "state", "failing");

        // The same list object is polled after idling, so the test expects the stub to add uploads
        // to this list.
        List<Map<String, Object>> logs = core().logs(briroto.getUserManager().getSelf().getId());
        // Moving the shadow clock 60 s makes the upload that was scheduled at the configured
        // frequency due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(waitFor(() -> !logs.isEmpty()));
        assertEquals(briroto.getConfigPrivate().getDeviceId(), logs.get(0).get("device"));
        assertTrue(String.valueOf(logs.get(0).get("events")).contains("failing"));
    }

    /**
     * Calls queued one after the other reach the server in that order: of two renames in a row
     * (twenty times over, as the race was lost in about one pair of five), the server's feed has
     * the second last each time, and the other member sees the last name.
     */
    @Test
    public void callsQueuedInARowReachTheServerInThatOrder()
    {
        _briroto = TestSupport.startSdk("order-a", sdk -> sdk.getConfig().setCardsEnabled(true));
        GCard card = BrirotoFactory.createCard("Ours", null);
        _briroto.getCardManager().addCard(card);
        // Waits until the card exists and its self member has an id, so the invite and the renames
        // have a server-side card to act on.
        assertTrue(waitFor(() -> (16 == card.getState()) && (null != card.getSelfMember()) && (null != card.getSelfMember().getId())));
        // The invite's code lets a second SDK join the card later and read the name the server
        // kept.
        GCardInvite invite = BrirotoFactory.createCardInvite(BrirotoFactory.createInvite(6, null, null));
        assertTrue(card.sendCardInvite(invite));
        assertTrue(waitFor(() -> null != invite.getInvite().getCode()));
        GServerPost post = ((GBrirotoPrivate)_briroto).getServerPost();
        // Each round queues two renames back to back, then waits until the post queue holds no
        // data and no half-invoked endpoint. The next round therefore starts idle, and the latest
        // activity event must be the second rename. For i = 7, "Summit 7" then "Trip 7" are
        // queued, and "Trip 7" must come last.
        for (int i = 0; i < 20; ++i)
        {
            assertTrue(card.updateName("Summit " + i));
            assertTrue(card.updateName("Trip " + i));
            assertTrue(waitFor(() -> !post.haveDataToPost() && !post.areEndpointsPartiallyInvoked()));
            assertEquals("Trip " + i, card.getActivity().getMostRecentEvent().getData().getString("name"));
        }
        // The first SDK is stopped before a second one starts in the same process.
        _briroto.stop();

        // The joining SDK sees only what the server stored, so its only card must carry the last
        // rename of the loop, "Trip 19" from i = 19.
        _briroto = TestSupport.startSdk("order-b", sdk -> sdk.getConfig().setCardsEnabled(true));
        Events joined = new Events();
        _briroto.decodeInvite(invite.getInvite().getCode(), 0).addListener(joined);
        assertTrue(waitFor(() -> joined.has(2, 1) && (1 == _briroto.getCardManager().getCards().length())));
        assertEquals("Trip 19", _briroto.getCardManager().getCards().at(0).getName());
    }

    /**
     * A job aborted while it waits in the queue is not processed; it gets onAbort instead.
     */
    @Test
    public void aJobAbortedWhileWaitingIsNotProcessed()
    {
        // A synchronized list, because the job callbacks may be written from the queue's thread
        // while the test thread polls it.
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        JobBase job = new JobBase()
        {
            @Override
            public void onProcess() { calls.add("process"); }

            @Override
            public void onAbort() { calls.add("abort"); }

            @Override
            public void onComplete() { calls.add("complete"); }
        };
        JobQueueImpl queue = new JobQueueImpl(LibFactory.createHandler());
        queue.addJob(job);
        // The abort happens after the job is queued but before start(1), so the queue begins with
        // an aborted job waiting; the recorded calls must be exactly "abort", with no process and
        // no complete.
        job.abort();
        queue.start(1);
        assertTrue(waitFor(() -> !calls.isEmpty()));
        queue.stop(true);
        assertEquals("[abort]", calls.toString());
    }

    /**
     * Recording the SDK in _briroto lets stopSdk clean it up.
     */
    private GBrirotoPrivate start(String name)
    {
        _briroto = TestSupport.startSdk(name);
        return (GBrirotoPrivate)_briroto;
    }

    /**
     * A second ConfigImpl over the given SDK's context, prefix, base URL and API key, so it reads
     * the values the first config stored.
     */
    private static ConfigImpl load(GBrirotoPrivate briroto)
    {
        ConfigImpl config = new ConfigImpl();
        config.load(briroto.getContextHolder(), briroto.getPrefix(), briroto.getBaseUrl(), briroto.getApiKey());
        config.start(briroto);
        return config;
    }

    /**
     * Checks the status and runs the looper, its clock a second further each time, until the
     * answer comes.
     */
    private static Boolean check(GApiStatus status)
    {
        // A one-element array lets the callback lambda hand its answer out; null means no answer
        // has arrived yet.
        Boolean[] answer = new Boolean[1];
        assertTrue(status.checkStatus(active -> answer[0] = active));
        assertTrue(waitFor(() ->
        {
            // Every poll moves the shadow clock one second and runs what is due. Retry delays of
            // 1, 2, 4 and 8 seconds therefore elapse over successive polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return null != answer[0];
        }));
        return answer[0];
    }

    private static GPrimitive request(String url, int criterion)
    {
        GPrimitive request = CoreFactory.createPrimitive(2);
        request.put("url", url);
        request.put("criterion", (long)criterion);
        return request;
    }

    /**
     * A fresh listener per request, taken off after the response, so one request's event is not
     * read as another's.
     */
    private static GPrimitive issue(GNetworkManager network, GPrimitive request)
    {
        Events events = new Events();
        network.addListener(events);
        assertTrue(network.issueHttpRequest(request));
        assertTrue(waitFor(() -> events.has(5, 256)));
        network.removeListener(events);
        return (GPrimitive)events.find(5, 256).extra;
    }

    /**
     * The stub server's core area, whose status and stored logs the tests set and read.
     */
    private static CoreEndpoints core()
    {
        return TestSupport.server().area(CoreEndpoints.class);
    }

    /**
     * Set by each test that starts an SDK and read by stopSdk.
     */
    private GBriroto _briroto;
}
