package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GImage;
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

import javax.imageio.ImageIO;

import static com.briroto.android.testing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UsersTest
{
    @After
    public void stopTheSdkAFailureLeft()
    {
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
        String avatarUrl = TestSupport.server().area(UserEndpoints.class).putImage(png());
        GBriroto ann = TestSupport.startSdk("ann");
        UserImpl annSelf = (UserImpl)ann.getUserManager().getSelf();
        Events annEvents = new Events();
        annSelf.addListener(annEvents);
        ann.openUrl("https://briroto.com/?initial_nickname=Ann+Lee&initial_avatar="
                + URLEncoder.encode(avatarUrl, StandardCharsets.UTF_8.name()), 0, null);
        assertEquals("Ann Lee", annSelf.getNickname());
        assertTrue(waitFor(() -> annSelf.isNicknameSynced() && annEvents.has(3, 0x10)));
        String annId = annSelf.getId();
        ann.stop();

        GBriroto bob = TestSupport.startSdk("bob");
        GUser seen = bob.getUserManager().findOrCreateUserByUserId(annId);
        assertTrue(waitFor(() -> "Ann Lee".equals(seen.getNickname())));
        GImage avatar = seen.getAvatar();
        assertEquals(avatarUrl, avatar.getUrl());
        Events imageEvents = new Events();
        avatar.addListener(imageEvents);
        assertTrue(avatar.load());
        assertTrue(waitFor(() -> 2 == avatar.getState()));
        assertNotNull(avatar.getDrawable());
        assertTrue(imageEvents.has(7, 1));
        // Loaded again from the cache, at once
        avatar.unload();
        assertTrue(avatar.load());
        assertEquals(2, avatar.getState());

        // A user the server does not know is dropped again
        bob.getUserManager().findOrCreateUserByUserId("nobody");
        assertNotNull(bob.getUserManager().findUserByUserId("nobody"));
        assertTrue(waitFor(() -> null == bob.getUserManager().findUserByUserId("nobody")));
        bob.stop();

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
        String code = (String)TestSupport.server().area(TicketEndpoints.class)
                .shareTicket(catId, 3600000L, null, null).get("invite_code");

        GBriroto dan = TestSupport.startSdk("dan");
        GUserManager users = dan.getUserManager();
        dan.decodeInvite(code, 0);
        assertTrue(waitFor(() -> null != users.findUserByInviteCode(code)));
        GUser cat2 = users.findUserByInviteCode(code);
        assertEquals(catId, cat2.getId());
        assertEquals(cat2, users.getStandaloneUsers().at(1));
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
        assertTrue(waitFor(() -> 2 == snapshot.getState()));
        assertNotNull(snapshot.getDrawable());
        assertTrue(snapshotEvents.has(7, 1));
        dan.stop();

        GBriroto again = TestSupport.startSdk("dan");
        GUser kept = again.getUserManager().findUserByInviteCode(code);
        assertNotNull(kept);
        assertEquals(catId, kept.getId());
        assertEquals(code, kept.getTickets().at(0).getCode());
        again.stop();
    }

    private static byte[] png() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
