package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;

/**
 * Adds the SDK's internal parts and settings to the SDK object, for the code inside the SDK.
 */
public interface GBrirotoPrivate extends GBriroto
{
    String getApiKey();

    /**
     * A relative log url is appended to this after UrlParser.prepareBaseUrlServer.
     */
    String getBaseUrl();

    /**
     * The prefix of the SDK's file and keychain names.
     */
    String getPrefix();

    GContextHolder getContextHolder();

    /**
     * The profile given to login(), read at start.
     */
    GPrimitive getAccountProfile();

    String getAccessToken();

    int getEtaMode();

    boolean areSiblingTicketsAllowed();

    boolean isHistoryRestored();

    /**
     * How far back (ms) the ticket history goes; -1 for no limit.
     */
    long getHistoryLookback();

    /**
     * The brand put on invites that have none (null for none).
     */
    String getBrand();

    boolean isInviteViewersTrackingEnabled();

    boolean isAccountSharingEnabled();

    boolean isApplicationsManagerEnabled();

    boolean arePrivateGroupsEnabled();

    boolean isPushEchoingEbabled();

    GCorrectedTime getCorrectedTime();

    /**
     * Holds the log url and upload frequency that diagnostics read on every run.
     */
    GConfigPrivate getConfigPrivate();

    /**
     * Runs the API endpoints; its access token also authorizes the diagnostics log upload.
     */
    GServerPost getServerPost();

    /**
     * Null while not started.
     */
    GJobQueue getJobQueue();

    GTicketProtocol getTicketProtocol();

    GNotificationCenter getNotificationCenter();

    /**
     * Its logEvent may be called from any thread.
     */
    GDiagnosticsManager getDiagnosticsManager();

    GImageCache getImageCache();

    GRecipientsManager getRecipientsManager();

    GPlacesManager getPlacesManager();

    GMessagesManager getMessagesManager();

    /**
     * Null while not started.
     */
    GMessageCenter getMessageCenter();

    GWifiManager getWifiManager();

    GLocationManagerPrivate getLocationManagerPrivate();

    GDirectionsManagerPrivate getDirectionsManagerPrivate();

    GUserManagerPrivate getUserManagerPrivate();

    GCardManagerPrivate getCardManagerPrivate();
}
