/*
 * Drives the SDK's push handling against the stub server: each test starts an SDK for a named
 * account, feeds it a device token or JSON push payloads through handleRemoteNotification, then
 * waits for the listener events and server records those calls should produce. Two Events
 * recorders are used side by side: one on the SDK for its public events, and one that
 * listenToPushes attaches to the notification center, whose toString lets a test compare the exact
 * sequence of pushes it handled. selfId supplies the account id used as the key for every server
 * lookup.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.testing.TestSupport;
import com.briroto.android.testing.TestSupport.Events;
import com.briroto.stub.server.TicketEndpoints;
import com.briroto.stub.server.UserEndpoints;

import com.briroto.android.hal.BrirotoService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static com.briroto.android.testing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
    @After
    public void stopTheSdkAFailureLeft()
    {
        // A failed assertion skips the test's own stop call; stopping whatever SDK the service
        // still holds keeps it from running on into the next test.
        if (null != BrirotoService._briroto)
        {
            BrirotoService._briroto.stop();
        }
    }

    /**
     * The device token goes to the server for this account and push provider, and is taken back.
     */
    @Test
    public void theDeviceTokenIsRegisteredAndUnregistered()
    {
        GBriroto sdk = TestSupport.startSdk("push-token");
        // Taken once, before any token is sent; the checks after register and unregister read this
        // same map.
        Map<String, String> devices = TestSupport.server().area(UserEndpoints.class).devices(selfId(sdk));
        Events events = new Events();
        sdk.addListener(events);
        assertFalse(sdk.hasValidDeviceToken());

        sdk.registerDeviceToken("token-1");
        // The event is awaited before the map is read, so the server request has finished before
        // its result is checked.
        assertTrue(waitFor(() -> events.has(65538, 512)));
        // The server files the token under the provider key this SDK registers with, and
        // hasValidDeviceToken turns true only after this.
        assertEquals("token-1", devices.get("google"));
        assertTrue(sdk.hasValidDeviceToken());

        sdk.unregisterDeviceToken();
        assertTrue(waitFor(() -> events.has(65538, 1024)));
        // Unregistering removes the provider's entry, so the lookup gives null rather than an old
        // token.
        assertNull(devices.get("google"));
        sdk.stop();
    }

    /**
     * An n_invite push decodes its invite (the ticket is offered, not yet viewed); an unknown type
     * does nothing.
     */
    @Test
    public void anInvitePushDecodesItsInvite()
    {
        GBriroto owner = TestSupport.startSdk("push-owner");
        String ownerId = selfId(owner);
        // The owner is stopped so only the invitee's SDK runs; the ticket is then shared straight
        // through the stub server's endpoint, giving an invite code that belongs to ownerId.
        owner.stop();
        String code = (String)TestSupport.server().area(TicketEndpoints.class)
                .shareTicket(ownerId, 3600000L, null, null).get("invite_code");

        GBriroto sdk = TestSupport.startSdk("push-invite");
        Events events = new Events();
        sdk.addListener(events);
        Events pushes = listenToPushes(sdk);
        // The unknown type is sent first; the push log checked below still holds a single entry,
        // so it was dropped without being recorded.
        sdk.handleRemoteNotification("{\"type\":\"n_unknown\",\"code\":\"" + code + "\"}");
        sdk.handleRemoteNotification("{\"type\":\"n_invite\",\"code\":\"" + code + "\"}");
        assertTrue(waitFor(() -> events.has(1, 0x400000)));
        // The extra of the awaited event carries the offered user and ticket pair.
        GUserTicket offered = (GUserTicket)events.find(1, 0x400000).extra;
        assertEquals(ownerId, offered.getUser().getId());
        assertEquals(code, offered.getTicket().getCode());
        // An invite decoded from a push is only offered: no user is stored under its code yet.
        assertNull(sdk.getUserManager().findUserByInviteCode(code));
        assertEquals("[65542/0x1]", pushes.toString());
        sdk.stop();
    }

    /**
     * n_data_value becomes a user message naming its sender; n_refresh of "user" reads
     * my profile again; n_echo answers the server; n_config stores the server's settings (its
     * nickname limit then trims my next nickname).
     */
    @Test
    public void dataRefreshEchoAndConfigPushes()
    {
        GBriroto sender = TestSupport.startSdk("push-sender");
        String senderId = selfId(sender);
        sender.stop();
        UserEndpoints users = TestSupport.server().area(UserEndpoints.class);
        // Set on the server before the SDK starts; the SDK only takes it when the n_config push
        // below arrives.
        users.settings(TestSupport.API_KEY).put("max_nickname_length", 12L);

        GBriroto sdk = TestSupport.startSdk("push-data");
        GBrirotoPrivate sdkPrivate = (GBrirotoPrivate)sdk;
        Events events = new Events();
        sdk.addListener(events);
        Events pushes = listenToPushes(sdk);

        sdk.handleRemoteNotification("{\"type\":\"n_data_value\",\"id\":\"" + senderId
                + "\",\"data\":{\"t\":1700000000000,\"pid\":3,\"n\":\"eta\",\"v\":{\"minutes\":5}}}");
        // Checked at once, with no wait: the push entry is already recorded when
        // handleRemoteNotification returns.
        assertTrue(pushes.has(65542, 8));
        GUserMessage message = (GUserMessage)events.find(65538, 0x1000).extra;
        assertEquals(senderId, message.getUser().getId());
        assertEquals("eta", message.getMessage().getName());

        // Zero until the profile has been read; n_refresh with the user flag reads it, and the
        // unknown flag beside it is ignored.
        assertEquals(0, sdkPrivate.getConfigPrivate().getAccountCreationTime());
        sdk.handleRemoteNotification("{\"type\":\"n_refresh\",\"flags\":\"user,unknown\"}");
        assertTrue(waitFor(() -> 0 != sdkPrivate.getConfigPrivate().getAccountCreationTime()));

        // Echoing is switched on first; the server keeps each echoed data string under the user's
        // id.
        sdk.enablePushEchoing(true);
        sdk.handleRemoteNotification("{\"type\":\"n_echo\",\"data\":\"echo-1\"}");
        assertTrue(waitFor(() -> users.echoes(selfId(sdk)).contains("echo-1")));

        sdk.handleRemoteNotification("{\"type\":\"n_config\"}");
        assertTrue(waitFor(() -> 12 == sdk.getConfig().getMaximumNicknameLength()));
        // The server's settings are cleared once the SDK holds them, so the trimming below comes
        // from the stored config, not from a fresh read.
        users.settings(TestSupport.API_KEY).clear();
        // The server's limit applies to the next nickname change
        sdk.openUrl("https://briroto.com/?initial_nickname=Annabelle+Lee-Smith", 0, null);
        GUserPrivate self = (GUserPrivate)sdk.getUserManager().getSelf();
        assertTrue(waitFor(() -> self.isNicknameSynced()));
        // The link's 19-character nickname (its '+' decodes to a space) is cut to the first 12
        // characters allowed by the stored limit.
        assertEquals("Annabelle Le", self.getNickname());
        // One entry per handled push, in the order the pushes were sent.
        assertEquals("[65542/0x8, 65542/0x10, 65542/0x20, 65542/0x80]", pushes.toString());
        sdk.stop();
    }

    /**
     * A second recorder on the notification center, kept apart from the SDK-level events.
     */
    private static Events listenToPushes(GBriroto sdk)
    {
        Events pushes = new Events();
        ((GBrirotoPrivate)sdk).getNotificationCenter().addListener(pushes);
        return pushes;
    }

    /**
     * Reads the account id of the running SDK's own user.
     */
    private static String selfId(GBriroto sdk)
    {
        return sdk.getUserManager().getSelf().getId();
    }
}
