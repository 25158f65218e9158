package com.briroto.android.lib;

import com.briroto.android.api.GConfig;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;

/**
 * Adds loading and saving, the stored accounts and tokens, server lists, log levels and the
 * server-tuned values to the config.
 */
public interface GConfigPrivate extends GConfig
{
    /**
     * Takes the instance the config runs under; load reads the stored values separately.
     */
    void start(GBrirotoPrivate briroto);

    void stop();

    /**
     * Reads the config file and the keychain named by keychainId for the given server and key.
     */
    void load(GContextHolder contextHolder, String keychainId, String urlBase, String apiKey);

    /**
     * Writes the current values to the config file.
     */
    void save();

    /**
     * There is no setter here; the first-launch state comes from load.
     */
    boolean isFirstLaunch();

    void setTicketSent(boolean value);

    boolean hasTicketBeenSent();

    void setAccountsLinked(boolean value);

    boolean areAccountsLinked();

    void setAccountCreationTime(long value);

    void setPrivateGroups(boolean value);

    boolean hasPrivateGroups();

    void setCardCreated(boolean value);

    boolean hasCardBeenCreated();

    void setCardPollingEnabled(boolean value);

    boolean isCardPollingEnabled();

    void setCardRefreshEnabled(boolean value);

    boolean isCardRefreshEnabled();

    /**
     * Marks this instance as disabled for the current app version.
     */
    void disableInstance();

    boolean isInstanceDisabled();

    /**
     * Accounts are kept per urlBase, and getAccount(urlBase) reads one back.
     */
    void saveAccount(String urlBase, String apiKey, String username, String password);

    GPrimitive getAccount(String urlBase);

    /**
     * Reads the account of urlBase from the keychain keychainName, without load().
     */
    GPrimitive getAccount(GContextHolder contextHolder, String keychainName, String urlBase);

    /**
     * Stores the account of the current server only, without the urlBase and apiKey that
     * saveAccount takes.
     */
    void saveCurrentAccount(String username, String password);

    GPrimitive getCurrentAccount();

    void saveCurrentDeviceId(String deviceId);

    GPrimitive getAccounts();

    /**
     * Removes every stored account, not only the current one.
     */
    void wipeAccounts();

    /**
     * @param validUntil expiry, on the clock of GBriroto.getTime()
     */
    void saveAccessToken(String token, long validUntil);

    /**
     * The token of the current server, or null when there is none or it has expired.
     */
    String getAccessToken();

    /**
     * After this, getAccessToken returns null until a new token is saved.
     */
    void forgetAccessToken();

    void setSupportedServers(GPrimitive servers);

    GArray<String> getSupportedServersAndSchemes();

    /**
     * Tests a ticket URL against the list given to setSupportedServers.
     */
    boolean isServerSupported(String ticketUrl);

    void saveRegistrationToken(String id);

    String getRegistrationToken();

    void setLabel(String label);

    String getLabel();

    void setViewerToken(String token);

    String getViewerToken();

    /**
     * The debug level is read as a long but set from a string.
     */
    long getDebugLevel();

    void setDebugLevel(String value);

    /**
     * The file level is read as a long but set from a string, like the debug level.
     */
    long getFileLevel();

    void setFileLevel(String value);

    void setLogUrl(String value);

    String getLogUrl();

    /**
     * The frequency is a long; this interface does not fix its unit.
     */
    void setLogUploadFrequency(long frequency);

    long getLogUploadFrequency();

    long getGetRate();

    /**
     * These server-tuned limits are set as ints and have no getters here.
     */
    void setMaximumTicketDuration(int value);

    void setPostRatePeriod(int value);

    void setMaximumNicknameLength(int value);

    void setForceRefresh(boolean value);

    boolean shouldForceRefresh();

    /**
     * There is no setter here; the value comes from the config itself.
     */
    boolean useBrirotoProximity();

    /**
     * Four plugged and stationary switches follow, each with a setter and a reader.
     */
    void setPostRatePluggedHigh(boolean value);

    boolean isPostRatePluggedHigh();

    void setAccuracyPluggedHigh(boolean value);

    boolean isAccuracyPluggedHigh();

    void setPostRateStationaryLow(boolean value);

    boolean isPostRateStationaryLow();

    void setAccuracyStationaryLow(boolean value);

    boolean isAccuracyStationaryLow();

    void setInvitePollPushEnabled(boolean value);

    boolean isInvitePollPushEnabled();
}
