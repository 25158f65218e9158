package com.briroto.android.api;

import android.content.Context;

import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.lib.GCardInvitePrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.lib.LinkedAccountsManager;

/**
 * Factory for Briroto objects. Used to create the {@link GBriroto}.
 */
public abstract class BrirotoFactory
{
    /**
     * Builds the status object for the given API key; the lock is the class monitor shared with
     * createBriroto.
     */
    public synchronized static GApiStatus createApiStatus(String apiKey)
    {
        return LibFactory.createApiStatus(apiKey);
    }

    /**
     * Creates the main Briroto object that ties everything together, without a session name.
     *
     * @return A {@link GBriroto} object that can be used to start making calls into the
     *         Briroto SDK.
     */
    public synchronized static GBriroto createBriroto(Context context, String apiKey, String appVersion)
    {
        // Passes a null session name; the cast picks the four-argument overload.
        return createBriroto(context, apiKey, appVersion, (String)null);
    }

    /**
     * Creates the main Briroto object that ties everything together. If the service already
     * holds a Briroto object, that one is returned instead.
     *
     * @return A {@link GBriroto} object that can be used to start making calls into the Briroto SDK.
     */
    public synchronized static GBriroto createBriroto(Context context, String apiKey, String appVersion, String name)
    {
        // The check and the creation run under the class lock, so concurrent factory callers
        // cannot both see no instance and each create one. When the service already holds an
        // instance, that instance is returned and every argument, including name, is ignored.
        return (BrirotoService._briroto != null) ? BrirotoService._briroto : LibFactory.createBriroto(context, apiKey, appVersion, name);
    }

    /**
     * Creates an invite object that can be used for creating / sending an invite.
     */
    public static GInvite createInvite(int inviteType, String userType, String userId)
    {
        // inviteType and userType are forwarded unchanged, with no checks at this level.
        return LibFactory.createInvite(inviteType, userType, userId);
    }
    /**
     * Creates an invite object with a message that can be used for creating / sending an invite.
     */
    public static GInvite createInvite(int inviteType, String userType, String userId, String message)
    {
        // Same as above, plus an initial message.
        return LibFactory.createInvite(inviteType, userType, userId, message);
    }

    /**
     * Creates a public invite object that can be used for creating / sending public invites to anyone.
     */
    public static GInvite createPublicInvite(String userId)
    {
        // 7 is the public invite type
        return LibFactory.createInvite(7, null, userId);
    }

    /**
     * Creates a new Ticket object with the given duration, message and destination.
     */
    public static GTicket createTicket(int duration, String message, GPlace destination)
    {
        // The false argument is passed straight to the library factory; the setters then fill in
        // the caller's values in turn.
        GTicketPrivate ticket = LibFactory.createTicket(false);
        ticket.setDuration(duration);
        ticket.setMessage(message);
        ticket.setDestination(destination);
        return ticket;
    }

    /**
     * Creates a new Ticket request object: the given ticket is set as the invite's request
     * ticket, and the invite is added to a new empty ticket.
     */
    public static GTicket createRequest(GTicket ticket, GInvite invite)
    {
        // This changes the caller's invite before the request ticket exists. If the request
        // creation below throws, the invite is left pointing at ticket.
        invite.setRequestTicket(ticket);
        // A request ticket has duration 0 and no message or destination; only the invite gives it
        // meaning.
        GTicket request = createTicket(0, null, null);
        request.addInvite(invite);
        return request;
    }

    /**
     * Creates a new Place object which can be used for setting a destination into a new
     * Ticket.
     */
    public static GPlace createPlace(double latitude, double longitude, String name)
    {
        // Latitude and longitude are passed as given, in degrees, with no range check here.
        return LibFactory.createPlace(latitude, longitude, name);
    }

    /**
     * Wraps a drawable as a Briroto image.
     */
    public static GImage createImage(GDrawable drawable)
    {
        return LibFactory.createImage(drawable);
    }

    /**
     * Creates the Facebook linked account profile object.
     */
    public static GPrimitive createFacebookAccountProfile(String token)
    {
        // Linked account profiles are built by LinkedAccountsManager; this factory only forwards
        // the credentials.
        return LinkedAccountsManager.createFacebookAccountProfile(token);
    }

    /**
     * Creates the Twitter linked account profile object.
     */
    public static GPrimitive createTwitterAccountProfile(String token, String secret, String id, String screenName)
    {
        return LinkedAccountsManager.createTwitterAccountProfile(token, secret, id, screenName);
    }

    /**
     * Creates the Evernote linked account profile object.
     */
    public static GPrimitive createEvernoteAccountProfile(String token)
    {
        return LinkedAccountsManager.createEvernoteAccountProfile(token);
    }

    /**
     * Creates the Google linked account profile object.
     */
    public static GPrimitive createGoogleAccountProfile(String token)
    {
        return LinkedAccountsManager.createGoogleAccountProfile(token);
    }

    /**
     * Creates the pairing code profile object.
     */
    public static GPrimitive createPairingCodeProfile()
    {
        return LinkedAccountsManager.createPairingCodeProfile();
    }

    /**
     * Creates the phone account profile object.
     */
    public static GPrimitive createPhoneAccountProfile(String phone)
    {
        return LinkedAccountsManager.createPhoneAccountProfile(phone);
    }

    /**
     * Creates the email account profile object.
     */
    public static GPrimitive createEmailAccountProfile(String email)
    {
        return LinkedAccountsManager.createEmailAccountProfile(email);
    }

    /**
     * Creates the server sided authorization google account profile object.
     */
    public static GPrimitive createGoogleServerAuthorizationProfile(String authCode)
    {
        return LinkedAccountsManager.createGoogleServerAuthorizationProfile(authCode);
    }

    /**
     * Creates a track builder.
     */
    public static GTrackBuilder createTrackBuilder()
    {
        // A new builder on every call.
        return LibFactory.createTrackBuilder();
    }

    /**
     * Creates a new geo trigger
     */
    public static GGeoTrigger createGeoTrigger(String name,
                                               boolean once,
                                               GTicket ticket,
                                               GLatLng center,
                                               double radius,
                                               int regionAction)
    {
        // radius and regionAction are forwarded unvalidated. once means the trigger is meant to
        // fire a single time.
        return LibFactory.createGeoTrigger(name, once, ticket, center, radius, regionAction);
    }

    /**
     * Creates a new time trigger
     */
    public static GChronoTrigger createChronoTrigger(String name,
                                                     boolean once,
                                                     GTicket ticket,
                                                     long time)
    {
        // time is forwarded as given, with no unit conversion.
        return LibFactory.createChronoTrigger(name, once, ticket, time);
    }

    /**
     * Creates a new eta trigger
     */
    public static GEtaTrigger createEtaTrigger(String name,
                                               boolean once,
                                               GTicket ticket,
                                               long eta,
                                               int etaMode,
                                               GTicket etaTicket)
    {
        // etaTicket is separate from ticket: the first is the one whose ETA is watched, and the
        // second is what the trigger acts on.
        return LibFactory.createEtaTrigger(name, once, ticket, eta, etaMode, etaTicket);
    }

    /**
     * Creates a new group card.
     */
    public static GCard createCard(String name, String phoneNumber)
    {
        // The phone number is passed as given, with no formatting.
        return LibFactory.createNewCard(name, phoneNumber);
    }

    /**
     * Creates a new group card ticket builder.
     */
    public static GCardTicketBuilder createCardTicketBuilder(int duration)
    {
        return LibFactory.createCardTicketBuilder(duration);
    }

    /**
     * Creates a card invite
     */
    public static GCardInvite createCardInvite(GInvite invite)
    {
        // The card invite is created empty and then wraps the caller's invite; the invite object
        // is attached, not copied, here.
        GCardInvitePrivate cardInvite = LibFactory.createCardInvite();
        cardInvite.setInvite(invite);
        return cardInvite;
    }
}
