/*
 * Robolectric tests that run the SDK's Android layer against shadowed platform services. They
 * cover manifest verification, account sharing between apps over broadcasts with RSA-encrypted
 * payloads, the ticket notifications and the service, image loading, and the readers of contacts,
 * calendar, SMS and call log. Those readers get their data from the in-memory Rows content
 * provider at the end of the file. Tests put the SDKs they start in _started and any service they
 * build in _service, so that tearDown can stop them. The sharing tests replace CryptoHelper's
 * static m_rsa field, which tearDown sets back to null.
 */
package com.briroto.android.hal;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.utils.Rsa;
import com.briroto.android.lib.CalendarEvent;
import com.briroto.android.lib.ContactEmail;
import com.briroto.android.lib.ContactPhone;
import com.briroto.android.lib.ContactPostal;
import com.briroto.android.lib.GAccountImportListener;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GCalendarEvent;
import com.briroto.android.lib.GContact;
import com.briroto.android.lib.GPerson;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.PersonLocal;
import com.briroto.android.lib.json.JsonSerializer;
import com.briroto.android.testing.TestSupport;
import com.briroto.android.ui.GDrawableExt;
import com.briroto.android.ui.GLYImageView;
import com.briroto.stub.server.TicketEndpoints;
import com.briroto.stub.server.UserEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Android side run as a host app runs it: the manifest checks, account sharing between apps,
 * and the readers of the device's contacts, calendar, SMS and call log, with what the tests put
 * into those providers.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidSideTest
{
    /**
     * Stops each SDK listed in _started and destroys the service controller if a test built one.
     * It then clears the static RSA field, because a static value set by one sharing test would
     * otherwise stay in place for later tests in the same JVM.
     */
    @After
    public void tearDown() throws Exception
    {
        for (GBriroto briroto : _started)
        {
            briroto.stop();
        }
        if (null != _service)
        {
            _service.destroy();
        }
        setSharingRsa(null);
    }

    /**
     * The SDK is only created, never started, so it is not put in _started. Each step removes one
     * more manifest entry from the shadow package manager and checks that the BrirotoException
     * message names it.
     */
    @Test
    public void manifestChecksNameWhatIsMissing()
    {
        TestSupport.installApp();
        Context context = TestSupport.context();
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        // verify reads the manifest entries through the package manager, so editing the shadow
        // package manager below changes what it finds.
        GBriroto briroto = BrirotoFactory.createBriroto(context, TestSupport.API_KEY, "1.0", "h2-manifest");

        // The account-sharing receiver is required only while sharing is on.
        packages.removeReceiver(new ComponentName(context, AuthReceiver.class));
        // Sharing is still off at this point, so verify passes even though the receiver was
        // removed.
        briroto.verify();
        briroto.enableAccountSharing(true);
        assertMissing(briroto::verify, "receiver: " + AuthReceiver.class.getName());

        // getInternalMutablePackageInfo returns the PackageInfo that the shadow package manager
        // keeps. Assigning a new requestedPermissions array to it is what a later verify sees.
        PackageInfo info = packages.getInternalMutablePackageInfo(context.getPackageName());
        List<String> permissions = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        permissions.remove(android.Manifest.permission.INTERNET);
        info.requestedPermissions = permissions.toArray(new String[0]);
        // The receiver is still missing here, and assertMissing only checks that the message
        // contains the text. So this step needs the permission to be named in the message,
        // whatever else the message also names.
        assertMissing(briroto::verify, "permission: " + android.Manifest.permission.INTERNET);

        // Without its service the SDK does not start.
        packages.removeService(new ComponentName(context, BrirotoService.class));
        // start throws while the service is missing, and the SDK is left unstarted.
        assertMissing(briroto::start, "service: " + BrirotoService.class.getName());
        assertFalse(briroto.isStarted());
    }

    /**
     * A second app asks for the account with its own AuthAccountProvider. The test decrypts what
     * arrives with the keystore's private key and checks both the outer answer and the nested
     * request.
     */
    @Test
    public void anotherAppGetsTheSharedAccount() throws Exception
    {
        // The returned store holds the private key that matches the certificate now set in
        // CryptoHelper, and decrypt uses it below.
        KeyStore store = useStubCertificateForSharing();
        GBrirotoPrivate sharer = startSharingSdk("h2-sharer");
        // The other app is registered with OTHER_SIGNATURE, so its signature hash can be compared
        // with the one in the answer.
        installApp(OTHER_APP);

        Import requested = requestAccount(OTHER_APP);
        // waitFor polls until the listener's data field is set. On failure the message shows keyId
        // and failed through Import.toString.
        assertTrue(requested.toString(), TestSupport.waitFor(() -> null != requested.data));

        // What the server gets: the requester's own request and the account this app holds there.
        assertEquals("Example Account Sharing", requested.keyId);
        // The answer decrypts to a JSON primitive. Its fields describe the responder (this app),
        // the responder's account and the requester's signatures.
        GPrimitive answer = decrypt(store, requested.data);
        assertEquals("ipc", answer.getString("type"));
        assertEquals(TestSupport.context().getPackageName(), answer.getString("responder_package"));
        assertEquals(TestSupport.API_KEY, answer.getString("responder_api_key"));
        GPrimitive account = sharer.getConfigPrivate().getCurrentAccount();
        assertEquals(account.getString("un"), answer.get("responder_account").getString("un"));
        assertEquals(account.getString("psw"), answer.get("responder_account").getString("psw"));
        // hashSignatures is given a one-element array holding OTHER_SIGNATURE, and its first hash
        // must equal the first entry of requester_signatures.
        assertEquals(CryptoHelper.hashSignatures(new Signature[] { OTHER_SIGNATURE })[0],
            answer.get("requester_signatures").get(0).getString());

        // The requester's request travels inside the answer. Its data field is encrypted on its
        // own and decrypts to a secret equal to the nonce that the listener received.
        GPrimitive request = answer.get("request");
        assertEquals(OTHER_APP, request.getString("requester_package"));
        assertEquals(sharer.getBaseUrl(), request.getString("requester_server"));
        assertEquals(requested.nonce, decrypt(store, request.getString("data")).getString("secret"));
    }

    @Test
    public void appsSharingAnAccountTellEachOtherOfTheirTickets()
    {
        GBrirotoPrivate briroto = startSharingSdk("h2-sync");
        // The ticket is sent only after the history manager reports synced.
        assertTrue(TestSupport.waitFor(() -> briroto.getHistoryManager().isSynced()));

        // A ticket sent here is told to the other apps on this account
        send(briroto, 3600000, null);
        // The loop keeps the last broadcast with the CHANGED action. If none was sent, told stays
        // null and the getIntExtra call below throws, failing the test.
        Intent told = null;
        for (Intent sent : shadowOf((Application) TestSupport.context()).getBroadcastIntents())
        {
            told = "com.briroto.android.hal.acc.CHANGED".equals(sent.getAction()) ? sent : told;
        }
        assertEquals(2, told.getIntExtra("flags", 0));
        assertEquals(TestSupport.context().getPackageName(), told.getStringExtra("package"));

        // Another app on this account shares a ticket and tells this one, which then syncs it
        String selfId = briroto.getUserManager().getSelf().getId();
        // The ticket is created directly on the server for this account's own user id, bypassing
        // this SDK. The returned map carries its ticket_id.
        String id = (String) TestSupport.server().area(TicketEndpoints.class).shareTicket(selfId, 3600000, null, null).get("ticket_id");
        // The copied intent keeps the same action and extras, and only the package extra changes
        // to OTHER_APP, so the broadcast reads as coming from the other app.
        Intent other = new Intent(told).putExtra("package", OTHER_APP);
        TestSupport.context().sendBroadcast(other);
        // The ticket appears in local history only if the SDK syncs after receiving the broadcast.
        assertTrue(TestSupport.waitFor(() -> null != briroto.getHistoryManager().findTicketByTicketId(id)));
    }

    @Test
    public void sharingRefusesAppsNotAllowed() throws Exception
    {
        useStubCertificateForSharing();
        startSharingSdk("h2-refuser");

        // An app that is not installed, and one of another sharing group, get no answer
        Import unknown = requestAccount("com.example.unknown");
        installApp(OTHER_APP);
        Context other = appContext(OTHER_APP);
        // The request is built as the installed other app would build it, and then its group name
        // is replaced by the text "Other Group".
        String body = CryptoHelper.buildAuthRequest(other, _sharer.getBaseUrl(), "key", "nonce").replace("Example Account Sharing", "Other Group");
        AuthAccountProvider.sendAuthRequest(other, body);

        // Moving the main looper clock one millisecond past TIMEOUT_MS lets the pending requests
        // time out, which sets failed on the unknown app's listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AuthAccountProvider.TIMEOUT_MS + 1));
        assertTrue(unknown.failed);
        // Neither refused request may have led this app to broadcast ACTION_RESPONSE.
        for (Intent sent : shadowOf((Application) TestSupport.context()).getBroadcastIntents())
        {
            assertFalse(AuthAccountProvider.ACTION_RESPONSE.equals(sent.getAction()));
        }
    }

    @Test
    public void anAnswerThatIsNoPacketLeavesTheRequestToTimeOut()
    {
        startSharingSdk("h2-garbled");
        Import requested = requestAccount("com.example.unknown");

        // Answers without a body, or with one that is not JSON, are dropped
        AuthAccountProvider.sendAuthResponse(TestSupport.context(), "com.example.unknown", null);
        AuthAccountProvider.sendAuthResponse(TestSupport.context(), "com.example.unknown", "not a packet");
        // Only the timeout ends the request, so the clock is moved past TIMEOUT_MS.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AuthAccountProvider.TIMEOUT_MS + 1));
        assertTrue(requested.toString(), requested.failed);
        // keyId stays null only if accountImported(keyId, data, nonce) was never called.
        assertNull(requested.keyId);
    }

    @Test
    public void sharingIsShownAndTheArrivedNotificationExpiresTheTicket()
    {
        shadowOf((Application) TestSupport.context()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // The configuration lambda calls setExpireOnArrival(1) on the SDK that startSdk creates.
        GBriroto briroto = TestSupport.startSdk("h2-service", sdk -> sdk.setExpireOnArrival(1));
        _started.add(briroto);
        // The service the SDK started, created as Android creates it
        _service = Robolectric.buildService(BrirotoService.class).create();
        assertTrue(TestSupport.waitFor(() -> briroto.getHistoryManager().isSynced()));

        send(briroto, 1800000, null);
        // The region is set on the ticket asynchronously, so the test waits for getXoaRegion
        // before it uses the region's hashCode.
        GTicket ticket = send(briroto, 3600000, BrirotoFactory.createPlace(51.5007, -0.1246, "Westminster"));
        assertTrue(TestSupport.waitFor(() -> null != ((GTicketPrivate) ticket).getXoaRegion()));

        // Sharing: the ongoing notification counts down the time left (the SDK clock, set from the
        // server's by its first answer, may lag the server's start time by that answer's delay)
        Notification ongoing = notification("0 viewing, 0 viewers");
        assertTrue(0 != (ongoing.flags & Notification.FLAG_ONGOING_EVENT));
        // The countdown is checked by pattern so that a short lag is allowed. For the 3600000 ms
        // ticket the title may read from 59m 00s up to 1h 00m 09s remaining.
        assertTrue(ongoing.extras.getString(Notification.EXTRA_TITLE), ongoing.extras.getString(Notification.EXTRA_TITLE).matches("(59m \\d\\d|1h 00m 0\\d)s remaining"));

        // Arrival at the destination; tapping its notification starts the service with the expire action
        fix(51.5008, -0.1245);
        // The test sends the proximity broadcast itself. Its action ends with the region's
        // hashCode, and KEY_PROXIMITY_ENTERING is true.
        Intent intent = new Intent("com.briroto.android.hal.proximity.REGION_" + ((GTicketPrivate) ticket).getXoaRegion().hashCode());
        intent.putExtra(android.location.LocationManager.KEY_PROXIMITY_ENTERING, true);
        TestSupport.context().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow of the notification's content PendingIntent gives back the Intent it wraps.
        // That Intent is then delivered to the service as its start intent.
        Intent expire = shadowOf(notification("Tap to stop sharing").contentIntent).getSavedIntent();
        // Arrival alone only posts the notification, and the ticket stays active until the service
        // gets the expire intent.
        assertTrue(ticket.isActive());
        _service.withIntent(expire).startCommand(0, 2);

        assertNull(notification("Tap to stop sharing"));
        // runTimersUntil moves the looper clock forward until the ticket reaches state 64.
        assertTrue(runTimersUntil(() -> 64 == ticket.getState()));
        TicketEndpoints server = TestSupport.server().area(TicketEndpoints.class);
        // The server must hold an end_time that is not later than now.
        assertTrue(TestSupport.waitFor(() -> ((Number) server.ticket(ticket.getId()).get("end_time")).longValue() <= System.currentTimeMillis()));
        // The earlier ticket is still shared, and shown
        assertTrue(notification("0 viewing, 0 viewers").extras.getString(Notification.EXTRA_TITLE).matches("(29m \\d\\d|30m 0\\d)s remaining"));

        // The app removes the ongoing notification by its id; its countdown does not post it again
        NotificationManager manager = (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The ids of the active notifications are searched for the one whose Notification object
        // is the very one the text lookup returns. An id of 0 means no match.
        int id = 0;
        for (StatusBarNotification shown : manager.getActiveNotifications())
        {
            id = (shown.getNotification() == notification("0 viewing, 0 viewers")) ? shown.getId() : id;
        }
        assertTrue(0 != id);
        // The id found above is passed, cast to long, as the last argument of eventsOccurred.
        briroto.eventsOccurred(briroto, 131074, 0x20, (long) id);
        // Two seconds of looper time give the countdown a chance to post again before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(manager).getNotification(id));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theRequestNotificationsReplySendsTheAskedForTicket()
    {
        // The first SDK is started only to learn the asked account's user id, and is stopped at
        // once, so only the asker runs next.
        GBriroto asked = TestSupport.startSdk("h2-asked");
        String askedId = asked.getUserManager().getSelf().getId();
        asked.stop();

        // Another account asks for half an hour's location, to Westminster
        GBriroto asker = TestSupport.startSdk("h2-asker");
        String askerId = asker.getUserManager().getSelf().getId();
        // The request asks for 1800000 ms to a destination and invites the asked user by id with
        // invite type 1.
        GTicket request = BrirotoFactory.createRequest(BrirotoFactory.createTicket(1800000, null, BrirotoFactory.createPlace(51.5007, -0.1246, "Westminster")),
            BrirotoFactory.createInvite(1, "Asked", askedId));
        asker.requestTicket(request);
        // The request's code is set asynchronously, so the test waits for it before stopping the
        // asker.
        assertTrue(TestSupport.waitFor(() -> null != request.getCode()));
        asker.stop();

        // Started again under the same name as the first SDK, and this time kept in _started and
        // paired with a service.
        GBriroto briroto = TestSupport.startSdk("h2-asked");
        _started.add(briroto);
        _service = Robolectric.buildService(BrirotoService.class).create();
        TestSupport.Events events = new TestSupport.Events();
        briroto.addListener(events);
        briroto.decodeInvite(request.getCode(), 0);
        // The test waits both for the event that carries the received request and for the history
        // to be synced.
        assertTrue(TestSupport.waitFor(() -> events.has(1, 0x800000) && briroto.getHistoryManager().isSynced()));

        // The Reply action of the request's notification answers with a ticket to the asker
        GTicketPrivate received = (GTicketPrivate) ((GUserTicket) events.find(1, 0x800000).extra).getTicket();
        // getServiceRequestIntent builds the reply intent for the received request, and the
        // service handles it as a start command.
        _service.withIntent(BrirotoService.getServiceRequestIntent(_service.get(), received)).startCommand(0, 2);
        TicketEndpoints server = TestSupport.server().area(TicketEndpoints.class);
        assertTrue(TestSupport.waitFor(() -> 1 == briroto.getHistoryManager().getTickets().length()));
        GTicket reply = briroto.getHistoryManager().getTickets().at(0);
        // The reply has reached the server once the server's record for it, printed as a string,
        // contains the asker's id.
        assertTrue(TestSupport.waitFor(() -> (null != reply.getId()) && String.valueOf(server.ticket(reply.getId())).contains(askerId)));
        Map<String, Object> held = server.ticket(reply.getId());
        assertTrue(String.valueOf(held).contains("Westminster"));
        // The reply lasts 1800000 ms, the duration that was asked for.
        assertEquals(1800000L, (Long) held.get("end_time") - (Long) held.get("start_time"));
        // The recipient is found by the path invites, list, first element, recipient, address in
        // the server's map.
        Map<String, Object> invite = (Map<String, Object>) ((List<Object>) ((Map<String, Object>) held.get("invites")).get("list")).get(0);
        assertEquals(askerId, ((Map<String, Object>) invite.get("recipient")).get("address"));
    }

    @Test
    public void anImageViewShowsAnImageThatLoadsAfterItIsAttached() throws Exception
    {
        // putImage stores the PNG bytes on the server and returns the URL that is then passed as
        // initial_avatar.
        String url = TestSupport.server().area(UserEndpoints.class).putImage(Files.readAllBytes(png("avatar.png", 64, 48).toPath()));
        GBriroto briroto = TestSupport.startSdk("h2-image");
        _started.add(briroto);
        briroto.openUrl("https://briroto.com/?initial_avatar=" + URLEncoder.encode(url, "UTF-8"), 0, null);
        GImage avatar = briroto.getUserManager().getSelf().getAvatar();
        // The avatar's state is 0 right after openUrl, before any view is attached.
        assertEquals(0, avatar.getState());

        GLYImageView view = new GLYImageView(TestSupport.context());
        view.attachImage(avatar);
        assertTrue(TestSupport.waitFor(() -> view.getDrawable() instanceof BitmapDrawable));
        // The bitmap's width equals the 64 px of the stored PNG.
        assertEquals(64, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void contactsAndProfileReadTheAddressBook() throws Exception
    {
        // setupContentProvider registers a fresh Rows under the contacts authority. Table names
        // are URI paths without their numeric segments.
        Rows contacts = Robolectric.setupContentProvider(Rows.class, "com.android.contacts");
        // data1 is the address and data2 the type. Judging by the expected text, 2 reads as mobile
        // for a phone and as work for an email, and 1 as home for an email.
        contacts.add("data/phones", "contact_id", 2, "display_name", "Bob Stone", "data2", 2, "data1", "+1 555 0100");
        contacts.add("data/emails", "contact_id", 1, "display_name", "Ann Lee", "data2", 2, "data1", "ann@example.com");
        contacts.add("data/emails", "contact_id", 2, "display_name", "Bob Stone", "data2", 1, "data1", "bob@example.com");
        // data3 carries the label that appears in the description as "Office".
        contacts.add("data/postals", "contact_id", 1, "display_name", "Ann Lee", "data3", "Office", "data1", "1 Harbour Rd");
        // The profile row's photo_uri points at a 96 x 64 PNG, which assertSize checks at the end.
        contacts.add("profile", "display_name", "Me Myself", "photo_uri", Uri.fromFile(png("me.png", 96, 64)).toString());

        AndroidContactsProvider provider = new AndroidContactsProvider(TestSupport.context());
        List<GContactsProvider> updates = new ArrayList<>();
        // Each time the people are read, the listener adds the provider to updates, so the size of
        // updates counts the reads.
        provider.start(updates::add, HalFactory.createHandler());
        assertTrue(TestSupport.waitFor(() -> 1 == updates.size()));
        // The expected text puts the person with contact_id 1 first, and within each person the
        // contacts appear in the order shown.
        assertEquals("[Ann Lee: email work ann@example.com, postal Office 1 Harbour Rd, "
            + "Bob Stone: phone mobile +1 555 0100, email home bob@example.com]", describe(provider.getPeople()));

        // A change made while inactive, as the contacts provider reports it, is read when active again
        provider.setActive(false);
        contacts.add("data/phones", "contact_id", 3, "display_name", "Cy Young", "data1", "+1 555 0199");
        // An address alone gives no name: its type and label are not taken for one
        contacts.add("data/postals", "contact_id", 4, "data2", 1, "data3", "Cabin", "data1", "2 Lake Rd");
        TestSupport.context().getContentResolver().notifyChange(android.provider.ContactsContract.Contacts.CONTENT_URI, null);
        provider.setActive(true);
        assertTrue(TestSupport.waitFor(() -> 2 == updates.size()));
        // Four people: the two from before, the phone-only contact 3 and the unnamed contact 4.
        assertEquals(4, provider.getPeople().size());
        String people = describe(provider.getPeople());
        assertTrue(people, people.startsWith("[: postal Cabin 2 Lake Rd, Ann Lee:"));
        provider.stop();

        // fetch reads the profile table and decodes the photo named by photo_uri.
        ContactsUserProfile profile = new ContactsUserProfile(TestSupport.context());
        assertTrue(profile.fetch());
        assertEquals("Me Myself", profile.getName());
        assertSize(96, 64, profile.getAvatar());
    }

    @Test
    public void calendarReadsEventsAroundNowWithTheirAttendees()
    {
        long now = System.currentTimeMillis();
        String zone = TimeZone.getDefault().getID();
        Rows calendar = Robolectric.setupContentProvider(Rows.class, "com.android.calendar");
        // The calendar table holds one account. Its name differs only in letter case from one
        // attendee's address.
        calendar.add("calendars", "account_name", "me@example.com");
        // Instances are queried under instances/when with begin and end as numeric path segments,
        // and Rows keeps only the rows that overlap that window. The title's surrounding spaces
        // are expected to be trimmed.
        calendar.add("instances/when", "event_id", 7, "title", " Team lunch ", "begin", now + 3600000, "end", now + 7200000,
            "eventTimezone", zone, "eventLocation", "Cafe", "allDay", 0, "organizer", "ann@example.com", "visible", 1);
        // This event starts 30 days before now and lasts one hour, so it is far outside the
        // one-hour lookback given below.
        calendar.add("instances/when", "event_id", 8, "title", "Last month", "begin", now - 30 * 86400000L, "end", now - 30 * 86400000L + 3600000,
            "eventTimezone", zone, "allDay", 0, "organizer", "ann@example.com", "visible", 1);
        calendar.add("attendees", "event_id", 7, "attendeeName", "Bob Stone", "attendeeEmail", "bob@example.com");
        // Only Bob is expected among the attendees. The row whose address matches the account
        // ignoring case, and the resource-domain row, do not appear.
        calendar.add("attendees", "event_id", 7, "attendeeName", "Me", "attendeeEmail", "ME@example.com");
        calendar.add("attendees", "event_id", 7, "attendeeName", "Room", "attendeeEmail", "room@resource.calendar.google.com");

        AndroidCalendarProvider provider = new AndroidCalendarProvider(TestSupport.context());
        List<GCalendarProvider> changes = new ArrayList<>();
        provider.start(new GCalendarListener()
        {
            public void calendarChanged(GCalendarProvider p) { changes.add(p); }
            // The lookback is one hour and the duration one day. Event 7, from now+1h to now+2h,
            // falls inside that span, while event 8 ended about 30 days ago.
            public long getSnapshotLookback() { return 3600000; }
            public long getSnapshotDuration() { return 86400000; }
        }, HalFactory.createHandler());
        assertTrue(TestSupport.waitFor(() -> 1 == changes.size()));

        GVector<GCalendarEvent> events = provider.getEvents();
        assertEquals(1, events.size());
        CalendarEvent event = (CalendarEvent) events.get(0);
        assertEquals("Team lunch", event.getTitle());
        // The event's start is the instance's begin value.
        assertEquals(now + 3600000, event.getStart());
        assertEquals("Cafe", event.getLocation());
        assertFalse(event.isAllDay());
        assertEquals("ann@example.com", event.getOrganizer().getAddress());
        assertEquals("[Bob Stone bob@example.com]", describeInvites(event.getAttendees()));
    }

    @Test
    public void smsInboxAndIncomingMessagesAreReported()
    {
        // The SMS readers query the inbox table of the "sms" authority.
        Rows sms = Robolectric.setupContentProvider(Rows.class, "sms");
        sms.add("inbox", "address", "+15550100", "date", 3000L, "body", "newer");
        sms.add("inbox", "address", "+15550101", "date", 1000L, "body", "too old");
        sms.add("inbox", "address", "+15550102", "date", 2000L, "body", "older");

        List<String> heard = new ArrayList<>();
        GSmsReceiver receiver = HalFactory.createSmsReceiver(TestSupport.context());
        // 1000 is the starting time. The message dated exactly 1000 is not reported, while those
        // dated 2000 and 3000 are, in ascending date order.
        receiver.start(1000L, new GMessageListener()
        {
            public void messageReceived(boolean incoming, long time, String source, String body)
            {
                // Incoming messages are written with "in", and messages read from the inbox with
                // their time.
                heard.add((incoming ? "in " : time + " ") + source + " " + body);
            }

            public void lastMessageFound(GSmsReceiver r, long time)
            {
                // Any time later than 3000 is written as "now", so the assertion does not depend
                // on the wall clock.
                heard.add("last " + (time > 3000L ? "now" : time));
            }
        });
        assertEquals("[2000 +15550102 older, 3000 +15550100 newer, last 3000]", heard.toString());

        // A message that arrives: +31641600986 says "How are you?".
        Intent incoming = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The pdus extra holds one raw PDU, given as hex and turned into bytes by hex().
        incoming.putExtra("pdus", new Object[] { hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07") });
        TestSupport.context().sendBroadcast(incoming);
        shadowOf(Looper.getMainLooper()).idle();
        receiver.stop();
        // Entries 0 to 2 come from the inbox read, so the incoming message is entry 3 and the
        // update of the last time is entry 4.
        assertEquals("in +31641600986 How are you?", heard.get(3));
        assertEquals("last now", heard.get(4));
    }

    @Test
    public void smsSendReportsOnceAndSavesTheMessage() throws Exception
    {
        Rows sms = Robolectric.setupContentProvider(Rows.class, "sms");
        // Without the telephony feature and the isms binder, the shadow SmsManager would not
        // record the send.
        smsCapablePhone();
        StringBuilder text = new StringBuilder();
        // The phrase is 24 characters long, so nine appends give 216 characters. That is more than
        // the 160 of a single 7-bit SMS, and at 153 per concatenated part it splits into the 2
        // parts checked below.
        while (text.length() < 200)
        {
            text.append("Meet me at the harbour. ");
        }
        List<String> reports = new ArrayList<>();
        GSmsListener listener = (success, status, error, extra) -> reports.add(success + " " + status);
        GSmsProvider provider = HalFactory.createSmsProvider(TestSupport.context());
        // The number is given with spaces and parentheses, and is sent as +15550100, as the next
        // assertions show.
        assertTrue(provider.sendSms("+1 (555) 0100", text.toString(), listener));

        List<PendingIntent> parts = lastSms().getSentIntents();
        assertEquals(2, parts.size());
        assertEquals("+15550100", lastSms().getDestinationAddress());
        // Both parts report RESULT_OK, yet the listener is expected to hear a single success, with
        // status 0.
        parts.get(0).send(TestSupport.context(), Activity.RESULT_OK, null);
        parts.get(1).send(TestSupport.context(), Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[true 0]", reports.toString());
        // The sent message is stored through insert into the sent table with the normalised
        // address.
        assertEquals(1, sms.rows("sent").size());
        assertEquals("+15550100", sms.rows("sent").get(0).get("address"));
    }

    @Test
    public void smsFailuresTimeoutsAndQueuedMessagesAreReported() throws Exception
    {
        smsCapablePhone();
        List<String> reports = new ArrayList<>();
        GSmsProvider provider = HalFactory.createSmsProvider(TestSupport.context());
        assertTrue(provider.sendSms("+15550100", "first", (ok, status, error, extra) -> reports.add("first " + ok + " " + status)));
        PendingIntent first = lastSms().getSentIntents().get(0);

        // A message sent while another is on its way waits for it
        assertTrue(provider.sendSms("+15550101", "second", (ok, status, error, extra) -> reports.add("second " + ok + " " + status)));
        assertEquals("+15550100", lastSms().getDestinationAddress());
        // RESULT_ERROR_RADIO_OFF is 2 in SmsManager, and the report shows that status with success
        // false.
        first.send(TestSupport.context(), SmsManager.RESULT_ERROR_RADIO_OFF, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[first false 2]", reports.toString());
        // Once the first message fails, the queued second message is sent.
        assertEquals("+15550101", lastSms().getDestinationAddress());

        // No word from the radio: the send times out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("[first false 2, second false 777]", reports.toString());

        // A message with no listener is not sent, and holds up none after it
        assertFalse(provider.sendSms("+15550102", "third", null));
        assertTrue(provider.sendSms("+15550103", "fourth", (ok, status, error, extra) -> reports.add("fourth " + ok + " " + status)));
        // The fourth message goes out at once, so the refused third left nothing in the queue.
        assertEquals("+15550103", lastSms().getDestinationAddress());
    }

    @Test
    public void callLogReadsTheRecentCallsNewestFirst()
    {
        long now = System.currentTimeMillis();
        Rows calls = Robolectric.setupContentProvider(Rows.class, "call_log");
        calls.add("calls", "name", "Ann Lee", "number", "+15550100", "date", now - 7200000);
        calls.add("calls", "name", "Bob Stone", "number", "+15550101", "date", now - 60000);
        // This call has no name and an empty number, and it is absent from the expected list.
        calls.add("calls", "name", null, "number", "", "date", now - 30000);
        // This call is three days old, older than the one-day lookback set below.
        calls.add("calls", "name", "Cy Young", "number", "+15550102", "date", now - 3 * 86400000L);

        GPhoneHistoryProvider history = HalFactory.createPhoneHistoryProvider(TestSupport.context());
        history.setLookback(86400000L);
        // Newest first: Bob, a minute ago, then Ann, two hours ago. The nameless call and the
        // three-day-old call are left out.
        assertEquals("[Bob Stone +15550101, Ann Lee +15550100]", describeInvites(history.getCallLog()));
    }

    @Test
    public void drawablesLoadScaleAndCompress() throws Exception
    {
        // Images are read with the app context that the SDK's context holder keeps
        HalFactory.createContextHolder(TestSupport.context());
        File file = png("photo.png", 1400, 700);

        // A file path and a file URI are read sampled down towards the display size
        assertSize(700, 350, AndroidDrawable.create(file.getPath(), 0));
        assertSize(700, 350, AndroidDrawable.create(Uri.fromFile(file).toString(), 0));

        // An image of the media store is read from its file and turned as the store says
        Rows media = Robolectric.setupContentProvider(Rows.class, "media");
        // The row gives the file path in _data and a 90-degree orientation. The trailing 5 of the
        // URI below is a numeric segment, so table() looks the row up under external/images/media.
        media.add("external/images/media", "_data", file.getPath(), "orientation", 90);
        GDrawablePrivate turned = (GDrawablePrivate) AndroidDrawable.create("content://media/external/images/media/5", 0);
        turned.setCompression(1, 100);
        assertTrue(turned.compress());
        // The half-size 700 x 350 image, turned by 90 degrees, decodes as 350 x 700.
        assertSize(350, 700, decoded(turned));

        // Scaled to fit 100 x 100, then turned, as a JPEG
        turned.setScale(true, 1, 100, 100);
        turned.setCompression(0, 80);
        assertTrue(turned.compress());
        assertSize(50, 100, decoded(turned));
    }

    /**
     * Runs the main looper, its clock going on (the SDK's timers run), until the condition holds.
     */
    private static boolean runTimersUntil(BooleanSupplier condition)
    {
        // Each poll moves the main looper clock forward by 100 ms before it tests the condition,
        // so SDK timers fire while waitFor keeps polling.
        return TestSupport.waitFor(() ->
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /**
     * Shares the location for the duration with a link, and waits until the server has the ticket.
     */
    private static GTicket send(GBriroto briroto, int duration, GPlace destination)
    {
        // Invite type 6 with no name or address, and the ticket counts as on the server once its
        // state reaches 16.
        GTicket ticket = BrirotoFactory.createTicket(duration, null, destination);
        ticket.addInvite(BrirotoFactory.createInvite(6, null, null));
        assertTrue(briroto.sendTicket(ticket));
        assertTrue(TestSupport.waitFor(() -> 16 == ticket.getState()));
        return ticket;
    }

    /**
     * The posted notification whose text is the given one, or null.
     */
    private static Notification notification(String text)
    {
        // Text is compared through String.valueOf, so a notification without EXTRA_TEXT compares
        // as the string "null". The first match found is returned.
        NotificationManager manager = (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification posted : shadowOf(manager).getAllNotifications())
        {
            if (text.equals(String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT))))
            {
                return posted;
            }
        }
        return null;
    }

    /**
     * A GPS fix as the platform reports it, a second after the one before.
     */
    private static void fix(double latitude, double longitude)
    {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        // _fixes grows by one on each call, so each fix's time is one second later than the
        // previous fix's. The counter is static and stays as it is between tests.
        fix.setTime(System.currentTimeMillis() + 1000 * (++_fixes));
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((android.location.LocationManager) TestSupport.context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling the main looper delivers the simulated fix to the registered listeners before the
        // call returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int _fixes;

    // Images

    private static File png(String name, int width, int height) throws Exception
    {
        // The file is written into the app's cache directory as an RGB PNG of the given size. A
        // new BufferedImage has all its pixels at zero.
        File file = new File(TestSupport.context().getCacheDir(), name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private static GDrawable decoded(GDrawablePrivate compressed)
    {
        // A new drawable takes the compressed bytes and decompresses them, so the size of the
        // compressed output can be checked.
        GDrawablePrivate drawable = HalFactory.createDrawable();
        drawable.setBuffer(compressed.getBuffer(), compressed.getLength(), false);
        assertTrue(drawable.decompress(true));
        return drawable;
    }

    private static void assertSize(int width, int height, GDrawable drawable)
    {
        Bitmap bitmap = ((GDrawableExt) drawable).getImage().getBitmap();
        // Width and height are compared as one "WxH" string, so a failure shows both numbers.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    // SMS

    /**
     * A phone that sends SMS: the telephony feature and an SMS service answering with defaults.
     */
    private static void smsCapablePhone()
    {
        shadowOf(TestSupport.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // The proxy answers asBinder with a new Binder and every other ISms method with the
        // default value for its return type, such as null, 0 or false.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
            new Class<?>[] { ISms.class }, (proxy, method, args) -> "asBinder".equals(method.getName()) ? new Binder()
                : ReflectionHelpers.defaultValueForType(method.getReturnType().getName())));
    }

    private static ShadowSmsManager.TextMultipartParams lastSms()
    {
        // The tests read the multipart parameters even for short messages such as "first".
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    // Account sharing

    private static final String OTHER_APP = "com.example.other";
    /**
     * The same four-byte signature is given to every app that installApp registers.
     */
    private static final Signature OTHER_SIGNATURE = new Signature(new byte[] { 1, 2, 3, 4 });

    /**
     * What an AuthAccountProvider of another app heard.
     */
    private static class Import implements GAccountImportListener
    {
        public void accountImported(GPrimitive account) { fail("an account primitive"); }
        public void accountImported(String keyId, String data, String nonce) { this.keyId = keyId; this.data = data; this.nonce = nonce; }
        public void failedToImport(boolean revoked, int revision) { failed = true; }

        @Override
        public String toString() { return "keyId " + keyId + ", failed " + failed; }

        String keyId;
        String data;
        String nonce;
        boolean failed;
    }

    /**
     * Another app's request for the account on this SDK's server, made with its AuthAccountProvider.
     */
    private Import requestAccount(String packageName)
    {
        // Depends on _sharer, which startSharingSdk sets, for the server URL, so a test must start
        // a sharing SDK first. The provider runs under the given package name, and create must
        // return true.
        Import heard = new Import();
        AuthAccountProvider provider = new AuthAccountProvider(appContext(packageName), HalFactory.createHandler(), _sharer.getBaseUrl());
        provider.setAccountListener(heard);
        assertTrue(provider.create("device-of-" + packageName));
        return heard;
    }

    /**
     * A started SDK that shares its account. No other app answers its own request for an account,
     * so it creates one on the server once the request times out.
     */
    private GBrirotoPrivate startSharingSdk(String name)
    {
        // Sharing is enabled before start, and the wait moves the looper clock forward so that
        // this SDK's own request for an account can time out and event (1, 8) can arrive.
        TestSupport.installApp();
        GBriroto briroto = BrirotoFactory.createBriroto(TestSupport.context(), TestSupport.API_KEY, "1.0", name);
        TestSupport.Events events = new TestSupport.Events();
        briroto.addListener(events);
        briroto.enableAccountSharing(true);
        briroto.start();
        briroto.setActive(true);
        _started.add(briroto);
        assertTrue(runTimersUntil(() -> events.has(1, 8)));
        _sharer = (GBrirotoPrivate) briroto;
        return _sharer;
    }

    private static void installApp(String packageName)
    {
        // The package is registered with only a name and OTHER_SIGNATURE.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] { OTHER_SIGNATURE };
        shadowOf(TestSupport.context().getPackageManager()).installPackage(info);
    }

    private static Context appContext(String packageName)
    {
        // Only getPackageName is overridden, so code given this context reads another app's
        // package name while every other call reaches the test context.
        return new ContextWrapper(TestSupport.context())
        {
            @Override
            public String getPackageName()
            {
                return packageName;
            }
        };
    }

    /**
     * The payloads are encrypted for AccountSharingConfig's certificate, whose private key the
     * server holds; the tests put the stub server's certificate in its place and read them with
     * the stub server's key.
     */
    private static KeyStore useStubCertificateForSharing() throws Exception
    {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The keystore's path and password come from system properties, with the defaults given
        // here.
        char[] password = System.getProperty("briroto.stub.storepass", "changeit").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("briroto.stub.keystore", "target/stub-server.p12")))
        {
            store.load(in, password);
        }
        // The first alias is used here and in decrypt, so the certificate and the private key come
        // from the same entry.
        Certificate certificate = store.getCertificate(store.aliases().nextElement());
        // The Rsa is built from the Base64 of the certificate's encoded form and written into
        // CryptoHelper's static field.
        setSharingRsa(new Rsa(Base64.getEncoder().encodeToString(certificate.getEncoded())));
        return store;
    }

    private static void setSharingRsa(Rsa rsa) throws Exception
    {
        // m_rsa is a private static field, so it is reached by reflection and set with a null
        // target.
        Field field = CryptoHelper.class.getDeclaredField("m_rsa");
        field.setAccessible(true);
        field.set(null, rsa);
    }

    private static GPrimitive decrypt(KeyStore store, String data) throws Exception
    {
        String alias = store.aliases().nextElement();
        PrivateKey key = (PrivateKey) store.getKey(alias, System.getProperty("briroto.stub.storepass", "changeit").toCharArray());
        // RSA with PKCS#1 padding is decrypted block by block. The block size is the modulus
        // length in bytes, for example (2048 + 7) / 8 = 256 bytes for a 2048-bit key.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // The MIME decoder skips line breaks inside the Base64 text.
        byte[] encrypted = Base64.getMimeDecoder().decode(data);
        int block = (((java.security.interfaces.RSAKey) key).getModulus().bitLength() + 7) / 8;
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Each block is decrypted with its own doFinal call and the plain parts are joined. The
        // data length must be a whole number of blocks, otherwise the last call reads past the
        // array and throws.
        for (int offset = 0; offset < encrypted.length; offset += block)
        {
            plain.write(cipher.doFinal(encrypted, offset, block));
        }
        // The joined plain bytes are read as UTF-8 JSON.
        return JsonSerializer.toPrimitive(plain.toString("UTF-8"));
    }

    private static void assertMissing(Runnable check, String missing)
    {
        try
        {
            check.run();
            fail("no BrirotoException for " + missing);
        }
        catch (BrirotoException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains(missing));
        }
    }

    // Device content

    private static String describe(GVector<GPerson> people)
    {
        // Each person becomes "Name: type label address, …". Anything neither postal nor phone is
        // cast to ContactEmail, and getType picks from "", phone, email, postal, so a type outside
        // 0 to 3 throws.
        List<String> described = new ArrayList<>();
        for (GPerson person : people)
        {
            StringBuilder sb = new StringBuilder(((PersonLocal) person).getName()).append(":");
            GArray<GContact> contacts = person.getContacts();
            for (GContact contact : contacts)
            {
                String label = (contact instanceof ContactPostal) ? ((ContactPostal) contact).getLabel()
                    : (contact instanceof ContactPhone) ? ((ContactPhone) contact).getLabel() : ((ContactEmail) contact).getLabel();
                // The first contact after the colon is preceded by a space, and each later one by
                // a comma and a space. With an empty name the text starts with ": ".
                sb.append(sb.charAt(sb.length() - 1) == ':' ? " " : ", ")
                    .append(new String[] { "", "phone", "email", "postal" }[contact.getType()]).append(" ")
                    .append(label).append(" ").append(contact.getAddress());
            }
            described.add(sb.toString());
        }
        return described.toString();
    }

    private static String describeInvites(GArray<? extends GInvite> invites)
    {
        List<String> described = new ArrayList<>();
        for (GInvite invite : invites)
        {
            // Each invite is written as "name address".
            described.add(invite.getName() + " " + invite.getAddress());
        }
        return described.toString();
    }

    private static byte[] hex(String text)
    {
        // Each two hex digits become one byte, and an odd last digit is ignored. For example "F0"
        // parses to 240, which the cast stores as the byte -16.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * A device content provider: rows put in per table (the URI's path without its numbers), read
     * back with the projection, a one-condition selection and a one-column order. Two numbers in
     * the path (instances/when/BEGIN/END) keep the rows that overlap that window.
     */
    public static class Rows extends ContentProvider
    {
        /**
         * Takes alternating keys and values, and an odd count throws on the last key. The table
         * name is used as given, while query and insert strip numeric segments, so names given
         * here must contain no numbers.
         */
        public void add(String table, Object... keysAndValues)
        {
            Map<String, Object> row = new HashMap<>();
            for (int i = 0; i < keysAndValues.length; i += 2)
            {
                row.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            rows(table).add(row);
        }

        /**
         * Creates an empty table on first use and returns the live list, so rows added to it are
         * seen by later queries.
         */
        public List<Map<String, Object>> rows(String table)
        {
            return _tables.computeIfAbsent(table, t -> new ArrayList<>());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // Every numeric path segment is collected in order. Exactly two of them define the
            // begin and end window.
            List<Long> window = new ArrayList<>();
            List<Map<String, Object>> found = new ArrayList<>();
            for (String segment : uri.getPathSegments())
            {
                if (segment.matches("-?\\d+"))
                {
                    window.add(Long.parseLong(segment));
                }
            }
            // The whole selection must be a single condition of column, operator and either ? or
            // an integer. Any other selection, such as a null one or one joined with AND, sets
            // select to false and filters nothing.
            Matcher condition = Pattern.compile("(\\w+)\\s*(==|=|>=|>|<=|<)\\s*(\\?|-?\\d+)").matcher(null == selection ? "" : selection);
            boolean select = condition.matches();
            for (Map<String, Object> row : rows(table(uri)))
            {
                // The matcher groups are read only when select is true, thanks to the
                // short-circuit. For ?, only args[0] is used.
                boolean keep = !select || test(row.get(condition.group(1)), condition.group(2),
                    "?".equals(condition.group(3)) ? args[0] : condition.group(3));
                if (2 == window.size())
                {
                    // A row is kept when it overlaps the window. With window [100, 200], a row
                    // from 150 to 250 stays, while a row beginning at 250 is dropped.
                    keep = keep && (number(row.get("begin")) <= window.get(1)) && (number(row.get("end")) >= window.get(0));
                }
                if (keep)
                {
                    found.add(row);
                }
            }
            if (null != order)
            {
                // The first word names the column and an optional DESC reverses the order. Values
                // are compared as numbers, so ordering by a text column throws
                // NumberFormatException.
                String[] by = order.trim().split("\\s+");
                Comparator<Map<String, Object>> comparator = Comparator.comparingDouble(row -> number(row.get(by[0])));
                found.sort((by.length > 1) && by[1].equalsIgnoreCase("DESC") ? comparator.reversed() : comparator);
            }
            // Without a projection, the columns are the first found row's keys, and none at all
            // when nothing was found.
            String[] columns = (null != projection) ? projection
                : found.isEmpty() ? new String[0] : found.get(0).keySet().toArray(new String[0]);
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Map<String, Object> row : found)
            {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++)
                {
                    // A column the row lacks gets null.
                    values[i] = row.get(columns[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            Map<String, Object> row = new HashMap<>();
            for (String key : values.keySet())
            {
                row.put(key, values.get(key));
            }
            List<Map<String, Object>> rows = rows(table(uri));
            rows.add(row);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        private static String table(Uri uri)
        {
            List<String> names = new ArrayList<>();
            for (String segment : uri.getPathSegments())
            {
                if (!segment.matches("-?\\d+"))
                {
                    names.add(segment);
                }
            }
            return String.join("/", names);
        }

        private static boolean test(Object value, String operator, String operand)
        {
            // Both sides are compared as doubles. The default case covers both = and ==.
            double compared = Double.compare(number(value), Double.parseDouble(operand));
            switch (operator)
            {
                case ">": return compared > 0;
                case ">=": return compared >= 0;
                case "<": return compared < 0;
                case "<=": return compared <= 0;
                default: return compared == 0;
            }
        }

        private static double number(Object value)
        {
            // null counts as 0. A value that is not a number throws NumberFormatException.
            return (null == value) ? 0 : Double.parseDouble(value.toString());
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * delete and update change nothing and report 0 rows.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        /**
         * Tables belong to this provider instance and are keyed by the path without numbers.
         */
        private final Map<String, List<Map<String, Object>>> _tables = new HashMap<>();
    }

    /**
     * SDKs that tearDown stops.
     */
    private final List<GBriroto> _started = new ArrayList<>();
    /**
     * Set by the tests that build a service, and destroyed in tearDown.
     */
    private ServiceController<BrirotoService> _service;
    /**
     * Set by startSharingSdk, and read by requestAccount and the refusal test for the server URL.
     */
    private GBrirotoPrivate _sharer;
}
