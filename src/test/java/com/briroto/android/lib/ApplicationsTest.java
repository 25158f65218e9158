/*
 * Exercises the applications manager of an SDK started with that manager enabled. One test takes
 * the catalog's only app, which is neither installed nor installable, and checks that sending an
 * invite through it raises 14/8 and starts no activity. The other adds a share-intent app to the
 * manager's list, shows it becomes installed and sendable only once Robolectric's package manager
 * holds its package, then checks the started intent. Both first send a ticket carrying the invite
 * (sendTicket) so the invite has its server URL before send is called.
 */
package com.briroto.android.lib;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GApplication;
import com.briroto.android.api.GApplicationsManager;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.testing.TestSupport.Events;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.briroto.android.testing.TestSupport.context;
import static com.briroto.android.testing.TestSupport.startSdk;
import static com.briroto.android.testing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Invites sent through other apps: the applications manager, its catalog and the intents.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationsTest
{
    @Test
    public void theCatalogsAppIsListedAndDeliversAnInviteItself()
    {
        GBriroto briroto = startSdk("apps", b -> b.enableApplicationsManager(true));
        GApplicationsManager apps = briroto.getApplicationsManager();
        // The catalog is expected to hold exactly one app, so index 0 below is that app.
        assertEquals(1, apps.getApplications().length());
        GApplication app = apps.getApplications().at(0);
        assertEquals("messagext", app.getId());
        // Neither installed nor installable, yet the send below must still succeed.
        assertFalse(apps.isInstalled(app) || apps.canInstall(app));

        GInvite invite = app.createInvite();
        GTicket ticket = sendTicket(briroto, invite);
        Events events = new Events();
        apps.addListener(events);
        // Launch mode "none": the app takes the invite without an intent
        assertTrue(apps.send(ticket, invite));
        // Checked without waiting, so the 14/8 event must already have arrived when send returns.
        assertTrue(events.has(14, 8));
        assertNull(shadowOf((Application)context()).getNextStartedActivity());
        briroto.stop();
    }

    @Test
    public void anAppIsInstalledOnceThePackageManagerHasItAndGetsTheInviteUrlInItsText()
    {
        GBriroto briroto = startSdk("apps", b -> b.enableApplicationsManager(true));
        GApplicationsManager apps = briroto.getApplicationsManager();
        // An app of the kind the catalog holds, sent to through a share intent
        AppInfoImpl chat = new AppInfoImpl();
        chat.setSubtype("chat");
        chat.setName("Chat");
        chat.setInstallPackage("com.example.chat");
        chat.setLaunchMode("activity");
        chat.setLaunchAction(Intent.ACTION_SEND);
        chat.setLaunchPackage("com.example.chat");
        chat.setLaunchMimeType("text/plain");
        // The final assertion expects %URL% to be filled with the invite's URL.
        chat.addLaunchArgument(1, Intent.EXTRA_TEXT, "Follow me: %URL%");
        ((GVector<GApplication>)apps.getApplications()).addElement(chat);

        GInvite invite = chat.createInvite();
        // While the package manager lacks com.example.chat, the app counts as not installed and
        // the invite as not sendable.
        assertFalse(apps.isInstalled(chat) || apps.canSend(invite));
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.chat";
        // Registers the package in Robolectric's shadow package manager; after this the same two
        // checks must report true.
        shadowOf(context().getPackageManager()).installPackage(installed);
        assertTrue(apps.isInstalled(chat) && apps.canSend(invite));

        GTicket ticket = sendTicket(briroto, invite);
        assertTrue(apps.send(ticket, invite));
        // The intent send launched; null here would mean no activity was started.
        Intent intent = shadowOf((Application)context()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("com.example.chat", intent.getPackage());
        // Template values go in URL-encoded
        assertEquals("Follow me: " + Helpers.urlEncode(invite.getUrl()), intent.getStringExtra(Intent.EXTRA_TEXT));
        briroto.stop();
    }

    /**
     * Sends a ticket with the invite and waits for the server to give the invite its URL.
     */
    private static GTicket sendTicket(GBriroto briroto, GInvite invite)
    {
        // A one-hour ticket (3600000 ms) with a message and no third argument.
        GTicket ticket = BrirotoFactory.createTicket(3600000, "On my way", null);
        ticket.addInvite(invite);
        briroto.sendTicket(ticket);
        // The invite gets its URL only after the server handles the ticket, and the second test
        // builds its expected intent text from that URL.
        assertTrue(waitFor(() -> null != invite.getUrl()));
        return ticket;
    }
}
