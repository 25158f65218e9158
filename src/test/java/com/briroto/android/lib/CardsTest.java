package com.briroto.android.lib;

import android.os.Looper;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardActivity;
import com.briroto.android.api.GCardEvent;
import com.briroto.android.api.GCardInvite;
import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GCardTicketBuilder;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.testing.TestSupport;
import com.briroto.stub.server.CardEndpoints;
import com.briroto.stub.server.TicketEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static com.briroto.android.testing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cards against the stub server: two accounts (SDKs) share a card, its tickets, requests and
 * activity; the server's pushes are handed to each SDK as its app would.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsTest
{
    /**
     * Only the SDK started last is held in _sdk; tests stop earlier ones themselves. The isStarted
     * check skips an SDK the test has already stopped.
     */
    @After
    public void stopSdk()
    {
        if ((null != _sdk) && _sdk.isStarted())
        {
            _sdk.stop();
        }
    }

    /**
     * One account creates a card and invites by a link; another joins with
     * the link's code; both then see the two members. The invite is withdrawn; the card
     * types are there, and loaded again when the server says so. A ticket shared at once,
     * while the new card's first calls are under way, reaches the server and stays live.
     */
    @Test
    public void aCardCreatedByOneAccountIsJoinedByAnotherWithItsInviteCode()
    {
        // The name picks the account: starting "c2-join-a" again later brings back the same
        // account and its stored card.
        GBriroto a = start("c2-join-a");
        GCard card = createCard(a, "Hikers");
        GTicket ticket = BrirotoFactory.createTicket(HOUR, "On the trail", null);
        GCardTicketBuilder builder = BrirotoFactory.createCardTicketBuilder(1);
        builder.setTicket(ticket);
        assertTrue(card.startSharing(builder.getCardTicket()));
        GServerPost post = ((GBrirotoPrivate)a).getServerPost();
        // This waits for the ticket to reach the state createCard also waits for, and for the post
        // queue to drain. The share was queued behind the new card's own calls, so checking
        // earlier could race them.
        assertTrue("shared", waitFor(() -> (16 == ticket.getState()) && !post.haveDataToPost() && !post.areEndpointsPartiallyInvoked()));
        // An end_time later than now means the server holds the ticket as not yet ended.
        assertTrue("live", (16 == ticket.getState()) && ((Long)TestSupport.server().area(TicketEndpoints.class)
                .ticket(ticket.getId()).get("end_time") > System.currentTimeMillis()));
        String id = card.getId();
        String code = sendLinkInvite(card);
        // Only one SDK runs at a time, so the first account stops before the second starts.
        a.stop();

        GBriroto b = start("c2-join-b");
        GCard joined = join(b, code);
        assertEquals(id, joined.getId());
        assertEquals("Hikers", joined.getName());
        assertEquals(2, joined.getMembers().length());
        assertEquals(b.getUserManager().getSelf().getId(), joined.getSelfMember().getUserId());
        b.stop();

        // Restarted, the first account learns of the joiner only when its stored card syncs, hence
        // the wait for two members.
        a = start("c2-join-a");
        GCard synced = find(a, id);
        assertTrue(waitFor(() -> 2 == synced.getMembers().length()));
        assertEquals(a.getUserManager().getSelf().getId(), synced.getSelfMember().getUserId());

        // The link invite is withdrawn
        assertEquals(1, synced.getInvites().length());
        // The only invite is the link invite sent above.
        assertTrue(synced.deleteCardInvite(synced.getInvites().at(0)));
        assertTrue("invite deleted", waitFor(() -> 0 == synced.getInvites().length()));

        // The card-type catalogue, loaded again on the server's n_refresh push
        assertEquals("Family", a.getCardManager().findCardTypeById(synced.getTypeId()).getName());
        TestSupport.Events events = new TestSupport.Events();
        // The listener goes on before the push so the reload's event cannot be missed.
        a.getCardManager().addListener(events);
        a.handleRemoteNotification("{\"type\":\"n_refresh\",\"flags\":\"card_types\"}");
        assertTrue("types loaded", waitFor(() -> events.has(21, 0x20)));
    }

    /**
     * A ticket shared with the card shows, with its ticket, to the other member; once
     * stopped it is gone from the card.
     */
    @Test
    public void aTicketSharedWithTheCardShowsToTheOtherMemberUntilStopped()
    {
        String id = cardOfTwo("c2-share-a", "c2-share-b");

        GBriroto a = start("c2-share-a");
        GCard card = find(a, id);
        GTicket ticket = BrirotoFactory.createTicket(HOUR, "Biking home", null);
        TestSupport.Events events = new TestSupport.Events();
        // The listener is added before startSharing so the posted event is not missed.
        ticket.addListener(events);
        GCardTicketBuilder builder = BrirotoFactory.createCardTicketBuilder(1);
        builder.setTicket(ticket);
        builder.setReference("ride-1");
        assertTrue(card.startSharing(builder.getCardTicket()));
        assertTrue("card ticket posted", waitFor(() -> events.has(4, 0x2000)));
        String aId = a.getUserManager().getSelf().getId();
        a.stop();

        GBriroto b = start("c2-share-b");
        GCard seen = find(b, id);
        GCardMember sharer = seen.findMemberByUserId(aId);
        assertTrue("ticket seen", waitFor(() -> (null != sharer.getTicket()) && (null != sharer.getTicket().getTicket())));
        assertEquals("Biking home", sharer.getTicket().getTicket().getMessage());
        assertEquals("ride-1", sharer.getTicket().getReference());

        // While the card is tracked, each post polls the ticket the member shares
        String code = sharer.getTicket().getInviteCode();
        // The last view is taken before tracking starts so the wait below needs a newer one.
        // lastView gives 0 for a code never opened, so any view counts.
        long viewed = lastView(ticket.getId(), code);
        b.getCardManager().startTracking(seen);
        // The tracker asks for a post within 5 s (the main looper's clock)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue("polled", waitFor(() -> lastView(ticket.getId(), code) > viewed));
        b.stop();

        a = start("c2-share-a");
        GCard again = find(a, id);
        // stopSharing is called only once the restarted SDK shows the self member's ticket again.
        assertTrue(waitFor(() -> null != again.getSelfMember().getTicket()));
        assertTrue(again.stopSharing());
        TicketEndpoints tickets = TestSupport.server().area(TicketEndpoints.class);
        // An end_time at or before now means the server has ended the ticket.
        assertTrue("stopped", waitFor(() -> (Long)tickets.ticket(ticket.getId()).get("end_time") <= System.currentTimeMillis()));
        a.stop();

        b = start("c2-share-b");
        GCard later = find(b, id);
        // This waits for both members, so a null ticket below means stopped, not a card still
        // loading.
        assertTrue(waitFor(() -> 2 == later.getMembers().length()));
        assertNull(later.findMemberByUserId(aId).getTicket());
    }

    /**
     * A member's request reaches the other member, who may answer it until declining
     * it; the decline is in the feed.
     */
    @Test
    public void aRequestReachesTheOtherMemberWhoDeclinesIt()
    {
        String id = cardOfTwo("c2-ask-a", "c2-ask-b");

        GBriroto a = start("c2-ask-a");
        GCard card = find(a, id);
        GCardTicketBuilder builder = BrirotoFactory.createCardTicketBuilder(2);
        builder.setTicket(BrirotoFactory.createTicket(HOUR / 2, "Where are you?", null));
        assertTrue(card.startRequesting(builder.getCardTicket()));
        // A non-zero created time is taken as the request having been posted.
        assertTrue("request posted", waitFor(() -> (null != card.getSelfMember().getRequest())
                && (0 != card.getSelfMember().getRequest().getCreatedTime())));
        String aId = a.getUserManager().getSelf().getId();
        a.stop();

        GBriroto b = start("c2-ask-b");
        GCard seen = find(b, id);
        GCardMember asker = seen.findMemberByUserId(aId);
        assertTrue("request seen", waitFor(() -> (null != asker.getRequest()) && (null != asker.getRequest().getTicket())));
        GCardTicket request = asker.getRequest();
        assertEquals("Where are you?", request.getTicket().getMessage());
        // The request can be answered before the decline and not after it, once the decline is
        // through.
        assertTrue(seen.shouldReply(request));
        assertTrue(seen.declineRequest(request));
        assertTrue("declined", waitFor(() -> !seen.shouldReply(request)));
        // This is read before stopping, to match the member id on the first account's decline
        // event.
        String bMemberId = seen.getSelfMember().getId();
        b.stop();

        a = start("c2-ask-a");
        GCard again = find(a, id);
        assertTrue(waitFor(() -> null != newest(again, "member_declined_request")));
        assertEquals(bMemberId, newest(again, "member_declined_request").getCardMemberId());
    }

    /**
     * A rename shows in the other member's feed, unread there; while the card is
     * tracked, what comes in is acknowledged.
     */
    @Test
    public void aRenameShowsInTheOtherMembersFeedUnreadUntilAcknowledged()
    {
        String id = cardOfTwo("c2-feed-a", "c2-feed-b");

        GBriroto a = start("c2-feed-a");
        GCard card = find(a, id);
        assertTrue(card.updateName("Summit"));
        assertTrue("renamed", waitFor(() -> null != newest(card, "card_modified")));
        a.stop();

        GBriroto b = start("c2-feed-b");
        GCard seen = find(b, id);
        // isSynced is awaited too, so the unread check sees the whole feed.
        assertTrue(waitFor(() -> seen.getActivity().isSynced() && (null != newest(seen, "card_modified"))));
        assertEquals("Summit", seen.getName());
        assertEquals("Summit", newest(seen, "card_modified").getData().getString("name"));
        // The second account has not tracked the card yet, so the rename is still unread there.
        assertFalse(seen.isAcknowledged());

        b.getCardManager().startTracking(seen);
        assertTrue(seen.updateName("Summit at dawn"));
        assertTrue("acknowledged", waitFor(seen::isAcknowledged));
    }

    /**
     * A member lets an invited account in and removes it again; that account,
     * learning late by push that it joined, is refused the card (invalid_access) and drops it.
     */
    @Test
    public void aRemovedMemberIsRefusedTheCardAndDropsIt()
    {
        // This run only makes the account and reads its user id, which the invite is addressed to.
        GBriroto c = start("c2-gone-c");
        String cId = c.getUserManager().getSelf().getId();
        c.stop();

        GBriroto a = start("c2-gone-a");
        GCard card = createCard(a, "Crew");
        GCardInvite invite = BrirotoFactory.createCardInvite(BrirotoFactory.createInvite(1, "Cy", cId));
        assertTrue(card.sendCardInvite(invite));
        // The invitee is set only once the server has answered the invite.
        assertTrue("invite sent", waitFor(() -> null != invite.getInvitee()));
        assertEquals(4, invite.getInvite().getState());
        int invites = card.getInvites().length();
        // Sending the same invite again returns false and adds no invite.
        assertFalse("not sent twice", card.sendCardInvite(invite));
        assertEquals(invites, card.getInvites().length());
        assertTrue(card.acceptCardRequest(invite));
        assertTrue("let in", waitFor(() -> null != card.findMemberByUserId(cId)));
        assertTrue(card.deleteMember(card.findMemberByUserId(cId)));
        assertTrue("removed", waitFor(() -> (1 == card.getMembers().length()) && (null == card.findMemberByUserId(cId))));
        a.stop();

        c = start("c2-gone-c");
        TestSupport.Events events = new TestSupport.Events();
        c.getCardManager().addListener(events);
        // The pushes queued while this account was stopped arrive now; one of them is its late
        // news of joining.
        deliverPushes(c);
        assertTrue("dropped", waitFor(() -> events.has(21, 0x4)));
        // The event's extra carries the dropped card.
        GCard dropped = (GCard)events.find(21, 0x4).extra;
        assertEquals(card.getId(), dropped.getId());
        assertEquals(1, dropped.getState());
        assertNull(c.getCardManager().findCardByCardId(card.getId()));
    }

    /**
     * When the server refuses the events since the last sync as too many, the whole card is
     * fetched again and the feed rebuilt from the recent events.
     */
    @Test
    public void tooManyEventsRefetchTheWholeCard()
    {
        String id = cardOfTwo("c2-many-a", "c2-many-b");

        GBriroto a = start("c2-many-a");
        GCard card = find(a, id);
        GCardActivity activity = card.getActivity();
        assertTrue(waitFor(activity::isSynced));
        // Read before the renames, so a refetch shows as a later modified time.
        long modified = card.getLastModifiedTime();
        for (int i = 0; i < 26; ++i)
        {
            card.updateName("Trip " + i);
        }
        assertTrue(waitFor(() -> 26 == count(card, "card_modified")));
        // The reference is kept to compare identity: a rebuilt feed holds new event objects with
        // the same ids.
        GCardEvent kept = activity.getMostRecentEvent();

        // The join's push: the events since the last sync are now too many
        deliverPushes(a);
        // A newer modified time and a different event object show the card was fetched again and
        // the feed rebuilt.
        assertTrue("refetched", waitFor(() -> (card.getLastModifiedTime() > modified) && (kept != activity.getMostRecentEvent())));
        assertEquals(kept.getId(), activity.getMostRecentEvent().getId());
        // All 26 renames survive the rebuild.
        assertEquals(26, count(card, "card_modified"));
    }

    // Helpers: one SDK runs at a time, as on two devices taking turns

    /**
     * The account's SDK, started with cards on, once its start-up calls (the card sync among
     * them) are through.
     */
    private GBriroto start(String name)
    {
        // Stored in _sdk so the @After method stops it if the test does not.
        _sdk = TestSupport.startSdk(name, g -> g.getConfig().setCardsEnabled(true));
        GServerPost post = ((GBrirotoPrivate)_sdk).getServerPost();
        // This waits for the start-up calls to drain so the first check does not race them.
        assertTrue("settled", waitFor(() -> !post.haveDataToPost() && !post.areEndpointsPartiallyInvoked()));
        return _sdk;
    }

    /**
     * The pushes the server sent to the account, handed to the SDK as its app does.
     */
    private static void deliverPushes(GBriroto briroto)
    {
        CardEndpoints server = TestSupport.server().area(CardEndpoints.class);
        for (String push : server.takePushes(briroto.getUserManager().getSelf().getId()))
        {
            briroto.handleRemoteNotification(push);
        }
    }

    /**
     * A new card made by the factory and created on the server through the manager.
     */
    private static GCard createCard(GBriroto briroto, String name)
    {
        GCard card = BrirotoFactory.createCard(name, null);
        briroto.getCardManager().addCard(card);
        // The self member's id comes from the server, so its presence shows the creation was
        // answered.
        assertTrue("card created", waitFor(() -> (16 == card.getState()) && (null != card.getSelfMember())
                && (null != card.getSelfMember().getId())));
        return card;
    }

    /**
     * The card's code that a link invite gives.
     */
    private static String sendLinkInvite(GCard card)
    {
        GCardInvite invite = BrirotoFactory.createCardInvite(BrirotoFactory.createInvite(6, null, null));
        assertTrue(card.sendCardInvite(invite));
        // The link invite carries no name or address; its code comes back from the server.
        assertTrue("invite sent", waitFor(() -> null != invite.getInvite().getCode()));
        return invite.getInvite().getCode();
    }

    /**
     * Joins the card of the code; returns the card once it holds its members.
     */
    private static GCard join(GBriroto briroto, String code)
    {
        TestSupport.Events events = new TestSupport.Events();
        briroto.decodeInvite(code, 0).addListener(events);
        assertTrue("joined", waitFor(() -> events.has(2, 1)));
        // This assumes the joining account holds no other card, since the first card is taken.
        GCard card = (GCard)briroto.getCardManager().getCards().at(0);
        assertTrue(waitFor(() -> (null != card.getSelfMember()) && (card.getMembers().length() > 1)));
        return card;
    }

    /**
     * The card of that id once the manager has synced it with the server.
     */
    private static GCard find(GBriroto briroto, String id)
    {
        // Right after start the card may be missing or lack its self member until the sync
        // answers.
        assertTrue("card synced", waitFor(() -> (null != briroto.getCardManager().findCardByCardId(id))
                && (null != briroto.getCardManager().findCardByCardId(id).getSelfMember())));
        return briroto.getCardManager().findCardByCardId(id);
    }

    /**
     * A card the first account made and the second joined by its link; returns its id.
     */
    private String cardOfTwo(String first, String second)
    {
        GBriroto a = start(first);
        GCard card = createCard(a, "Ours");
        String code = sendLinkInvite(card);
        a.stop();
        // start stores this SDK in _sdk, which is how the next line stops it.
        join(start(second), code);
        _sdk.stop();
        // The id is read from the first account's object after it was stopped.
        return card.getId();
    }

    /**
     * The card's newest event of that type in its feed, or null.
     */
    private static GCardEvent newest(GCard card, String type)
    {
        GArray<GCardEvent> events = card.getActivity().getEvents();
        GCardEvent found = null;
        for (int i = 0; i < events.length(); ++i)
        {
            GCardEvent event = events.at(i);
            // With >=, the later of two events with equal created times in the feed wins.
            if (type.equals(event.getType()) && ((null == found) || (event.getCreatedTime() >= found.getCreatedTime())))
            {
                found = event;
            }
        }
        return found;
    }

    /**
     * When the ticket's invite of that code was last opened by another account (the server's
     * record), 0 if never.
     */
    private static long lastView(String ticketId, String code)
    {
        Map<?, ?> invites = (Map<?, ?>)TestSupport.server().area(TicketEndpoints.class).ticket(ticketId).get("invites");
        for (Object invite : (List<?>)invites.get("list"))
        {
            if (code.equals(((Map<?, ?>)invite).get("id")))
            {
                return (Long)((Map<?, ?>)invite).get("last_view");
            }
        }
        // 0 when no invite on the ticket has that code.
        return 0;
    }

    /**
     * Counts only the events loaded into the card's feed.
     */
    private static int count(GCard card, String type)
    {
        GArray<GCardEvent> events = card.getActivity().getEvents();
        int count = 0;
        for (int i = 0; i < events.length(); ++i)
        {
            count += type.equals(events.at(i).getType()) ? 1 : 0;
        }
        return count;
    }

    /**
     * Milliseconds: 60 × 60 × 1000 = 3 600 000. HOUR / 2 is 30 minutes.
     */
    private static final int HOUR = 3600000;
    private GBriroto _sdk;
}
