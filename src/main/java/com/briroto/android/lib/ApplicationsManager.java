/*
 * Manages a catalog of messaging applications and sends invites through them using a platform
 * invocation agent. When the manager is enabled, start keeps the briroto object, creates the
 * invocation agent from its context, builds the catalog with ApplicationCatalog and announces each
 * entry to listeners. stop drops all three, and the query methods check _briroto first. send
 * matches the invite's subtype against application ids, builds an intent according to the
 * application's launch mode, and fills placeholders in its strings from the ticket and invite.
 * Listener registration and the context store are delegated to one CommonSink.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GApplication;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GIntent;
import com.briroto.android.hal.GInvocationAgent;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class ApplicationsManager implements GApplicationsManagerPrivate
{
    @Override
    public GArray<GApplication> getApplications()
    {
        return applications;
    }

    @Override
    public boolean isInstalled(GApplication application)
    {
        boolean result = false;
        if ((null != _briroto) && (null != application))
        {
            GApplicationPrivate pa = (GApplicationPrivate)application;
            // The intent carries the install package and the install scheme. The invocation agent
            // decides whether that counts as installed.
            GIntent test_intent = HalFactory.createIntent();
            test_intent.setPackage(pa.getInstallPackage());
            test_intent.setData(pa.getInstallScheme());
            result = invocationAgent.isInstalled(test_intent);
        }
        return result;
    }

    @Override
    public boolean canInstall(GApplication application)
    {
        boolean result = false;
        if ((null != _briroto) && (null != application))
        {
            GApplicationPrivate pa = (GApplicationPrivate)application;
            // Only checks that there is somewhere to install from. The invocation agent is not
            // consulted, so true does not mean install will succeed.
            if (!Helpers.isEmpty(pa.getInstallPackage()) || !Helpers.isEmpty(pa.getInstallUri()))
            {
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean install(GApplication application)
    {
        boolean result = false;
        if ((null != _briroto) && (null != application))
        {
            GApplicationPrivate pa = (GApplicationPrivate)application;
            GIntent install_intent = HalFactory.createIntent();
            install_intent.setPackage(pa.getInstallPackage());
            // Unlike isInstalled, the data here is the install URI, not the install scheme.
            install_intent.setData(pa.getInstallUri());
            result = invocationAgent.install(install_intent);
        }
        return result;
    }

    @Override
    public boolean canSend(GInvite invite)
    {
        boolean result = false;
        if ((null != _briroto) && (null != invite))
        {
            // An invite is sendable only when its subtype names a catalog entry and that entry
            // reports as installed. An unknown subtype gives false.
            GApplication applications = findApplication(invite.getSubtype());
            if (null != applications)
            {
                result = isInstalled(applications);
            }
        }
        return result;
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // When disabled, _briroto stays null, so every other public call returns false or null.
        if (briroto.isApplicationsManagerEnabled())
        {
            _briroto = briroto;

            invocationAgent = HalFactory.createInvocationAgent(_briroto.getContextHolder().getContext());

            applications = ApplicationCatalog.buildApplications(_briroto);

            int count = applications.size();
            for (int i = 0; i < count; ++i)
            {
                GApplication pi = applications.elementAt(i);
                // Posts event type 14 with code 1 once per catalog entry, in catalog order.
                eventsOccurred(_briroto, 14, 1, pi);
            }
        }
    }

    @Override
    public void stop()
    {
        // Unregister manager.
        applications = null;
        // Listeners and context entries held by the sink are left in place, so registrations
        // survive a stop and a later start.
        invocationAgent = null;
        _briroto = null;
    }

    @Override
    public boolean send(GTicket ticket, GInvite invite) {
        if (null == _briroto) {
            return false;
        }

        // The cast relies on catalog entries being GApplicationPrivate, which holds for the
        // AppInfoImpl entries ApplicationCatalog creates.
        GApplicationPrivate applicationPrivate = (GApplicationPrivate) findApplication(invite.getSubtype());
        if (null == applicationPrivate) {
            return false;
        }

        // Send through the application.
        boolean result = false;
        // Dispatch by launch mode. "activity" and "broadcast" use the argument-driven intent, and
        // "uri" uses the templated URI intent. "none" succeeds without launching anything, and any
        // other mode leaves result false.
        String mode = applicationPrivate.getLaunchMode();
        if (mode.equals("activity")) {
            GIntent send_intent = buildLaunchIntent(applicationPrivate, ticket, (GInvitePrivate) invite);
            if (null == send_intent) {
                return false;
            }

            result = invocationAgent.startActivity(send_intent);
        } else if (mode.equals("broadcast")) {
            GIntent send_intent = buildLaunchIntent(applicationPrivate, ticket, (GInvitePrivate) invite);
            if (null == send_intent) {
                return false;
            }

            result = invocationAgent.sendBroadcast(send_intent);
        } else if (mode.equals("uri")) {
            GIntent send_intent = buildUriIntent(applicationPrivate, ticket, (GInvitePrivate) invite);
            if (null == send_intent) {
                return false;
            }

            result = invocationAgent.startActivity(send_intent);
        } else if (mode.equals("none")) {
            // The iMessage extension entry uses this mode, so send reports success and fires the
            // sent event without any launch.
            result = true;
        }

        if (result) {
            // Event type 14 with code 8 is posted only after a successful send, with the
            // application as extra.
            eventsOccurred(_briroto, 14, 8, applicationPrivate);
        }

        return result;
    }

    @Override
    public GPerson createApplicationPerson(GInvitePrivate invite)
    {
        // An invite that already names a person wins. Otherwise a local person is made from the
        // matched application's name and icon, or null is returned when the subtype matches no
        // entry.
        GPerson inviteePerson = invite.getPerson();
        if (null != inviteePerson)
        {
            return inviteePerson;
        }

        GApplication applications = findApplication(invite.getSubtype());
        if (null == applications)
        {
            return null;
        }

        return new PersonLocal(applications.getName(), applications.getIcon());
    }

    private GIntent buildLaunchIntent(GApplicationPrivate application, GTicket ticket, GInvitePrivate invite)
    {
        // Each launch field is copied exactly as the application returns it, so a missing field is
        // passed on rather than defaulted.
        GIntent launch_intent = HalFactory.createIntent();
        launch_intent.setAction(application.getLaunchAction());
        launch_intent.setPackage(application.getLaunchPackage());
        launch_intent.setClassName(application.getLaunchClassName());
        launch_intent.setType(application.getLaunchMimeType());
        launch_intent.setFlags(application.getLaunchFlags());

        GArray<GMethodArgument> method_args = application.getLaunchArguments();
        int count = method_args.length();
        for (int i = 0; i < count; ++i)
        {
            GMethodArgument argument = (GMethodArgument)method_args.at(i);
            // Types outside 1 to 6 match no case in the switch below and add nothing.
            int type = argument.getType();
            String key = argument.getName();
            String value = argument.getValue();
            // Arguments with an empty name or value are skipped rather than added as empty extras.
            if (Helpers.isEmpty(key) || Helpers.isEmpty(value))
            {
                continue;
            }

            // Argument types: 1 string, 2 int, 3 long, 4 float, 5 double, 6 boolean.
            switch(type)
            {
                case 1:
                    // Only string arguments go through template filling. Numeric and boolean
                    // values are parsed literally.
                    String str = fillTemplate(value, ticket, invite);
                    launch_intent.putExtra(key, str);
                    break;

                case 2:
                    // The cast keeps only the low 32 bits of the parsed long, so 4294967297
                    // becomes 1.
                    int i_val = (int)Helpers.toLong(value);
                    launch_intent.putExtra(key, i_val);
                    break;

                case 3:
                    long l_val = Helpers.toLong(value);
                    launch_intent.putExtra(key, l_val);
                    break;

                case 4:
                    float f_val = (float)Helpers.toDouble(value);
                    launch_intent.putExtra(key, f_val);
                    break;

                case 5:
                    double d_val = Helpers.toDouble(value);
                    launch_intent.putExtra(key, d_val);
                    break;

                case 6:
                    // Only "true", in any letter case, gives true. Values such as "yes" or "1"
                    // give false.
                    boolean b_val = value.equalsIgnoreCase("true");
                    launch_intent.putExtra(key, b_val);
                    break;
            }
        }

        return launch_intent;
    }


    private GIntent buildUriIntent(GApplicationPrivate application, GTicket ticket, GInvitePrivate invite)
    {
        String launch_uri = null;
        // When the invite names a person, the direct launch URI is tried first, with %PERSON_ID%
        // replaced by the person's id. If that leaves nothing, the general launch URI is used.
        // With neither, the method returns null and send fails.
        GPerson person = invite.getPerson();
        if (null != person)
        {
            launch_uri = application.getLaunchUriDirect();
            if (!Helpers.isEmpty(launch_uri))
            {
                launch_uri = replacePersonId(launch_uri, person);
            }
        }
        if (Helpers.isEmpty(launch_uri))
        {
            launch_uri = application.getLaunchUri();
            if (Helpers.isEmpty(launch_uri))
            {
                return null;
            }
        }

        // Templating runs after the person id is substituted, so both kinds of URI receive the
        // same placeholders.
        launch_uri = fillTemplate(launch_uri, ticket, invite);

        GIntent launch_intent = HalFactory.createIntent();
        launch_intent.setAction(application.getLaunchAction());
        launch_intent.setPackage(application.getLaunchPackage());
        launch_intent.setClassName(application.getLaunchClassName());
        launch_intent.setType(application.getLaunchMimeType());
        launch_intent.setFlags(application.getLaunchFlags());
        // The filled URI becomes the intent's data. The other fields are copied exactly as in
        // buildLaunchIntent.
        launch_intent.setData(launch_uri);

        return launch_intent;
    }

    private GApplication findApplication(String subtype)
    {
        if ((null != applications) && !Helpers.isEmpty(subtype))
        {
            int count = applications.size();
            for (int i = 0; i < count; ++i)
            {
                GApplication pi = applications.elementAt(i);
                // A linear scan returns the first entry whose id equals the subtype. A null or
                // empty subtype, or no catalog, gives null.
                if (subtype.equals(pi.getId()))
                {
                    return pi;
                }
            }
        }
        return null;
    }


    private String replacePersonId(String str, GPerson person)
    {
        str = str.replace(Helpers.staticString("%PERSON_ID%"), Helpers.toString(person.getId()));
        return str;
    }

    private String fillTemplate(String str, GTicket ticket, GInvite invite)
    {
        if (null != ticket)
        {
            str = replaceEncoded(str, Helpers.staticString("%MESSAGE%"), ticket.getMessage());
            // The return URI is generated only when the placeholder occurs, which skips that work
            // for templates that don't use it.
            if (-1 != str.indexOf("%GLY_ARGS%", 0))
            {
                String sarg = UrlGenerator.generateReturnUri(_briroto, false, '&', ticket, null, null);
                str = str.replace(Helpers.staticString("%GLY_ARGS%"), sarg);
            }
        }

        // %TYPE% and %GLY_ARGS% are inserted unencoded, while the message and invite fields go
        // through replaceEncoded. Without a ticket, %MESSAGE% and %GLY_ARGS% stay in the string.
        str = str.replace(Helpers.staticString("%TYPE%"), InviteRules.typeToString(invite.getType()));
        str = replaceEncoded(str, Helpers.staticString("%SUBTYPE%"), invite.getSubtype());
        str = replaceEncoded(str, Helpers.staticString("%NAME%"), invite.getName());
        str = replaceEncoded(str, Helpers.staticString("%ADDRESS%"), invite.getAddress());
        str = replaceEncoded(str, Helpers.staticString("%CODE%"), invite.getCode());
        str = replaceEncoded(str, Helpers.staticString("%URL%"), invite.getUrl());
        str = replaceEncoded(str, Helpers.staticString("%TEXT%"), invite.getText());
        return str;
    }

    private static String replaceEncoded(String str, String key, String value)
    {
        // The value passes through safeStr before URL encoding, and String.replace substitutes
        // every occurrence of the key.
        value = Helpers.safeStr(value);
        value = Helpers.urlEncode(value);
        str = str.replace(key, value);
        return str;
    }


    ///////////////////
    // Event handling
    ///////////////////

    @Override
    public boolean addListener(GEventListener listener)
    {
        // Every listener and context call delegates to the CommonSink created with the label
        // "Ticket".
        return listeners.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return listeners.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return listeners.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        // The event source passed on is this manager wrapped by Helpers.wrapThis.
        listeners.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, extra);
    }


    ////////////////
    // Context API
    ////////////////

    @Override
    public boolean hasContext(long key)
    {
        return listeners.hasContext(key);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        listeners.associateContext(key, context);
    }

    @Override
    public Object getContext(long key)
    {
        return listeners.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        listeners.clearContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return listeners.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink receiver)
    {
        listeners.deriveContext(receiver);
    }


    // Member variables.
    private      GInvocationAgent    invocationAgent;
    /**
     * Like invocationAgent and _briroto, this field is null until start runs with the manager
     * enabled, and null again after stop.
     */
    private      GVector<GApplication>       applications;
    private      GBrirotoPrivate              _briroto;
    private      CommonSink          listeners = new CommonSink(Helpers.staticString("Ticket"));
}
