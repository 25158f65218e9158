package com.briroto.android.lib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GApiStatus;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardTicketBuilder;
import com.briroto.android.api.GChronoTrigger;
import com.briroto.android.api.GEtaTrigger;
import com.briroto.android.api.GGeoTrigger;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrackBuilder;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

/**
 * Creates the SDK object and the parts of the core SDK that other packages build.
 */
public class LibFactory
{
    public static GCalendarEvent createCalendarEvent(String title, boolean allDay, long start, String location, GInvite organizer, GVector<GInvite> attendees)
    {
        return new CalendarEvent(title, allDay, start, location, organizer, attendees);
    }

    public static GCardPrivate createCard()
    {
        return new CardImpl();
    }

    /**
     * A card named name, of the server's default type, with its self member; a phone number gets
     * an SMS invite (type 3), sent once the card exists on the server.
     */
    public static GCard createNewCard(String name, String phoneNumber)
    {
        GCardPrivate card = createCard();
        card.setName(name);
        card.addMember(createCardMember());
        if (!Helpers.isEmpty(phoneNumber))
        {
            // An SMS invite needs an address, so it is made only when a number is given.
            card.sendCardInvite(BrirotoFactory.createCardInvite(BrirotoFactory.createInvite(3, null, phoneNumber)));
        }
        return card;
    }

    public static GCardMemberPrivate createCardMember()
    {
        return new CardMemberImpl();
    }

    static GCardMemberDescriptorPrivate createCardMemberDescriptor()
    {
        return new CardMemberDescriptorImpl();
    }

    /**
     * @param aspect 1 a shared ticket, 2 a request
     */
    public static GCardTicketPrivate createCardTicket(int aspect)
    {
        return new CardTicketImpl(aspect);
    }

    public static GCardTicketBuilder createCardTicketBuilder(int aspect)
    {
        return new CardTicketBuilderImpl(aspect);
    }

    public static GCardInvitePrivate createCardInvite()
    {
        return new CardInviteImpl();
    }

    static GCardMemberTicketPrivate createCardMemberTicket()
    {
        return new CardMemberTicketImpl();
    }

    static GCardEventPrivate createCardEvent()
    {
        return new CardEventImpl();
    }

    public static GGroupMemberPrivate createGroupMember(GUserPrivate user, GTicketPrivate ticket)
    {
        return new GroupMemberImpl(user, ticket);
    }

    // Regions and triggers

    /**
     * A circular region of unknown accuracy; the radius is in meters.
     */
    public static GRegion createRegion(double latitude, double longitude, double radius, String id)
    {
        // The fourth argument is the accuracy, left at 0.
        return new RegionImpl(latitude, longitude, radius, 0.0, id);
    }

    /**
     * @param once whether the trigger sends its ticket when it fires and is then removed; without
     *             it the trigger stays armed and only reports its activation
     * @param regionAction 1 fires on entering the region, 2 on leaving it
     */
    public static GGeoTrigger createGeoTrigger(String name, boolean once, GTicket ticket, GLatLng center, double radius, int regionAction)
    {
        return new RegionTrigger(name, once, ticket, center, radius, regionAction);
    }

    /**
     * @param once as for createGeoTrigger
     * @param time when to fire, in milliseconds of GBriroto.getTime()
     */
    public static GChronoTrigger createChronoTrigger(String name, boolean once, GTicket ticket, long time)
    {
        return new CardChronoTrigger(name, once, ticket, time);
    }

    /**
     * @param once as for createGeoTrigger
     * @param eta the threshold in milliseconds
     * @param etaMode 1 fires when the ETA of etaTicket falls to the threshold, 2 when it rises
     *                above it
     */
    public static GEtaTrigger createEtaTrigger(String name, boolean once, GTicket ticket, long eta, int etaMode, GTicket etaTicket)
    {
        return new EtaTrigger(name, once, ticket, eta, etaMode, etaTicket);
    }

    public static GUserPrivate createUser()
    {
        return new UserImpl();
    }

    /**
     * An image that shows the given drawable at once (loaded, state 2).
     */
    public static GImage createImage(GDrawable drawable)
    {
        AppIconImage image = new AppIconImage();
        image.setDrawable((GDrawablePrivate)drawable);
        // Only a real drawable counts as loaded. A null drawable leaves the image in state 0.
        image.setState((null != drawable) ? 2 : 0);
        return image;
    }

    // The SDK object

    /**
     * The SDK for an app, on the server its manifest names (see getServerHost). The app's version
     * is read from its package, so appVersion is not kept; name prefixes the SDK's files.
     */
    public static GBriroto createBriroto(Context context, String apiKey, String appVersion, String name)
    {
        // appVersion is not passed on, and name becomes the prefix.
        return createBriroto(HalFactory.createContextHolder(context), getServerHost(context), apiKey, name);
    }

    public static GBrirotoPrivate createBriroto(GContextHolder contextHolder, String server, String apiKey, String prefix)
    {
        return new BrirotoImpl(contextHolder, server, apiKey, prefix);
    }

    // Transport: handler, job queue, config, API status and the server host setting

    public static GHandler createHandler()
    {
        return HalFactory.createHandler();
    }

    /**
     * A job queue, not yet started, completing its jobs on the given handler.
     */
    public static GJobQueue createJobQueue(GHandler handler)
    {
        return new JobQueueImpl(handler);
    }

    /**
     * An empty config; load fills it.
     */
    public static GConfigPrivate createConfig()
    {
        return new ConfigImpl();
    }

    /**
     * Checks the status of the server the app names in its manifest (see getServerHost); the key
     * is not needed for that.
     */
    public static GApiStatus createApiStatus(String apiKey)
    {
        // The server comes from the running application, because no context is given here.
        return new ApiStatusChecker(getServerHost(null));
    }

    /**
     * The host (and port) of the SDK's server, which the app gives in its manifest:
     * {@code <meta-data android:name="com.briroto.android.SERVER" android:value="host[:port]"/>}
     * in its application element. Read once, from the given context or, without one, from the
     * running application; null when the app names no server.
     */
    static synchronized String getServerHost(Context context)
    {
        // Only a found host is cached. While the manifest names none, every call reads it again
        // and logs again.
        if (null == _serverHost)
        {
            try
            {
                // Any failure of this reflective lookup is caught below and leaves the host null.
                if (null == context)
                {
                    // No public API hands out the application without a context
                    context = (Context)Class.forName("android.app.ActivityThread")
                            .getMethod("currentApplication").invoke(null);
                }
                if (null != context)
                {
                    ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                            context.getPackageName(), PackageManager.GET_META_DATA);
                    // metaData is null when the application element has no meta-data at all.
                    if (null != info.metaData)
                    {
                        // Bundle.getString yields null when the value was stored as another type,
                        // as Android does for a value that reads as a number.
                        _serverHost = info.metaData.getString(SERVER_HOST_KEY);
                    }
                }
            }
            catch (Exception e)
            {
                Debug.ex(e, false);
            }
            if (null == _serverHost)
            {
                Debug.log(5, "[LibFactory] no " + SERVER_HOST_KEY + " meta-data in the app's manifest");
            }
        }
        return _serverHost;
    }

    private static final String SERVER_HOST_KEY = "com.briroto.android.SERVER";
    private static String _serverHost;

    /**
     * A new ticket (state 1), or with self set, the self user's live ticket.
     */
    public static GTicketPrivate createTicket(boolean self)
    {
        return new SelfTicketImpl(self);
    }

    /**
     * An invite of the given type to name at address; null when the type needs an address and
     * none is given.
     */
    public static GInvitePrivate createInvite(int type, String name, String address)
    {
        return createInvite(type, null, name, address);
    }

    public static GInvitePrivate createInvite(int type, String subtype, String name, String address)
    {
        // A type that needs an address gets null rather than an invite with no recipient.
        return (isAddressRequired(type) && Helpers.isEmpty(address)) ? null : new Invite(type, subtype, name, address);
    }

    public static GPlacePrivate createPlace(double latitude, double longitude, String name)
    {
        return new Destination(latitude, longitude, name);
    }

    public static GTrackBuilder createTrackBuilder()
    {
        return new TrackImpl();
    }

    /**
     * An empty track.
     */
    public static GTrackPrivate createTrack()
    {
        return new TrackImpl();
    }

    /**
     * The invite type an address looks like: 2 email (it has an '@'), 3 SMS (a phone number:
     * digits with at most spaces, dashes, dots, parentheses and a leading '+'), else 0.
     */
    public static int guessInviteType(String address)
    {
        String trimmed = Helpers.safeTrim(address);
        if (Helpers.isEmpty(trimmed))
        {
            return 0;
        }
        // The '@' must not be the first character, so "@name" is not taken as an email.
        if (trimmed.indexOf('@') > 0)
        {
            return 2;
        }
        int digits = 0;
        for (int i = 0, n = trimmed.length(); i < n; ++i)
        {
            char c = trimmed.charAt(i);
            if ((c >= '0') && (c <= '9'))
            {
                ++digits;
            }
            else if (((' ' != c) && ('-' != c) && ('.' != c) && ('(' != c) && (')' != c)) && !(('+' == c) && (0 == i)))
            {
                return 0;
            }
        }
        // At least three digits are needed. For example, "+1 (555) 010-0199" has 11 digits and
        // gives 3, "12" gives 0, and "1a" already gave 0 above.
        return (digits >= 3) ? 3 : 0;
    }

    /**
     * Account, email, SMS, group and share invites go to an address.
     */
    public static boolean isAddressRequired(int type)
    {
        // In InviteRules terms these are account, email, sms, group and share.
        return (1 == type) || (2 == type) || (3 == type) || (7 == type) || (8 == type);
    }
}
