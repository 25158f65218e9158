package com.briroto.android.lib;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBatteryManager;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.testing.TestSupport;
import com.briroto.android.testing.TestSupport.Events;
import com.briroto.stub.server.CoreState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static com.briroto.android.testing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The location engine: fixes from the platform's LocationManager are posted for a live ticket and
 * read back by a watching account; arrival at a ticket's destination; the battery.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest
{
    /**
     * Fine location is granted before each test starts the SDK.
     */
    @Before
    public void grantLocation()
    {
        shadowOf((Application)TestSupport.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * A failed assertion skips the test's own stop(); this stops the instance still registered so
     * the next test starts fresh.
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
     * Fixes reach the SDK while a ticket is live (location state 3), are uploaded, and the
     * ticket's track that a watching account reads holds them.
     */
    @Test
    public void fixesOfALiveTicketAreReadBackByAWatcher()
    {
        GBriroto ann = TestSupport.startSdk("l2-ann");
        GTicket ticket = send(ann, null);
        String code = ticket.getInvites().at(0).getCode();
        Events location = new Events();
        ann.getLocationManager().addListener(location);

        // The fixes must follow send(): only a live ticket makes the SDK take them.
        fix(51.5007, -0.1246);
        fix(51.5010, -0.1240);
        assertTrue(waitFor(() -> location.has(BrirotoEvents.LISTENER_LOCATION, 1)));
        assertEquals(3, ann.getLocationManager().getLocationState());
        // The server post sends them at its post rate
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        GServerPost post = ((GBrirotoPrivate)ann).getServerPost();
        assertTrue(waitFor(() -> !post.haveLocationsToPost() && !post.areLocationsPartiallyUploaded()));
        ann.stop();

        // Bob starts only after Ann stopped, so his track holds only what reached the server.
        GBriroto bob = TestSupport.startSdk("l2-bob");
        bob.decodeInvite(code, 0);
        assertTrue(waitFor(() -> null != bob.getUserManager().findTicketByInviteCode(code)));
        GTrack track = bob.getUserManager().findTicketByInviteCode(code).getTrack();
        assertEquals(2, track.length());
        // Index 1 is the second fix, so the order of the fixes is kept on the way to the server
        // and back.
        assertEquals(51.5010, track.getLocations().get(1).getLatitude(), 1e-6);
        bob.stop();
    }

    /**
     * The destination is watched with a platform proximity alert; when the platform reports the
     * region entered, the last fix must lie within the filter radius for an arrival, and
     * expire-on-arrival 2 then expires the ticket (1 leaves it live).
     */
    @Test
    public void enteringTheDestinationFiresArrivalAndExpiresTheTicket()
    {
        GBriroto ann = TestSupport.startSdk("l2-ann", sdk -> sdk.setExpireOnArrival(2));
        Events events = new Events();
        ann.addListener(events);
        GTicket ticket = send(ann, DESTINATION);
        // regionEntered() reads the region's hashCode, so it must exist before the alert is faked.
        assertTrue(waitFor(() -> null != ((GTicketPrivate)ticket).getXoaRegion()));

        // A late alert while the last fix is 5 km away is not an arrival
        fix(51.5450, -0.1246);
        regionEntered(ticket);
        assertFalse(events.has(BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_ARRIVED));

        // 0.0001 degrees from the destination, about 11 m, inside the filter radius.
        fix(51.5008, -0.1245);
        regionEntered(ticket);
        assertTrue(events.has(BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_ARRIVED));
        assertTrue(waitFor(() -> 64 == ticket.getState()));

        // Expire-on-arrival 1 reports the arrival and leaves the ticket live
        ann.getConfig().setExpireOnArrival(1);
        GTicket second = send(ann, DESTINATION);
        Events secondEvents = new Events();
        second.addListener(secondEvents);
        assertTrue(waitFor(() -> null != ((GTicketPrivate)second).getXoaRegion()));
        // No new fix is given: the last one, 11 m away, still counts for this ticket.
        regionEntered(second);
        assertTrue(secondEvents.has(BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_ARRIVED));
        assertTrue(second.isActive());

        // 0 watches no destination
        GTicket third = send(ann, DESTINATION);
        // The region must exist first, so that its removal below shows the setting change reached
        // a live ticket.
        assertTrue(waitFor(() -> null != ((GTicketPrivate)third).getXoaRegion()));
        // The expire-on-arrival setting is changed after the ticket is sent, and the watched
        // region is dropped at once.
        ann.getConfig().setExpireOnArrival(0);
        assertTrue(waitFor(() -> null == ((GTicketPrivate)third).getXoaRegion()));
        ann.stop();
    }

    /**
     * A low battery raises the battery event, lets the device sleep while sharing and holds the
     * fixes, in the foreground and the background; charging makes it fine again and they go.
     */
    @Test
    public void lowBatteryRaisesTheBatteryEventAndReleasesTheWakeLock()
    {
        GBriroto ann = TestSupport.startSdk("l2-ann");
        send(ann, null);
        GBatteryManager battery = ann.getBatteryManager();
        Events events = new Events();
        battery.addListener(events);
        // The wake lock is held while a ticket is shared and the battery is fine.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        battery(10, 0);
        assertTrue(events.has(BrirotoEvents.LISTENER_BATTERY, BrirotoEvents.BATTERY_STATE_CHANGED));
        assertFalse(battery.isBatteryOk());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The list is read once here; the later size checks rely on it showing new uploads.
        List<Map<String, Object>> uploaded = TestSupport.server().area(CoreState.class).find(ann.getUserManager().getSelf().getId()).locations;
        int before = uploaded.size();
        GServerPost post = ((GBrirotoPrivate)ann).getServerPost();
        // A fix taken while the battery is low; the two-minute idle would post it if posting were
        // allowed.
        fix(51.5007, -0.1246);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // Going to the background checks that the hold also applies there.
        ann.setActive(false);
        assertTrue(waitFor(() -> !post.areLocationsPartiallyUploaded()));
        // Nothing was added while the battery was low.
        assertEquals(before, uploaded.size());

        battery(10, BatteryManager.BATTERY_PLUGGED_AC);
        assertTrue(battery.isBatteryOk());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Exactly the one held fix goes once charging makes the battery fine.
        assertTrue(waitFor(() -> before + 1 == uploaded.size()));
        ann.stop();
    }

    /**
     * Wi-Fi: the connected network's name, and the monitor of that network (matched without the
     * platform's quotes) activated on connect and deactivated on disconnect.
     */
    @Test
    public void wifiConnectAndDisconnectReachTheNetworksMonitor()
    {
        // A separate account keeps the Wi-Fi monitors apart from the other tests.
        GBriroto ann = TestSupport.startSdk("l2-wifi");
        GWifiManager wifi = ((GBrirotoPrivate)ann).getWifiManager();
        StringBuilder calls = new StringBuilder();
        wifi.add(new WifiMonitor()
        {
            @Override
            public void activate(GBrirotoPrivate briroto)
            {
                calls.append("+");
            }

            @Override
            public void deactivate()
            {
                calls.append("-");
            }

            @Override
            public String getSSID()
            {
                return "Home";
            }
        });
        WifiInfo home = new WifiInfo.Builder().setSsid("Home".getBytes()).setBssid("00:11:22:33:44:55").build();
        WifiManager platform = (WifiManager)TestSupport.context().getSystemService(Context.WIFI_SERVICE);
        shadowOf(platform).setConnectionInfo(home);
        // The platform reports the name in quotes, while the monitor gives it bare.
        assertEquals("\"Home\"", wifi.getWifiProvider().getConnectionInfo().getSSID());

        wifi(NetworkInfo.State.CONNECTED, home);
        // Each connect deactivates the monitor and then activates it, giving "-+".
        assertEquals("-+", calls.toString());
        // A disconnect adds one "-".
        wifi(NetworkInfo.State.DISCONNECTED, null);
        assertEquals("-+-", calls.toString());
        // From API 28 the broadcast carries no Wi-Fi info: the connection is still heard
        wifi(NetworkInfo.State.CONNECTED, null);
        assertEquals("-+--+", calls.toString());
        ann.stop();
    }

    /**
     * Sends the platform's network-state broadcast and runs the main looper so the SDK's receiver
     * has handled it before the caller asserts.
     */
    private static void wifi(NetworkInfo.State state, WifiInfo info)
    {
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        NetworkInfo.DetailedState detailed = (NetworkInfo.State.CONNECTED == state) ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
        // info may be null, as it is on newer platforms.
        intent.putExtra(WifiManager.EXTRA_WIFI_INFO, info);
        TestSupport.context().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The battery state as the platform broadcasts it.
     */
    private static void battery(int level, int plugged)
    {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        // The scale of 100 makes level 10 read as 10%.
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        // Sticky, so a receiver registered later still reads the latest state.
        TestSupport.context().sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the platform does when the device enters a region watched with addProximityAlert:
     * it fires the alert's intent with KEY_PROXIMITY_ENTERING.
     */
    private static void regionEntered(GTicket ticket)
    {
        // This action must match the one the SDK gave the proximity alert for this region;
        // otherwise the broadcast reaches no receiver.
        Intent intent = new Intent("com.briroto.android.hal.proximity.REGION_" + ((GTicketPrivate)ticket).getXoaRegion().hashCode());
        intent.putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true);
        TestSupport.context().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final GPlace DESTINATION = BrirotoFactory.createPlace(51.5007, -0.1246, "Westminster");

    private static GTicket send(GBriroto briroto, GPlace destination)
    {
        GTicket ticket = BrirotoFactory.createTicket(3600000, null, destination);
        // One invite, so a code exists for a watcher to decode.
        ticket.addInvite(BrirotoFactory.createInvite(6, null, null));
        assertTrue(briroto.sendTicket(ticket));
        // The send counts as done at state 16 with the invite's code set.
        assertTrue(waitFor(() -> (16 == ticket.getState()) && (null != ticket.getInvites().at(0).getCode())));
        return ticket;
    }

    /**
     * A GPS fix as the platform reports it, each a second after the one before (the provider
     * drops a fix no newer than the last).
     */
    private static void fix(double latitude, double longitude)
    {
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        // _fixes only grows, so fix times keep rising across the tests of this class too; with
        // 1000 ms per step the third fix is stamped 3 s ahead.
        fix.setTime(System.currentTimeMillis() + 1000 * (++_fixes));
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager)TestSupport.context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Static on purpose: a fix no newer than the one before is dropped, even between tests.
     */
    private static int _fixes;
}
