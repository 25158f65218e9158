/*
 * Exercises the three kinds of local trigger, geo, time and ETA, through GTriggersManager. Each
 * test adds triggers and then makes happen what the platform would deliver: a proximity-alert
 * broadcast, looper time moved forward, or a GPS fix. It then checks which trigger the
 * TRIGGERS_TRIGGER_ACTIVATED event carries, whether a trigger's own ticket reached state 16, and
 * how many triggers remain. Fine location is granted before each test, and whatever SDK a failure
 * left running is stopped after it.
 */
package com.briroto.android.lib;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrigger;
import com.briroto.android.api.GTriggersManager;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.testing.TestSupport;
import com.briroto.android.testing.TestSupport.Events;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static com.briroto.android.testing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Geo, time and ETA triggers: they fire, send their ticket, and are kept across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggersTest
{
    @Before
    public void grantLocation()
    {
        // Geo and ETA triggers depend on location, so the permission is granted on the shadow
        // application before any SDK starts.
        shadowOf((Application)TestSupport.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopWhatAFailureLeftRunning()
    {
        if (null != BrirotoService._briroto)
        {
            BrirotoService._briroto.stop();
        }
    }

    /**
     * An auto-send geo trigger sends its ticket when its region is entered and goes; one without
     * auto-send only reports and stays armed.
     */
    @Test
    public void aGeoTriggerFiresOnEnteringAndSendsItsTicket()
    {
        GBriroto ann = TestSupport.startSdk("l2-geo");
        GTriggersManager triggers = ann.getTriggersManager();
        Events events = new Events();
        triggers.addListener(events);
        GTicket ticket = ticket("Almost home");
        // Both triggers watch the same place with the same values; only the first carries a ticket
        // and has auto-send on.
        GTrigger sending = BrirotoFactory.createGeoTrigger("home", true, ticket, HOME, 150, 1);
        GTrigger watching = BrirotoFactory.createGeoTrigger("watch", false, null, HOME, 150, 1);
        triggers.addLocalTrigger(sending);
        triggers.addLocalTrigger(watching);
        assertTrue(events.has(BrirotoEvents.LISTENER_TRIGGERS, BrirotoEvents.TRIGGERS_TRIGGER_ADDED));

        // The broadcast is built from this trigger's own region, so only this trigger should fire.
        regionEntered(sending);
        assertEquals(sending, events.find(BrirotoEvents.LISTENER_TRIGGERS, BrirotoEvents.TRIGGERS_TRIGGER_ACTIVATED).extra);
        // Sending is asynchronous; state 16 shows the trigger's ticket went out.
        assertTrue(waitFor(() -> 16 == ticket.getState()));
        regionEntered(watching);
        assertEquals(watching, events.find(BrirotoEvents.LISTENER_TRIGGERS, BrirotoEvents.TRIGGERS_TRIGGER_ACTIVATED).extra);
        // After both fired, only the watching trigger is left: the auto-send one was removed once
        // it had sent its ticket.
        assertEquals(1, triggers.getLocalTriggers().length());
        assertEquals("watch", triggers.getLocalTriggers().at(0).getName());
        ann.stop();
    }

    /**
     * A time trigger fires at its time, not before, and goes.
     */
    @Test
    public void aTimeTriggerFiresAtItsTime()
    {
        GBriroto ann = TestSupport.startSdk("l2-time");
        GTriggersManager triggers = ann.getTriggersManager();
        Events events = new Events();
        triggers.addListener(events);
        // Due 60000 ms after the SDK's current time.
        triggers.addLocalTrigger(BrirotoFactory.createChronoTrigger("later", false, null, ann.getTime() + 60000));

        // Worked times: 50 s on the looper clock is still short of the 60 s mark, so nothing
        // fires; another 15 s brings it to 65 s, past the mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertFalse(events.has(BrirotoEvents.LISTENER_TRIGGERS, BrirotoEvents.TRIGGERS_TRIGGER_ACTIVATED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(events.has(BrirotoEvents.LISTENER_TRIGGERS, BrirotoEvents.TRIGGERS_TRIGGER_ACTIVATED));
        assertEquals(0, triggers.getLocalTriggers().length());
        ann.stop();
    }

    /**
     * Triggers are saved and come back armed after a restart, with the ticket they send.
     */
    @Test
    public void triggersSurviveARestart()
    {
        GBriroto ann = TestSupport.startSdk("l2-restart");
        ann.getTriggersManager().addLocalTrigger(BrirotoFactory.createGeoTrigger("home", true, ticket("Back soon"), HOME, 150, 1));
        ann.getTriggersManager().addLocalTrigger(BrirotoFactory.createChronoTrigger("later", false, null, ann.getTime() + 60000));
        // Stopping saves the triggers; starting again under the same account name below loads them
        // back.
        ann.stop();

        GBriroto again = TestSupport.startSdk("l2-restart");
        GTriggersManager triggers = again.getTriggersManager();
        Events events = new Events();
        triggers.addListener(events);
        assertEquals(2, triggers.getLocalTriggers().length());
        // Triggers come back in the order they were added, so the geo trigger is first.
        GTrigger home = triggers.getLocalTriggers().at(0);
        assertEquals("home", home.getName());
        assertTrue(home.autoSend());
        GTicket restored = home.getTicket();
        assertEquals("Back soon", restored.getMessage());
        // The restored ticket keeps the invite type 6 it was created with.
        assertEquals(6, restored.getInvites().at(0).getType());

        regionEntered(home);
        // The restored geo trigger still answers the proximity broadcast for its region and sends
        // its restored ticket.
        assertTrue(waitFor(() -> 16 == restored.getState()));
        // 65 s more passes the chrono trigger's 60 s mark, so it fires too and no triggers are
        // left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertEquals(0, triggers.getLocalTriggers().length());
        again.stop();
    }

    /**
     * With ETA mode 2 a live ticket with a destination gets its ETA from the directions source
     * once a fix is known (TICKET_ETA_CHANGED); an ETA trigger on it fires when the ETA falls
     * to its threshold and sends its own ticket. Walking instead of driving (the travel mode
     * goes to the ticket and the next query) takes the ETA above it, which fires the other.
     */
    @Test
    public void anEtaTriggerFiresWhenTheEtaFallsToItsThreshold()
    {
        // The ETA mode is set through the start callback, before the ticket below is sent.
        GBriroto ann = TestSupport.startSdk("l2-eta", sdk -> sdk.setEtaMode(2));
        GTicket going = BrirotoFactory.createTicket(3600000, null, HOME);
        going.addInvite(BrirotoFactory.createInvite(6, null, null));
        Events goingEvents = new Events();
        going.addListener(goingEvents);
        assertTrue(ann.sendTicket(going));
        // The ticket must be live, and it has HOME as its destination, before ETA triggers can
        // follow it.
        assertTrue(waitFor(() -> 16 == going.getState()));

        GTriggersManager triggers = ann.getTriggersManager();
        Events events = new Events();
        triggers.addListener(events);
        GTicket near = ticket("Nearly there");
        // Both ETA triggers follow the live ticket with a threshold of 1800000 ms (30 minutes) and
        // differ only in the value that follows it: the near one fires as the ETA falls to the
        // threshold, the late one once it is above.
        GTrigger nearTrigger = BrirotoFactory.createEtaTrigger("near", true, near, 1800000, 1, going);
        triggers.addLocalTrigger(nearTrigger);
        GTrigger late = BrirotoFactory.createEtaTrigger("late", false, null, 1800000, 2, going);
        triggers.addLocalTrigger(late);

        // 5 km from home
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5450);
        fix.setLongitude(-0.1246);
        fix.setAccuracy(10);
        // Only one fix is sent in this test, so its time is simply now.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager)TestSupport.context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        // No ETA exists until a fix is known; the directions source answers after this fix.
        assertTrue(waitFor(() -> goingEvents.has(BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_ETA_CHANGED)));
        assertTrue(going.getEta() > 0);
        assertTrue(waitFor(() -> 16 == near.getState()));
        // The near trigger sent its ticket and was removed; one trigger remains.
        assertEquals(1, triggers.getLocalTriggers().length());
        assertEquals(nearTrigger, events.find(BrirotoEvents.LISTENER_TRIGGERS, BrirotoEvents.TRIGGERS_TRIGGER_ACTIVATED).extra);

        // The new travel mode is set on the live ticket, and the next query gives an ETA above
        // 1800000 ms, so the late trigger fires.
        ann.getDirectionsManager().setTravelMode(3);
        assertEquals(3, ((TravelMode)going.getTravelMode()).getType());
        assertTrue(waitFor(() -> late == events.find(BrirotoEvents.LISTENER_TRIGGERS, BrirotoEvents.TRIGGERS_TRIGGER_ACTIVATED).extra));
        assertTrue(going.getEta() > 1800000);
        // The count stays at one after the late trigger has fired.
        assertEquals(1, triggers.getLocalTriggers().length());
        ann.stop();
    }

    private static GTicket ticket(String message)
    {
        // A one-hour ticket with no destination and one type-6 invite; it is not sent here,
        // because the trigger that carries it sends it.
        GTicket ticket = BrirotoFactory.createTicket(3600000, message, null);
        ticket.addInvite(BrirotoFactory.createInvite(6, null, null));
        return ticket;
    }

    /**
     * What the platform does when the device enters a region watched with addProximityAlert.
     */
    private static void regionEntered(GTrigger trigger)
    {
        // The action must match the one the SDK registered for this region's alert, and that
        // action is built from the region's hashCode.
        Intent intent = new Intent("com.briroto.android.hal.proximity.REGION_" + ((RegionTrigger)trigger).getRegion().hashCode());
        intent.putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true);
        TestSupport.context().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Worked distance: the fix at latitude 51.5450 lies 0.0443 degrees north of here, about 4.9 km
     * at roughly 111 km per degree.
     */
    private static final GPlace HOME = BrirotoFactory.createPlace(51.5007, -0.1246, "Home");
}
