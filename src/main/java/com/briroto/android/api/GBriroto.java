package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GSmsProvider;

/**
 * The SDK object an app creates through BrirotoFactory.createBriroto; sends platform events on
 * listener 1. The option setters take effect only before start().
 */
public interface GBriroto extends GEventSink
{
    // Lifecycle

    /**
     * Replaces the handler the SDK runs on; ignored once started or for null.
     */
    void setHandler(GHandler handler);

    GHandler getHandler();

    /**
     * The SDK's corrected time in milliseconds.
     */
    long getTime();

    /**
     * Starts the SDK once; a stopped instance cannot start again.
     */
    void start();

    /**
     * After stop, start has no effect; a new instance is needed to run the SDK again.
     */
    void stop();

    boolean isStarted();

    boolean isFirstLaunch();

    /**
     * Counts a foreground (true) or background (false) reference; returns the count, -1 when not
     * started.
     */
    int setActive(boolean active);

    boolean isActive();

    /**
     * Checks that the host app declares what the SDK needs.
     */
    void verify();

    String getApiVersion();

    String getApiVersionFull();

    void onLowMemory();

    // Options

    void setEtaMode(int etaMode);

    void setExpireOnArrival(int arrivalTime);

    void setRestoreHistory(boolean restoreHistory);

    void setHistoryLookback(long time);

    void allowSiblingTickets(boolean siblingTicketsAllowed);

    void enablePrivateGroups(boolean privateGroupsEnabled);

    void enableInviteViewersTracking(boolean enabled);

    void enableAccountSharing(boolean enable);

    void enableApplicationsManager(boolean enable);

    void enableSmsScraping(boolean enabled);

    /**
     * Modes 1 and 3 are always accepted, mode 2 only when the device can send SMS.
     */
    void setSmsSendMode(int smsSendMode);

    void setBrand(String brand);

    void enablePushEchoing(boolean pushEchoing);

    void setBuildName(String buildName);

    // Account

    /**
     * Keeps the account profile to log in with at start; false once started or when an account
     * exists.
     */
    boolean login(GPrimitive accountProfile);

    /**
     * Before start and without an account, a sink that reports the confirmation on listener 20;
     * otherwise null. The type must equal the profile's "type".
     */
    GEventSink confirmAccount(String type, GPrimitive accountProfile);

    /**
     * Wipes the account and stored data; false once started.
     */
    boolean logout();

    /**
     * While this is true, login() returns false and confirmAccount returns null.
     */
    boolean hasUserAccount();

    // Managers

    GConfig getConfig();

    GBatteryManager getBatteryManager();

    GLocationManager getLocationManager();

    GNetworkManager getNetworkManager();

    GUserManager getUserManager();

    GHistoryManager getHistoryManager();

    GGroupManager getGroupManager();

    GFavoritesManager getFavoritesManager();

    GLinkedAccountsManager getLinkedAccountsManager();

    GPairingManager getPairingManager();

    GApplicationsManager getApplicationsManager();

    GDirectionsManager getDirectionsManager();

    GTriggersManager getTriggersManager();

    GPlaceSearchEngine getPlaceSearchEngine();

    GHandoffManager getHandoffManager();

    GCardManager getCardManager();

    GSmsProvider getSmsProvider();

    // Tickets and invites

    boolean sendTicket(GTicket ticket);

    void requestTicket(GTicket ticket);

    GTicket viewTicket(GUserTicket userTicket);

    /**
     * Applies the invite codes and settings found in a link or text; events go out under id 65538.
     */
    boolean openUrl(String message, int flags, GInvite invite);

    /**
     * Decodes an invite code; the returned sink reports the result on listener 2.
     */
    GEventSink decodeInvite(String code, int flags);

    GEventSink decodeInvite(String code, int flags, GInvite invite);

    GArray<String> extractInviteCodes(String message);

    /**
     * 0 for an empty or invalid code.
     */
    int getInviteAspect(String code);

    boolean compareInviteCodes(String code1, String code2);

    String cleanupInviteCode(String code);

    /**
     * An image that a queued job fills in later, or null when not started and authenticated.
     */
    GImage createInviteSnapshot(String code, GPrimitive style, GPrimitive marker);

    // Push

    void registerDeviceToken(String token);

    void registerDeviceToken(String type, String token);

    void unregisterDeviceToken();

    void unregisterDeviceToken(String type);

    boolean hasValidDeviceToken();

    void handleRemoteNotification(String packets);

    void handleRemoteNotification(String packets, String activityClass);

    // Location sharing

    void addLocation(GLocation location);

    void declineLocation(GLocation location);

    boolean isSharing();

    boolean isSharingSiblings();

    /**
     * Whether to post now: the battery is fine and something is shared, watched or waiting; also
     * turns location on or off to match.
     */
    boolean okToPost();

    /**
     * okToPost makes the same change, turning location on or off.
     */
    void startStopLocation();

    /**
     * setSmsSendMode accepts mode 2 only when the device can send SMS.
     */
    int canDeviceSendSms();

    // Events and logging

    /**
     * The sinks, among those this SDK object reaches, that the listener is added to.
     */
    GArray<GEventSink> findSinks(GEventListener listener);

    /**
     * Levels 1 to 7; other values are ignored.
     */
    void overrideLoggingLevels(int fileLevel, int debugLevel);

    void overrideDebugLoggingLevel(int level);

    void overrideFileLoggingLevel(int level);

    int getDebugLoggingLevel();

    int getFileLoggingLevel();

    String getLogFile();

    void showDebugView();
}
