/*
 * Follows user profiles, invites and tracking across SDK instances that share one stub server. In
 * most tests one account sets its profile or shares a ticket and stops, another account started in
 * the same test reads the result back, and a restart under the same account name checks what was
 * kept. The tracking test instead runs two SDKs at once, so a fix uploaded by the sharer reaches
 * the watcher by polling. fix and png build the platform inputs: a GPS fix one second newer than
 * the one before, and a small PNG the server serves as an avatar.
 */
package com.briroto.android.lib;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserManager;
import com.briroto.android.testing.TestSupport;
import com.briroto.android.testing.TestSupport.Events;
import com.briroto.stub.server.TicketEndpoints;
import com.briroto.stub.server.UserEndpoints;

import com.briroto.android.hal.BrirotoService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.imageio.ImageIO;

import static com.briroto.android.testing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsersTest
{
    @After
    public void stopTheSdkAFailureLeft()
    {
        // A failed assertion skips the test's own stop calls; the SDK the service still holds is
        // stopped so it does not run into the next test.
        if (null != BrirotoService._briroto)
        {
            BrirotoService._briroto.stop();
        }
    }

    /**
     * A link's initial nickname and avatar become my profile on the server; another user sees
     * them on refresh and loads the avatar over HTTPS into its image cache; both survive a restart.
     */
    @Test
    public void myProfileReachesOtherUsers() throws IOException
    {
        // The stub server stores the PNG bytes and returns the URL it serves them from.
        String avatarUrl = TestSupport.server().area(UserEndpoints.class).putImage(png());
        GBriroto ann = TestSupport.startSdk("ann");
        UserImpl annSelf = (UserImpl)ann.getUserManager().getSelf();
        Events annEvents = new Events();
        annSelf.addListener(annEvents);
        // The avatar URL is encoded because it is a query value inside another URL, and the '+' in
        // the nickname decodes to a space, giving "Ann Lee".
        ann.openUrl("https://briroto.com/?initial_nickname=Ann+Lee&initial_avatar="
                + URLEncoder.encode(avatarUrl, StandardCharsets.UTF_8.name()), 0, null);
        // The nickname is set locally at once; syncing it to the server comes later.
        assertEquals("Ann Lee", annSelf.getNickname());
        assertTrue(waitFor(() -> annSelf.isNicknameSynced() && annEvents.has(3, 0x10)));
        String annId = annSelf.getId();
        ann.stop();

        GBriroto bob = TestSupport.startSdk("bob");
        // A user object is returned at once and its nickname is filled in when the server answers,
        // hence the wait.
        GUser seen = bob.getUserManager().findOrCreateUserByUserId(annId);
        assertTrue(waitFor(() -> "Ann Lee".equals(seen.getNickname())));
        GImage avatar = seen.getAvatar();
        assertEquals(avatarUrl, avatar.getUrl());
        Events imageEvents = new Events();
        avatar.addListener(imageEvents);
        assertTrue(avatar.load());
        // load only starts the fetch; state 2 is reached once the image has arrived.
        assertTrue(waitFor(() -> 2 == avatar.getState()));
        assertNotNull(avatar.getDrawable());
        assertTrue(imageEvents.has(7, 1));
        // Loaded again from the cache, at once
        avatar.unload();
        // After unload the image comes from the cache, so it is already in state 2 without a wait.
        assertTrue(avatar.load());
        assertEquals(2, avatar.getState());

        // A user the server does not know is dropped again
        bob.getUserManager().findOrCreateUserByUserId("nobody");
        assertNotNull(bob.getUserManager().findUserByUserId("nobody"));
        // The placeholder user exists at first and is removed once the server does not know the
        // id.
        assertTrue(waitFor(() -> null == bob.getUserManager().findUserByUserId("nobody")));
        bob.stop();

        // Same account name as the first SDK, so its self user with profile and avatar is
        // restored.
        GBriroto again = TestSupport.startSdk("ann");
        GUser self = again.getUserManager().getSelf();
        assertEquals(annId, self.getId());
        assertEquals("Ann Lee", self.getNickname());
        assertEquals(avatarUrl, self.getAvatar().getUrl());
        again.stop();
    }

    /**
     * A user whose ticket invite I decoded is watched (tracked and let go) and is still there,
     * with the ticket, after a restart; the invite's snapshot loads into an image.
     */
    @Test
    public void aUserFromAnInviteIsWatchedAndKept()
    {
        GBriroto cat = TestSupport.startSdk("cat");
        String catId = cat.getUserManager().getSelf().getId();
        cat.stop();
        // The ticket is shared for cat's id through the stub server's endpoint, giving an invite
        // code for a one-hour ticket.
        String code = (String)TestSupport.server().area(TicketEndpoints.class)
                .shareTicket(catId, 3600000L, null, null).get("invite_code");

        GBriroto dan = TestSupport.startSdk("dan");
        GUserManager users = dan.getUserManager();
        dan.decodeInvite(code, 0);
        assertTrue(waitFor(() -> null != users.findUserByInviteCode(code)));
        GUser cat2 = users.findUserByInviteCode(code);
        assertEquals(catId, cat2.getId());
        // The decoded user becomes the second standalone user in the list.
        assertEquals(cat2, users.getStandaloneUsers().at(1));
        // Tracking is counted: each start returns the new count (1, then 2), each stop the
        // remaining count (1, then 0), and the self user is refused with -1.
        assertEquals(1, users.startTracking(cat2));
        assertEquals(2, users.startTracking(cat2));
        assertTrue(users.anyActiveTracked());
        assertEquals(1, users.stopTracking(cat2));
        assertEquals(0, users.stopTracking(cat2));
        assertFalse(users.getTracking().hasMoreElements());
        assertEquals(-1, users.startTracking(users.getSelf()));

        // The picture of the invite comes over HTTPS with my access token
        Primitive style = new Primitive(2);
        style.put("zoom", 12L);
        GImage snapshot = dan.createInviteSnapshot(code, style, null);
        Events snapshotEvents = new Events();
        snapshot.addListener(snapshotEvents);
        // The snapshot loads without a load call; state 2 means its image arrived.
        assertTrue(waitFor(() -> 2 == snapshot.getState()));
        assertNotNull(snapshot.getDrawable());
        assertTrue(snapshotEvents.has(7, 1));
        dan.stop();

        GBriroto again = TestSupport.startSdk("dan");
        GUser kept = again.getUserManager().findUserByInviteCode(code);
        assertNotNull(kept);
        assertEquals(catId, kept.getId());
        // After the restart the kept user still holds the ticket under the same invite code.
        assertEquals(code, kept.getTickets().at(0).getCode());
        again.stop();
    }

    /**
     * Watching: a user whose invite I decoded with the tracking flag (2) is polled on each post,
     * so a fix the sharer uploads after the decode reaches the ticket I hold, as a track change.
     * Both SDKs run at once (created before either starts).
     */
    @Test
    public void aTrackedUsersNewFixesReachTheWatcher()
    {
        shadowOf((Application)TestSupport.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestSupport.installApp();
        // Both SDKs are created directly, rather than through startSdk, so that both exist and run
        // side by side; the app is installed first.
        GBriroto eve = BrirotoFactory.createBriroto(TestSupport.context(), TestSupport.API_KEY, "1.0", "w-eve");
        GBriroto fay = BrirotoFactory.createBriroto(TestSupport.context(), TestSupport.API_KEY, "1.0", "w-fay");
        try
        {
            for (GBriroto sdk : new GBriroto[] { eve, fay })
            {
                Events events = new Events();
                sdk.addListener(events);
                sdk.start();
                sdk.setActive(true);
                // Each SDK is started and made active, and its event (1, 8) is awaited before the
                // next one starts.
                assertTrue(waitFor(() -> events.has(1, 8)));
            }
            GTicket ticket = BrirotoFactory.createTicket(3600000, null, null);
            ticket.addInvite(BrirotoFactory.createInvite(6, null, null));
            assertTrue(eve.sendTicket(ticket));
            assertTrue(waitFor(() -> (16 == ticket.getState()) && (null != ticket.getInvites().at(0).getCode())));
            String code = ticket.getInvites().at(0).getCode();
            // Decoded with flag 2, so Fay counts one tracker on the sharer; with flag 0, as in the
            // other tests, the user is only stored.
            fay.decodeInvite(code, 2);
            assertTrue(waitFor(() -> null != fay.getUserManager().findTicketByInviteCode(code)));
            GTicket seen = fay.getUserManager().findTicketByInviteCode(code);
            assertEquals(1, fay.getUserManager().getNumTrackers(seen.getUser()));
            // The track is empty at decode time, so the one location seen later must come from the
            // fix sent after it.
            assertEquals(0, seen.getTrack().length());
            Events changes = new Events();
            seen.addListener(changes);

            // Eve's post uploads the fix and Fay's posts poll, each at the post rate
            fix(51.5010, -0.1240);
            assertTrue(waitFor(() -> {
                // Each poll moves the looper 15 s forward, so both Eve's post and Fay's poll get
                // their turn until the location arrives.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
                return 1 == seen.getTrack().length();
            }));
            assertEquals(51.5010, seen.getTrack().getLocations().get(0).getLatitude(), 1e-6);
            assertTrue(changes.has(4, 0x80));
        }
        finally
        {
            // Stopped in finally even when an assertion fails, since the @After hook only stops
            // the single SDK the service holds.
            eve.stop();
            fay.stop();
        }
    }

    /**
     * A GPS fix as the platform reports it, each a second after the one before.
     */
    private static void fix(double latitude, double longitude)
    {
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        // The counter is static and only grows, so each fix is one second newer than the last,
        // even across tests in this class.
        fix.setTime(System.currentTimeMillis() + 1000 * (++_fixes));
        // Taken from the platform clock, which Robolectric controls.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager)TestSupport.context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int _fixes;

    private static byte[] png() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4×4 RGB image with no pixels set, written out as PNG bytes.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
