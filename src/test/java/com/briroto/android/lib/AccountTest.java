package com.briroto.android.lib;

import android.os.Looper;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GServerError;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.testing.TestSupport;
import com.briroto.android.testing.TestSupport.Events;
import com.briroto.stub.server.CoreEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.briroto.android.testing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs: an account is created, kept and logged in to, confirmed, paired and
 * logged out of, against the stub server; each test uses its own API key, whose calls the server
 * counts.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest
{
    @After
    public void stopSdks()
    {
        for (GBriroto briroto : _sdks)
        {
            if (briroto.isStarted())
            {
                briroto.stop();
            }
        }
    }

    @Test
    public void anAnonymousAccountIsCreatedSavedAndLoggedInAgainAtTheNextStart()
    {
        GBrirotoPrivate first = create("t2-anonymous", "anonymous");
        start(first, 8);
        String id = first.getConfigPrivate().getCurrentAccount().getString("un");
        assertEquals(id, first.getUserManager().getSelf().getId());
        assertNotNull(first.getServerPost().getAccessToken());
        assertEquals(1, core().createCalls("t2-anonymous"));
        first.stop();

        GBrirotoPrivate second = create("t2-anonymous", "anonymous");
        start(second, 8);
        assertEquals(id, second.getUserManager().getSelf().getId());
        assertEquals(1, core().createCalls("t2-anonymous"));
    }

    @Test
    public void aDisabledAppGetsKind9AndNoAccountAndAsksNothingMoreInThisVersion()
    {
        core().disable("t2-disabled");
        GBrirotoPrivate briroto = create("t2-disabled", "disabled");
        Events events = start(briroto, 4);
        assertEquals(9, ((AccountError)events.find(1, 4).extra).getKind());
        assertFalse(briroto.hasUserAccount());
        assertFalse(events.has(1, 2 | 8));
        briroto.stop();

        // The config's kill switch holds for the app version: the next start creates nothing
        GBrirotoPrivate again = create("t2-disabled", "disabled");
        again.start();
        again.setActive(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, again.getServerPost().getAuthState());
        assertEquals(1, core().createCalls("t2-disabled"));
    }

    /**
     * An account/create that fails (HTTP 503) is sent again after 1 s, then 2.5 s (AccountManager's
     * BackoffJob multiplies the delay by 2.5); the delays run on the main looper's clock.
     */
    @Test
    public void aFailedAccountCreateIsRetriedWithGrowingDelays()
    {
        core().unavailable("t2-backoff", 2);
        GBrirotoPrivate briroto = create("t2-backoff", "backoff");
        Events events = new Events();
        briroto.addListener(events);
        briroto.start();
        briroto.setActive(true);
        GJobQueue queue = briroto.getJobQueue();

        for (long delay : new long[] { 1000, 2500 })
        {
            assertTrue(waitFor(() -> 1 == queue.getRetryQueueLength()));
            int calls = core().createCalls("t2-backoff");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay - 1));
            assertEquals(1, queue.getRetryQueueLength());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            // Sent again (a fast answer may already have queued the next retry)
            assertTrue(waitFor(() -> calls + 1 == core().createCalls("t2-backoff")));
        }
        assertTrue(waitFor(() -> events.has(1, 8)));
        assertEquals(3, core().createCalls("t2-backoff"));
        assertTrue(briroto.hasUserAccount());
    }

    @Test
    public void confirmAccountAnswersOnListener20()
    {
        GBriroto briroto = create("t2-confirm", "confirm");
        Events confirmed = new Events();
        briroto.confirmAccount("email", BrirotoFactory.createEmailAccountProfile("ann@example.com")).addListener(confirmed);
        assertTrue(waitFor(() -> confirmed.has(20, 1)));

        Events refused = new Events();
        GEventSink sink = briroto.confirmAccount("phone", BrirotoFactory.createPhoneAccountProfile(""));
        sink.addListener(refused);
        assertTrue(waitFor(() -> refused.has(20, 2)));
        assertEquals(2, ((AccountError)refused.find(20, 2).extra).getKind());
        // The type asked for must be the profile's
        assertNull(briroto.confirmAccount("phone", BrirotoFactory.createEmailAccountProfile("ann@example.com")));
    }

    @Test
    public void logoutWipesTheAccount()
    {
        GBrirotoPrivate briroto = create("t2-logout", "logout");
        start(briroto, 8);
        String id = briroto.getConfigPrivate().getCurrentAccount().getString("un");
        assertFalse(briroto.logout());
        briroto.stop();
        assertTrue(briroto.logout());
        assertFalse(briroto.hasUserAccount());

        GBrirotoPrivate next = create("t2-logout", "logout");
        start(next, 8);
        assertNotEquals(id, next.getConfigPrivate().getCurrentAccount().getString("un"));
        assertEquals(2, core().createCalls("t2-logout"));
    }

    /**
     * A new device logs in with a pairing profile: it gets a code (17/4) and asks account/create
     * with it, which answers "retry" until a logged-in device confirms the code (17/1); then it
     * gets that device's account. A "retry" is sent again at once: the looper's clock stands
     * still here.
     */
    @Test
    public void aPairedDeviceGetsTheAccountOfTheDeviceThatConfirmsItsCode()
    {
        // Both are made before either starts: a running SDK is what the factory hands out
        GBrirotoPrivate owner = create("t2-owner", "owner");
        GBrirotoPrivate device = create("t2-paired", "paired");
        start(owner, 8);
        String ownerId = owner.getConfigPrivate().getCurrentAccount().getString("un");

        assertTrue(device.login(BrirotoFactory.createPairingCodeProfile()));
        Events deviceEvents = new Events();
        device.addListener(deviceEvents);
        device.start();
        Events pairing = new Events();
        device.getPairingManager().addListener(pairing);
        device.setActive(true);
        assertTrue(waitFor(() -> pairing.has(17, 4)));
        String code = (String)pairing.find(17, 4).extra;
        assertTrue(waitFor(() -> core().createCalls("t2-paired") >= 2));
        assertFalse(device.hasUserAccount());

        Events confirm = new Events();
        owner.getPairingManager().addListener(confirm);
        assertTrue(owner.getPairingManager().confirmPairingCode("nosuchcode"));
        assertTrue(waitFor(() -> confirm.has(17, 2)));
        assertTrue(owner.getPairingManager().confirmPairingCode(code));
        assertTrue(waitFor(() -> confirm.has(17, 1)));

        assertTrue(waitFor(() -> deviceEvents.has(1, 8)));
        assertEquals(ownerId, device.getUserManager().getSelf().getId());
        assertEquals(ownerId, device.getConfigPrivate().getCurrentAccount().getString("un"));
    }

    /**
     * An account another app hands over is linked by account/create with its key id, data and
     * nonce, Base64 text whose '+', '/' and '=' reach the server as they were.
     */
    @Test
    public void anImportedAccountsDataAndNonceReachTheServerAsTheyWere()
    {
        GBrirotoPrivate briroto = create("t2-import", "import");
        String data = "u+9/Qm9iIHNoYXJlZA==";
        String nonce = "k3+/Xw1=";
        // As AccountManager builds it for an import; the server form-decodes the query
        StringBuilder url = new StringBuilder();
        assertTrue(new AccountCreateRequest(briroto, null, "Example Account Sharing", data, nonce).url(url));
        Map<String, String> query = new HashMap<>();
        for (String pair : url.substring(url.indexOf("?") + 1).split("&"))
        {
            int eq = pair.indexOf('=');
            query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        assertEquals("Example Account Sharing", query.get("key_id"));
        assertEquals(data, query.get("data"));
        assertEquals(nonce, query.get("secret"));
    }

    /**
     * A cancelled account create reports nothing, so the create started after it reports once.
     */
    @Test
    public void aCancelledCreateReportsNothing()
    {
        GBrirotoPrivate briroto = create("t2-cancel", "anonymous");
        start(briroto, 8);
        List<String> created = new ArrayList<>();
        AccountManager accounts = new AccountManager();
        accounts.start(briroto);
        accounts.setAccountListener(new GAccountListener()
        {
            public void accountCreated(String id, String password) { created.add(id); }
            public void retryAccountCreate(GPrimitive account) {}
            public void failedToCreate(boolean revoked, int revision, GServerError error) {}
            public void loggedIn(String id, long time) {}
            public void failedToLogin(int revision, GServerError error) {}
        });
        assertTrue(accounts.create("device-a"));
        accounts.cancel();
        assertTrue(accounts.create("device-b"));
        assertTrue(waitFor(() -> !created.isEmpty()));
        // Both creates run at once on the two workers; the first one's answer would come meanwhile
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> (1 < created.size()) || (System.currentTimeMillis() > end));
        assertEquals(1, created.size());
        accounts.stop();
    }

    private GBrirotoPrivate create(String apiKey, String name)
    {
        TestSupport.installApp();
        GBriroto briroto = BrirotoFactory.createBriroto(TestSupport.context(), apiKey, "1.0", name);
        _sdks.add(briroto);
        return (GBrirotoPrivate)briroto;
    }

    /**
     * Starts the SDK as an app does and waits for the listener-1 event code (8 logged in, 4
     * account creation failed).
     */
    private static Events start(GBriroto briroto, int code)
    {
        Events events = new Events();
        briroto.addListener(events);
        briroto.start();
        briroto.setActive(true);
        assertTrue("no 1/" + code + " in " + events, waitFor(() -> events.has(1, code)));
        return events;
    }

    private static CoreEndpoints core()
    {
        return TestSupport.server().area(CoreEndpoints.class);
    }

    private final List<GBriroto> _sdks = new ArrayList<>();
}
