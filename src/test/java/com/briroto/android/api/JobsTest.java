package com.briroto.android.api;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.briroto.android.hal.AndroidSideTest;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GServerPost;
import com.briroto.android.testing.TestSupport;
import com.briroto.android.testing.TestSupport.Events;
import com.briroto.android.toolbox.listener.CommonSource;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.stub.server.TicketEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static com.briroto.android.testing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The core SDK's jobs that no area test runs from BrirotoFactory.createBriroto: each as an app
 * does it, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest
{
    /**
     * One hour in milliseconds, used as the ticket and share duration.
     */
    private static final int HOUR = 3600000;

    @After
    public void stopWhatIsRunning()
    {
        // The service keeps the last SDK in a static field beyond the test, so it is stopped here
        // before the next test starts one.
        if (null != BrirotoService._briroto)
        {
            BrirotoService._briroto.stop();
        }
    }

    /**
     * Options hold only before start; setActive counts references (-1 while not started,
     * never below 0) and the SDK goes inactive 2 s after the last one; the first start is the
     * first launch; a stopped SDK does not start again.
     */
    @Test
    public void optionsHoldBeforeStartAndActiveReferencesAreCounted()
    {
        GBrirotoPrivate sdk = (GBrirotoPrivate)create("j-life");
        // setActive returns -1 before start.
        assertEquals(-1, sdk.setActive(true));
        // Set before start, so it holds; the change after start is ignored and the mode stays 2.
        sdk.setEtaMode(2);
        Events events = new Events();
        sdk.addListener(events);
        sdk.start();
        assertTrue(events.has(1, BrirotoEvents.PLATFORM_STARTED) && events.has(1, BrirotoEvents.PLATFORM_FIRST_LAUNCH));
        assertTrue(sdk.isFirstLaunch());
        sdk.setEtaMode(1);
        assertEquals(2, sdk.getEtaMode());

        // Each true adds a reference: 1, then 2.
        assertEquals(1, sdk.setActive(true));
        assertEquals(2, sdk.setActive(true));
        assertTrue(waitFor(() -> events.has(1, 8)));
        assertEquals(1, sdk.setActive(false));
        assertEquals(0, sdk.setActive(false));
        // A false with no references left stays at 0.
        assertEquals(0, sdk.setActive(false));
        // Still active right after the last release; it goes inactive only once 2 s pass on the
        // main looper.
        assertTrue(sdk.isActive());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(sdk.isActive());

        sdk.stop();
        assertTrue(events.has(1, BrirotoEvents.PLATFORM_STOPPED));
        // After stop, setActive is back to -1, and start() does nothing.
        assertEquals(-1, sdk.setActive(true));
        sdk.start();
        assertFalse(sdk.isStarted());
        // A fresh SDK with the same name is no longer on its first launch.
        assertFalse(create("j-life").isFirstLaunch());
    }

    /**
     * Location sharing turned off through the config (11/2) stops sharing: the next fix of
     * a live ticket is not posted and the sharing state turns off (65538/0x4000).
     */
    @Test
    public void turningLocationSharingOffStopsSharing()
    {
        // The permission is granted before start, so the SDK can share location at all.
        grantLocation();
        GBriroto sdk = start("j-config", null);
        send(sdk, null);
        assertTrue(sdk.isSharing());
        Events events = new Events();
        sdk.addListener(events);
        // The config listener is what hears CONFIG_LOCATION_SHARING_CHANGED.
        sdk.getConfig().addListener(events);

        sdk.getConfig().allowLocationSharing(false);
        assertTrue(events.has(BrirotoEvents.LISTENER_CONFIG, BrirotoEvents.CONFIG_LOCATION_SHARING_CHANGED));
        // Sharing only stops once the next fix comes in.
        fix(51.5450, -0.1246);
        assertTrue(events.has(65538, 0x4000));
        assertFalse(sdk.isSharing());
        // That fix is not queued for posting.
        assertFalse(((GBrirotoPrivate)sdk).getServerPost().haveLocationsToPost());
    }

    /**
     * A public invite added to a shared ticket is made for its group, which the SDK then watches;
     * one without a group is not made at all.
     */
    @Test
    public void aPublicInviteWatchesItsGroup()
    {
        // No group name, no invite.
        assertNull(BrirotoFactory.createPublicInvite(null));
        GBriroto sdk = start("j-public", null);
        // Set before the ticket is sent, so the invite's group is watched.
        sdk.getConfig().setAutoWatchPublicGroup(true);
        GTicket ticket = send(sdk, null);
        ticket.addInvite(BrirotoFactory.createPublicInvite("Hikers"));
        GGroupManager groups = sdk.getGroupManager();
        // The group appears asynchronously, hence the wait.
        assertTrue(waitFor(() -> 1 == groups.getGroups().length()));
        // The group made from "Hikers" is found as "#hikers".
        assertSame(groups.getGroups().at(0), groups.viewGroup("#hikers"));
        // Watching adds no second group.
        assertEquals(1, groups.getGroups().length());
    }

    /**
     * In ETA query mode 1 a live ticket's ETA is kept only while the app is active: going
     * to the background clears it, coming back fetches it again.
     */
    @Test
    public void etaQueryModeOneKeepsTheEtaOnlyWhileActive()
    {
        grantLocation();
        // ETA mode is set before start, as options only hold then.
        GBriroto sdk = start("j-eta", b -> b.setEtaMode(2));
        sdk.getDirectionsManager().setEtaQueryMode(1);
        // A destination and a fix are both needed before an ETA comes.
        GTicket ticket = send(sdk, BrirotoFactory.createPlace(51.5007, -0.1246, "Home"));
        fix(51.5450, -0.1246);
        assertTrue(waitFor(() -> ticket.getEta() > 0));

        sdk.setActive(false);
        // The 2 s idle lets the SDK go inactive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, ticket.getEta());
        sdk.setActive(true);
        assertTrue(waitFor(() -> ticket.getEta() > 0));
    }

    /**
     * With ETA tracking off (ETA mode 1, the default), ETA query mode 1 leaves a live
     * ticket without an ETA as the app goes to the background and comes back.
     */
    @Test
    public void etaQueryModeOneWithoutEtaTrackingLeavesTheTicketAlone()
    {
        GBriroto sdk = start("j-eta-off", null);
        sdk.getDirectionsManager().setEtaQueryMode(1);
        // No location permission and no fix here, so no ETA can come either way.
        GTicket ticket = send(sdk, BrirotoFactory.createPlace(51.5007, -0.1246, "Home"));

        sdk.setActive(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(sdk.isActive());
        sdk.setActive(true);
        assertTrue(sdk.isActive());
        assertEquals(0, ticket.getEta());
    }

    /**
     * The file log keeps what the SDK logs at or above its level, and hands it out; a level
     * outside 1-7 is ignored.
     */
    @Test
    public void theFileLogKeepsWhatIsLoggedAtItsLevel()
    {
        GBriroto sdk = start("j-log", null);
        try
        {
            // File level 3, debug level 7.
            sdk.overrideLoggingLevels(3, 7);
            // 0 is outside 1-7 and is ignored, so the file level stays 3.
            sdk.overrideFileLoggingLevel(0);
            assertEquals(3, sdk.getFileLoggingLevel());
            assertEquals(7, sdk.getDebugLoggingLevel());
            sdk.setActive(false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            String log = sdk.getLogFile();
            // The first line is kept at file level 3; the second is not.
            assertTrue(log.contains("[Briroto.setActive] active:false"));
            assertFalse(log.contains("Active references: 0"));
        }
        finally
        {
            // The levels hold for the process: leave them as the config has them
            sdk.overrideLoggingLevels(7, 7);
        }
    }

    /**
     * With SMS scraping on, a text in the inbox that carries an invite link is decoded as if
     * the app had opened it (65538/1), and the sharer's ticket is seen.
     */
    @Test
    public void anInviteInATextMessageIsDecoded()
    {
        GBriroto ann = start("j-sms-ann", null);
        String annId = ann.getUserManager().getSelf().getId();
        // Ann's account is made and stopped; the stub server then shares a ticket for her.
        ann.stop();
        Map<String, Object> shared = TestSupport.server().area(TicketEndpoints.class).shareTicket(annId, HOUR, null, null);
        String code = (String)shared.get("invite_code");

        // Granted before Bob starts, because the inbox is read during start.
        shadowOf((Application)TestSupport.context()).grantPermissions(Manifest.permission.READ_SMS);
        AndroidSideTest.Rows sms = Robolectric.setupContentProvider(AndroidSideTest.Rows.class, "sms");
        // An inbox text carrying Ann's invite URL.
        sms.add("inbox", "address", "+15550100", "date", System.currentTimeMillis(), "body", "Where I am: " + shared.get("invite_url"));
        Events events = new Events();
        GBriroto bob = start("j-sms-bob", b ->
        {
            // Set before start, as options only hold then.
            b.enableSmsScraping(true);
            b.addListener(events);
        });
        // Raised during start, with no idle needed.
        assertTrue(events.has(65538, 1));
        // The ticket is only known after the server answers, hence the wait.
        assertTrue(waitFor(() -> null != bob.getUserManager().findTicketByInviteCode(code)));
        assertEquals(annId, bob.getUserManager().findTicketByInviteCode(code).getUser().getId());
    }

    /**
     * A phone with its SIM ready can send SMS (1); in airplane mode it cannot (3).
     */
    @Test
    public void smsCanBeSentOutsideAirplaneMode()
    {
        GBriroto sdk = create("j-sms");
        // A GSM phone with its SIM ready.
        TelephonyManager phone = (TelephonyManager)TestSupport.context().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        assertEquals(1, sdk.canDeviceSendSms());
        // Airplane mode alone turns the answer from 1 to 3.
        Settings.System.putInt(TestSupport.context().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        assertEquals(3, sdk.canDeviceSendSms());
        // Puts airplane mode back off.
        Settings.System.putInt(TestSupport.context().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
    }

    /**
     * An app's event source on the SDK's handler: an event raised off the main
     * thread arrives later on it; a listener removed while an event is spread still gets that
     * one, and no later one; one removed and added again while an event is spread stays.
     */
    @Test
    public void anEventSourceOnTheSdksHandlerDeliversOnTheMainThread() throws InterruptedException
    {
        GBriroto sdk = create("j-source");
        CommonSource source = new CommonSource("app", sdk.getHandler());
        List<String> heard = new ArrayList<>();
        GListener late = (s, listener, events, a, b) -> heard.add("late " + events);
        GListener first = (s, listener, events, a, b) ->
        {
            heard.add("first " + events + " " + sdk.getHandler().isMainThread());
            // Removes late while event 1 is being spread; late still gets event 1 but not event 2.
            source.removeListener(late);
        };
        source.addListener(first);
        source.addListener(late);
        // Adding a listener that is already there returns false and does nothing.
        assertFalse(source.addListener(first));

        // Raised off the main thread, so it is only posted; nothing is heard until the main looper
        // runs.
        Thread worker = new Thread(() -> source.eventsOccurredCommon(source, 1, 1, null, null));
        worker.start();
        worker.join();
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Raised on the main thread, it is delivered at once, with no idle.
        source.eventsOccurredCommon(source, 1, 2, null, null);
        assertEquals("[first 1 true, late 1, first 2 true]", heard.toString());

        GListener kept = (s, listener, events, a, b) -> heard.add("kept " + events);
        source.addListener(kept);
        // Removes kept and adds it back while each event is spread; kept still hears events 3 and
        // 4.
        source.addListener((s, listener, events, a, b) ->
        {
            source.removeListener(kept);
            source.addListener(kept);
        });
        source.eventsOccurredCommon(source, 1, 3, null, null);
        source.eventsOccurredCommon(source, 1, 4, null, null);
        // The anonymous listener adds nothing to heard.
        assertEquals("[first 1 true, late 1, first 2 true, first 3 true, kept 3, first 4 true, kept 4]", heard.toString());
    }

    /**
     * Fixes wait for the post rate; when the device gets its network back, the
     * SDK's service side posts them at once.
     */
    @Test
    public void reconnectingPostsTheFixesThatWait()
    {
        grantLocation();
        GBriroto sdk = start("j-network", null);
        send(sdk, null);
        // The fix waits in the queue for the post rate.
        fix(51.5007, -0.1246);
        GServerPost post = ((GBrirotoPrivate)sdk).getServerPost();
        assertTrue(post.haveLocationsToPost());

        // Losing the network keeps the queued fix.
        network(NetworkInfo.State.DISCONNECTED);
        assertTrue(post.haveLocationsToPost());
        network(NetworkInfo.State.CONNECTED);
        // Both the queue and any part-done upload must be empty.
        assertTrue(waitFor(() -> !post.haveLocationsToPost() && !post.areLocationsPartiallyUploaded()));
    }

    private static GBriroto create(String name)
    {
        // The app must be installed before an SDK is created.
        TestSupport.installApp();
        return BrirotoFactory.createBriroto(TestSupport.context(), TestSupport.API_KEY, "1.0", name);
    }

    /**
     * Started and logged in, once its start-up calls are through.
     */
    private static GBriroto start(String name, Consumer<GBriroto> beforeStart)
    {
        GBriroto sdk = TestSupport.startSdk(name, beforeStart);
        GServerPost post = ((GBrirotoPrivate)sdk).getServerPost();
        // Waits out the start-up posts, so later checks of the queue see only the test's own data.
        assertTrue(waitFor(() -> !post.haveDataToPost() && !post.areEndpointsPartiallyInvoked()));
        return sdk;
    }

    private static GTicket send(GBriroto sdk, GPlace destination)
    {
        GTicket ticket = BrirotoFactory.createTicket(HOUR, null, destination);
        ticket.addInvite(BrirotoFactory.createInvite(6, null, null));
        assertTrue(sdk.sendTicket(ticket));
        // Returns only once the server has answered: the ticket's state is 16 and its invite has a
        // code.
        assertTrue(waitFor(() -> (16 == ticket.getState()) && (null != ticket.getInvites().at(0).getCode())));
        return ticket;
    }

    private static void grantLocation()
    {
        shadowOf((Application)TestSupport.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * A GPS fix as the platform reports it.
     */
    private static void fix(double latitude, double longitude)
    {
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Accuracy, time and elapsed realtime together make the fix complete in the sense of
        // Android's Location.
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager)TestSupport.context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Delivers the fix to listeners on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The Wi-Fi network's state as the platform reports it.
     */
    private static void network(NetworkInfo.State state)
    {
        NetworkInfo.DetailedState detailed = (NetworkInfo.State.CONNECTED == state) ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        ConnectivityManager manager = (ConnectivityManager)TestSupport.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
        // Changing the active network sends nothing by itself; the broadcast is what the SDK
        // hears.
        TestSupport.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
