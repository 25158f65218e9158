/*
 * Robolectric tests for groups, favorites and linked accounts, run against the stub server. Each
 * test starts SDK instances by user name with startSdk. It drives the server's group area through
 * groups() to create and join groups or set favorites, then raises or waits for numbered events
 * through the Events recorder. Several tests stop an instance and start another under the same
 * name, to see what was stored and what the next sync brings. Where a test must know that no
 * server work is left, it polls GServerPost until there is nothing to post and no endpoint is
 * partially invoked.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroupManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.testing.TestSupport.Events;
import com.briroto.stub.server.GroupEndpoints;
import com.briroto.stub.server.Json;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

import static com.briroto.android.testing.TestSupport.API_KEY;
import static com.briroto.android.testing.TestSupport.context;
import static com.briroto.android.testing.TestSupport.installApp;
import static com.briroto.android.testing.TestSupport.server;
import static com.briroto.android.testing.TestSupport.startSdk;
import static com.briroto.android.testing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Groups (synced, invited, public), favorites and linked accounts against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest
{
    @Test
    public void aGroupJoinedOnTheServerAppearsAfterAGroupsSync()
    {
        // The moderator is started only to get a user id that owns the new group on the server,
        // and it is stopped before any member runs.
        GBriroto moderator = startSdk("moderator");
        Map<String, Object> group = groups().createGroup(selfId(moderator));
        moderator.stop();

        // The lambda turns on private groups as the instance starts; without them the group sync
        // these waits depend on would not be the same.
        GBriroto first = startSdk("member", b -> b.enablePrivateGroups(true));
        Events events = new Events();
        first.getGroupManager().addListener(events);
        // Waiting for event 9/32 first means the empty-list check below reads the state after the
        // first sync, not a list that simply has not loaded yet.
        assertTrue(waitFor(() -> events.has(9, 32)));
        assertEquals(0, first.getGroupManager().getGroups().length());
        // The join is made only on the server, after this instance synced, so it sees nothing
        // until the next start.
        assertTrue(groups().join(selfId(first), (String)group.get("code")));
        first.stop();

        // The next start syncs again
        GBriroto second = startSdk("member", b -> b.enablePrivateGroups(true));
        GGroupManager manager = second.getGroupManager();
        assertTrue(waitFor(() -> 1 == manager.getGroups().length()));
        GroupImpl joined = (GroupImpl)manager.getGroups().at(0);
        assertEquals(group.get("id"), joined.getId());
        // A group reached by sync has state 2; the pending invitation in another test has 3.
        assertEquals(2, joined.getState());
        second.stop();

        // Stored, and not added twice by the next sync
        GBriroto third = startSdk("member", b -> b.enablePrivateGroups(true));
        // Read right after start, before any sync can answer, so this one group comes from
        // storage. The repeat check after the server goes idle shows the sync did not add it a
        // second time.
        assertEquals(1, third.getGroupManager().getGroups().length());
        GServerPost post = ((GBrirotoPrivate)third).getServerPost();
        // Nothing left to post and no endpoint half invoked is how these tests tell that the sync
        // round has finished.
        assertTrue(waitFor(() -> !post.haveDataToPost() && !post.areEndpointsPartiallyInvoked()));
        assertEquals(1, third.getGroupManager().getGroups().length());
        third.stop();
    }

    @Test
    public void aSyncOfTwoGroupsEndsOnceAfterBothAreAdded()
    {
        GBriroto moderator = startSdk("moderator");
        Map<String, Object> hikers = groups().createGroup(selfId(moderator));
        Map<String, Object> climbers = groups().createGroup(selfId(moderator));
        moderator.stop();
        GBriroto member = startSdk("two groups");
        assertTrue(groups().join(selfId(member), (String)hikers.get("code")));
        assertTrue(groups().join(selfId(member), (String)climbers.get("code")));
        member.stop();

        // The instance is created by hand so that the listener is attached after start but before
        // setActive, and no group event from then on is missed.
        installApp();
        GBriroto synced = BrirotoFactory.createBriroto(context(), API_KEY, "1.0", "two groups");
        synced.enablePrivateGroups(true);
        synced.start();
        Events events = new Events();
        synced.getGroupManager().addListener(events);
        synced.setActive(true);
        assertTrue(waitFor(() -> events.has(9, 32)));
        GServerPost post = ((GBrirotoPrivate)synced).getServerPost();
        assertTrue(waitFor(() -> !post.haveDataToPost() && !post.areEndpointsPartiallyInvoked()));
        // The exact string pins the count and order: two 9/0x4 events, one per group, and then a
        // single 9/0x20, the same code as 9/32 waited on above (0x20 = 32).
        assertEquals("[9/0x4, 9/0x4, 9/0x20]", events.toString());
        synced.stop();
    }

    @Test
    public void aGroupInviteCodeGivesAPendingGroup()
    {
        GBriroto moderator = startSdk("moderator");
        String moderatorId = selfId(moderator);
        Map<String, Object> group = groups().createGroup(moderatorId);
        moderator.stop();

        GBriroto member = startSdk("member");
        String memberId = selfId(member);
        Events events = new Events();
        member.getGroupManager().addListener(events);
        member.decodeInvite((String)group.get("code"), 0);
        assertTrue(waitFor(() -> events.has(9, 2)));
        // The invite gives a pending group carrying the server's id, code and moderator as first
        // member, while the joined list stays empty.
        GroupImpl pending = (GroupImpl)member.getGroupManager().getPendingGroups().at(0);
        assertEquals(group.get("id"), pending.getId());
        assertEquals(group.get("code"), pending.getCode());
        assertEquals(3, pending.getState());
        assertEquals(moderatorId, pending.getMembers().at(0).getUserId());
        assertEquals(0, member.getGroupManager().getGroups().length());
        member.stop();

        // Once joined, the group synced takes the invitation's place
        assertTrue(groups().join(memberId, (String)group.get("code")));
        // (started by hand: the stored invitation is there at start, before the sync can answer)
        installApp();
        GBriroto joined = BrirotoFactory.createBriroto(context(), API_KEY, "1.0", "member");
        joined.enablePrivateGroups(true);
        joined.start();
        GGroupManager manager = joined.getGroupManager();
        // Checked before setActive, so the pending invitation is the stored one read at start.
        assertEquals(1, manager.getPendingGroups().length());
        joined.setActive(true);
        assertTrue(waitFor(() -> 1 == manager.getGroups().length()));
        // After the sync the same group moves from the pending list to the group list.
        assertEquals(0, manager.getPendingGroups().length());
        joined.stop();
    }

    @Test
    public void publicGroupsFromOpenUrlAreViewedOrOfferedToJoin()
    {
        GBriroto briroto = startSdk("public");
        Events events = new Events();
        briroto.addListener(events);
        // One recorder listens to both the SDK and the group manager, so find can look up events
        // from either.
        briroto.getGroupManager().addListener(events);

        // Without the confirm flag the group is viewed at once
        assertTrue(briroto.openUrl("https://briroto.com/#hikers", 0, null));
        // This is read with no wait, so the test expects the view event to be raised before
        // openUrl returns.
        GArray<?> viewed = (GArray<?>)events.find(65538, 8).extra;
        assertEquals(1, viewed.length());
        GroupImpl group = (GroupImpl)viewed.at(0);
        assertTrue(group.isPublic() && group.isWatched());
        // The viewed group is the same object the group manager lists first.
        assertEquals(group, briroto.getGroupManager().getGroups().at(0));

        // With it the app is asked to join
        assertTrue(briroto.openUrl("https://briroto.com/#climbers", 1, null));
        assertTrue(waitFor(() -> events.has(9, 1)));
        assertEquals("#climbers", ((PublicGroupJoin)events.find(9, 1).extra).getGroupId());
        // With confirm flag 1 the app is only asked to join, so the group count stays at one.
        assertEquals(1, briroto.getGroupManager().getGroups().length());
        briroto.stop();
    }

    @Test
    public void storedGroupsComeBackUntilLogout()
    {
        GBriroto first = startSdk("stored");
        // Opening the public group link is what puts a group in storage for the next start.
        first.openUrl("https://briroto.com/#hikers", 0, null);
        first.stop();

        GBriroto second = startSdk("stored");
        assertEquals(1, second.getGroupManager().getGroups().length());
        second.stop();

        // Logout is called on a new, unstarted instance with the same name, and the next start
        // then finds no groups.
        assertTrue(BrirotoFactory.createBriroto(context(), API_KEY, "1.0", "stored").logout());
        GBriroto third = startSdk("stored");
        assertEquals(0, third.getGroupManager().getGroups().length());
        third.stop();
    }

    @Test
    public void aFavoritesVersionChangeFetchesTheNewListAndTheSameVersionNothing()
    {
        GBriroto briroto = startSdk("favorites");
        // The server returns a version string for the new list, and the n_sync notification
        // carries that version.
        String version = groups().setFavorites(selfId(briroto), Collections.singletonList(Json.obj(
            "message", "On my way home", "duration", 3600000L,
            "destination", Json.obj("name", "Home", "lat", 51.5, "lng", -0.12),
            "invites", Json.arr(Json.obj("type", "sms", "name", "Ann", "address", "+15550100")))));
        Events events = new Events();
        briroto.addListener(events);
        briroto.handleRemoteNotification("{\"type\":\"n_sync\",\"favorites\":\"" + version + "\"}");
        assertTrue(waitFor(() -> events.has(18, 1)));
        GArray<GTicket> favorites = briroto.getFavoritesManager().getFavorites();
        assertEquals(1, favorites.length());
        GTicket favorite = favorites.at(0);
        assertEquals("On my way home", favorite.getMessage());
        assertEquals("Home", favorite.getDestination().getName());
        assertEquals("+15550100", favorite.getInvites().at(0).getAddress());

        // A fresh recorder sees only events from here on, so a second 18/1 can be told apart from
        // the first.
        Events later = new Events();
        briroto.addListener(later);
        briroto.handleRemoteNotification("{\"type\":\"n_sync\",\"favorites\":\"" + version + "\"}");
        GServerPost post = ((GBrirotoPrivate)briroto).getServerPost();
        assertTrue(waitFor(() -> !post.haveDataToPost() && !post.areEndpointsPartiallyInvoked()));
        // Waiting for the server to go idle first makes this a real check that the same version
        // fetched nothing.
        assertFalse(later.has(18, 1));

        // A newer version read with the user's profile (users/self?fields=versions)
        groups().setFavorites(selfId(briroto), Collections.singletonList(Json.obj("message", "At the gym", "duration", 1800000L)));
        // No version is sent here: the refresh reads the user's profile, and that profile carries
        // the newer favorites version.
        briroto.handleRemoteNotification("{\"type\":\"n_refresh\",\"flags\":\"user\"}");
        assertTrue(waitFor(() -> later.has(18, 1)));
        assertEquals("At the gym", briroto.getFavoritesManager().getFavorites().at(0).getMessage());
        briroto.stop();

        // Kept for the next run
        GBriroto next = startSdk("favorites");
        // The next run reads the newer list from storage.
        assertEquals("At the gym", next.getFavoritesManager().getFavorites().at(0).getMessage());
        next.stop();
    }

    @Test
    public void aLinkedAccountRefreshSucceedsForTheLinkedTypeAndReportsNotLinkedForAnother()
    {
        GBriroto briroto = startSdk("linked", b -> b.login(BrirotoFactory.createFacebookAccountProfile("fb-token")));
        Events events = new Events();
        briroto.addListener(events);
        // The manager starts with the type the account was created with, and refreshes it
        briroto.getLinkedAccountsManager();
        assertTrue(waitFor(() -> events.has(13, 0x10)));
        // The linked type refreshes to state 2.
        assertEquals(2, briroto.getLinkedAccountsManager().getAccount("facebook").getState());

        GBrirotoPrivate sdk = (GBrirotoPrivate)briroto;
        LinkedAccountImpl twitter = new LinkedAccountImpl("twitter");
        // A refresh is posted straight to the server queue for a type the account was not created
        // with, on an account object the manager does not hold.
        sdk.getServerPost().invokeEndpoint(new LinkedAccountRefreshRequest(sdk, twitter, null), true);
        assertTrue(waitFor(() -> events.has(13, 0x20)));
        assertEquals(5, twitter.getState());
        // That refresh ends in state 5 with an AccountError of kind 7.
        assertEquals(7, ((AccountError)twitter.getError()).getKind());
        briroto.stop();
    }

    private static GroupEndpoints groups()
    {
        // Gives the group part of the stub server, used to create and join groups and to set
        // favorites outside the SDK.
        return server().area(GroupEndpoints.class);
    }

    private static String selfId(GBriroto briroto)
    {
        return briroto.getUserManager().getSelf().getId();
    }
}
