/*
 * Holds the library's settings and device secrets in two stores: a config primitive saved through
 * FileStorageUnit, and device state, accounts and access tokens saved as JSON in a keychain.
 * load() must run first: it opens the file store, decides whether this is a first launch, reads or
 * wipes the keychain entries, fills in missing defaults and makes sure the device state has an id
 * and a push-token map. start() attaches the briroto instance, which is used for event
 * notification, the current time and version data, and stop() saves everything and closes the file
 * store. Some setters persist at once with saveConfig(), while others only change memory until
 * save() runs. Listener and context handling is passed to a CommonSink.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GKeychain;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

/**
 * Default implementation for API config.
 *
 */
class ConfigImpl implements GConfigPrivate {
    /**
     * Creates an empty config object; load() populates it.
     */
    public ConfigImpl () {
    }

    /**
     * Compares with the stored value cast to int and does nothing when equal; on a change it
     * stores the new value and, once started, notifies listeners with category 11, event 1. The
     * value reaches disk only on a later saveConfig() or save().
     */
    @Override
    public void setExpireOnArrival(int expireOnArrival) {
        if ((int) config.getLong(Helpers.staticString("g.expOnAr")) != expireOnArrival) {
            config.put(Helpers.staticString("g.expOnAr"), expireOnArrival);
            if (null != _briroto) {
                eventsOccurred(_briroto, 11, 1, null);
            }
        }
    }

    /**
     * The value is stored as a long (initDefaults writes 1L), so it is read with getLong and
     * narrowed to int.
     */
    @Override
    public int getExpireOnArrival() {
        return (int) config.getLong(Helpers.staticString("g.expOnAr"));
    }

    /**
     * Unlike setExpireOnArrival, this writes and fires category 11, event 2 even when the value is
     * unchanged. The change is not persisted until a later save.
     */
    @Override
    public void allowLocationSharing(boolean value) {
        config.put(shareLocationKey, value);
        if (null != _briroto) {
            eventsOccurred(_briroto, 11, 2, null);
        }
    }

    @Override
    public boolean isSharingLocation() {
        return config.getBool(shareLocationKey);
    }

    /**
     * Only changes memory; no event is fired and nothing is saved here.
     */
    @Override
    public void allowSpeedSharing(boolean value) {
        config.put(shareSpeedKey, value);
    }

    @Override
    public boolean isSharingSpeed() {
        return config.getBool(shareSpeedKey);
    }


    @Override
    public void setAutoWatchPublicGroup(boolean value) {
        config.put(Helpers.staticString("g.pGrAWa"), value);
    }

    @Override
    public boolean isPublicGroupAutoWatched() {
        return config.getBool(Helpers.staticString("g.pGrAWa"));
    }

    @Override
    public void setTrackTrimmingEnabled(boolean value) {
        config.put(Helpers.staticString("g.tkTrmEn"), value);
    }

    @Override
    public boolean isTrackTrimmingEnabled() {
        return config.getBool(Helpers.staticString("g.tkTrmEn"));
    }

    /**
     * Derived from the trimming flag rather than stored: 600000 when trimming is enabled,
     * 604800000 when it is disabled.
     */
    @Override
    public long getTrackTrimLength() {
        return (isTrackTrimmingEnabled() ? 600000L : 604800000L);
    }

    /**
     * A fixed value that no setter can change.
     */
    @Override
    public long getInviteLifetime() {
        return 172800000L;
    }

    /**
     * Stored as a long and narrowed to int; the default of 14400000 written by initDefaults fits
     * in an int.
     */
    @Override
    public int getMaximumTicketDuration() {
        return (int) config.getLong(Helpers.staticString("g.mxTktLen"));
    }

    @Override
    public int getPostRatePeriod() {
        return (int) config.getLong(Helpers.staticString("g.ptRtPrd"));
    }

    @Override
    public int getMaximumNicknameLength() {
        return (int) config.getLong(Helpers.staticString("g.mxNmLen"));
    }

    @Override
    public long getAccountCreationTime() {
        return config.getLong(Helpers.staticString("g.accCrtd"));
    }

    @Override
    public void setDebug(boolean debug) {
        config.put(Helpers.staticString("g.debug"), debug);
    }

    /**
     * Returns the field itself, so a caller who edits the result changes this config directly.
     */
    @Override
    public GPrimitive getContents() {
        return config;
    }

    @Override
    public boolean isDebug() {
        return config.getBool(Helpers.staticString("g.debug"));
    }

    /**
     * loadDeviceState() ensures an "id" entry during load(), so this has a value once load() has
     * completed.
     */
    @Override
    public String getDeviceId() {
        return deviceState.getString(Helpers.staticString("id"));
    }

    @Override
    public void setCardsEnabled(boolean value) {
        config.put(Helpers.staticString("g.cards"), value);
    }

    @Override
    public boolean areCardsEnabled() {
        return config.getBool(Helpers.staticString("g.cards"));
    }

    /**
     * Sources 1 and 4 are accepted as they are. Source 3 is accepted only when "data" holds both
     * "app_id" and "app_code". Any other source, or a null argument, returns false and leaves the
     * stored provider unchanged. For example, {src:3, data:{app_id:x}} returns false because
     * "app_code" is missing. An accepted provider is stored and the config is saved at once.
     */
    @Override
    public boolean setDirectionsProvider(GPrimitive config) {
        boolean result = false;
        if (null != config) {
            // Inside this method the name config refers to the parameter, not the field.
            int source = (int) config.getLong(Helpers.staticString("src"));
            switch (source) {
                case 1:
                case 4:
                    result = true;
                    break;

                case 3:
                    GPrimitive data = config.get(Helpers.staticString("data"));
                    if (null != data &&
                            data.hasKey(Helpers.staticString("app_id")) &&
                            data.hasKey(Helpers.staticString("app_code"))) {
                        result = true;
                    }
                    break;
            }

            if (result) {
                // this.config is required here because the parameter shadows the field. Source 1
                // stays stored until the next load(), where initDefaults rewrites it to 4.
                this.config.put(Helpers.staticString("g.dirProv"), config);
                saveConfig();
            }
        }
        return result;
    }

    /**
     * Never null after load(), because initDefaults always puts a provider.
     */
    @Override
    public GPrimitive getDirectionsProvider() {
        return config.get(Helpers.staticString("g.dirProv"));
    }

    /**
     * Updates internal briroto reference.
     * On first launch the config is saved right away.
     * @param briroto Reference to the briroto.
     */
    @Override
    public void start(GBrirotoPrivate briroto) {
        _briroto = briroto;
        // On first launch the defaults from initDefaults and the newly generated device id exist
        // only in memory, so they are written now.
        if (firstLaunch) {
            save();
        }
    }

    /**
     * Stops this instance and releases any acquired references.
     */
    @Override
    public void stop() {
        // Only a started instance is saved. save() must run before store.stop(), and _briroto is
        // cleared last so a second stop() does nothing.
        if (null != _briroto) {
            save();
            store.stop();
            _briroto = null;
        }
    }

    @Override
    public void load(GContextHolder contextHolder, String keychainId, String urlBase, String apiKey) {
        // contextHolder is kept for later use by appVersionTag() and useBrirotoProximity().
        this.contextHolder = contextHolder;
        this.keychainId = keychainId;
        // The normalized base URL is the key under which accounts, access tokens, supported
        // servers and push registration tokens are stored, so every lookup must use the same
        // normalized form.
        this.baseUrl = UrlParser.prepareBaseUrlConfig(urlBase);
        this.apiKey = apiKey;
        // The hash scopes the device-state and token keychain keys to this app; the accounts key
        // is built with null in its place.
        this.appIdHash = computeAppIdHash(this.contextHolder);

        // The storage must be opened before exists() and load() are called on it.
        store.openStorage(this.contextHolder, this.keychainId, null, Helpers.staticString("config_v2"));
        // firstLaunch is captured before load(), which may return null when nothing is stored;
        // initDefaults replaces a null config with an empty one.
        firstLaunch = !store.exists();
        config = store.load();

        // These keys must be built before the keychain reads below and before wipeAccounts(),
        // which removes entries by these keys.
        deviceStateKey = FileStorageUnit.buildKey(keychainId, appIdHash, deviceStateFileName);
        accountsKey = FileStorageUnit.buildKey(keychainId, null, KEY_ACCOUNTS);
        accessTokensKey = FileStorageUnit.buildKey(keychainId, appIdHash, accessTokensFileName);

        keychain = HalFactory.openKeychain(this.contextHolder.getContext(), keychainId);
        // Device state and tokens are loaded with flag true and accounts with false; save and
        // remove use the same flag for each key.
        if (!firstLaunch) {
            // Load device state, accounts and tokens from the keychain
            String deviceState = keychain.load(deviceStateKey, true);
            // An empty or missing entry leaves the field null, which initDefaults and
            // loadDeviceState then replace.
            this.deviceState = Helpers.isEmpty(deviceState) ? null : JsonSerializer.toPrimitive(deviceState);
            String accounts = keychain.load(accountsKey, false);
            this.accounts = Helpers.isEmpty(accounts) ? null : JsonSerializer.toPrimitive(accounts);
            String accessTokens = keychain.load(accessTokensKey, true);
            this.accessTokens = Helpers.isEmpty(accessTokens) ? null : JsonSerializer.toPrimitive(accessTokens);

        } else {
            // On first launch any keychain entries under the three keys are removed and all three
            // primitives start empty.
            wipeAccounts();
        }

        // initDefaults needs config to be loaded, and loadDeviceState runs after it so a null
        // deviceState can still be recovered or created.
        initDefaults();
        loadDeviceState();
    }

    /**
     * Writes the config to the file store and the three keychain entries; every field used here
     * must be set by load() first.
     */
    @Override
    public void save() {
        saveConfig();
        saveDeviceState();
        saveAccounts();
        saveAccessTokens();
    }

    private void saveConfig() {
        store.save(config);
    }

    private void saveDeviceState() {
        keychain.save(deviceStateKey, JsonSerializer.toString(deviceState), true);
    }

    private void saveAccounts() {
        keychain.save(accountsKey, JsonSerializer.toString(accounts), false);
    }

    private void saveAccessTokens() {
        keychain.save(accessTokensKey, JsonSerializer.toString(accessTokens), true);
    }

    /**
     * Static, so the same hash can be computed without a loaded instance.
     */
    public static String computeAppIdHash(GContextHolder contextHolder) {
        return Platform.sha1(Platform.getAppId(contextHolder.getContext()));
    }

    /**
     * Uses the same "config_v2" storage name that load() opens, so it removes the file that load()
     * would read.
     */
    public static void deleteConfigFile(GDirectory dir, String keychainId) {
        String filename = FileStorageUnit.buildFileName(keychainId, Helpers.staticString("config_v2"));
        dir.deleteFile(filename);
    }

    @Override
    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    /**
     * The field mirrors the "g.tkSt" config entry and is set from it by initDefaults. Only a real
     * change is stored, saved at once, and reported to listeners as category 11, event 4 once
     * started.
     */
    @Override
    public void setTicketSent(boolean value) {
        if (value != ticketSent) {
            ticketSent = value;
            config.put(Helpers.staticString("g.tkSt"), ticketSent);
            saveConfig();
            if (null != _briroto) {
                eventsOccurred(_briroto, 11, 4, null);
            }
        }
    }

    @Override
    public boolean hasTicketBeenSent() {
        return ticketSent;
    }

    /**
     * Same pattern as setTicketSent, but the event id is 8.
     */
    @Override
    public void setAccountsLinked(boolean value) {
        if (value != accountsLinked) {
            accountsLinked = value;
            config.put(Helpers.staticString("g.accLnkd"), accountsLinked);
            saveConfig();
            if (null != _briroto) {
                eventsOccurred(_briroto, 11, 8, null);
            }
        }
    }

    @Override
    public boolean areAccountsLinked() {
        return accountsLinked;
    }

    @Override
    public void setAccountCreationTime(long value) {
        config.put(Helpers.staticString("g.accCrtd"), value);
    }

    /**
     * Saved at once on a change; no event is fired. The card setters below follow the same
     * pattern.
     */
    @Override
    public void setPrivateGroups(boolean value) {
        if (value != privateGroups) {
            privateGroups = value;
            config.put(Helpers.staticString("g.prGr"), privateGroups);
            saveConfig();
        }
    }

    @Override
    public boolean hasPrivateGroups() {
        return privateGroups;
    }

    @Override
    public void setCardCreated(boolean value) {
        if (value != cardCreated) {
            cardCreated = value;
            config.put(Helpers.staticString("g.crdCrtd"), cardCreated);
            saveConfig();
        }
    }

    @Override
    public boolean hasCardBeenCreated() {
        return cardCreated;
    }

    @Override
    public void setCardPollingEnabled(boolean value) {
        if (value != cardPollingEnabled) {
            cardPollingEnabled = value;
            config.put(Helpers.staticString("g.crdPoll"), cardPollingEnabled);
            saveConfig();
        }
    }

    @Override
    public boolean isCardPollingEnabled() {
        return cardPollingEnabled;
    }

    @Override
    public void setCardRefreshEnabled(boolean value) {
        if (value != cardRefreshEnabled) {
            cardRefreshEnabled = value;
            config.put(Helpers.staticString("g.crdRfr"), cardRefreshEnabled);
            saveConfig();
        }
    }

    @Override
    public boolean isCardRefreshEnabled() {
        return cardRefreshEnabled;
    }

    /**
     * Marks this instance as disabled for the current app version.
     */
    @Override
    public void disableInstance() {
        // Requires start() first, because it reads time, context and API version from _briroto.
        GPrimitive meta = new Primitive(2);
        // Records the time, app version and API version; isInstanceDisabled reads back only "av".
        meta.put(Helpers.staticString("ts"), _briroto.getTime());
        meta.put(Helpers.staticString("av"), Platform.getAppVersion(_briroto.getContextHolder().getContext()));
        meta.put(Helpers.staticString("pv"), _briroto.getApiVersion());
        config.put(Helpers.staticString("g.instDsbld"), meta);
        saveConfig();
    }

    /**
     * Checks if this instance has been disabled for the current app version.
     * A mark left by another app version is cleared.
     *
     * @return True if this instance has been disabled, false otherwise.
     */
    @Override
    public boolean isInstanceDisabled() {
        boolean result = false;
        GPrimitive meta = config.get(Helpers.staticString("g.instDsbld"));
        if (null != meta) {
            // Requires start(), because _briroto is read. For example, a mark saved under app
            // version "1.2" seen by version "1.3" is removed and saved, and the method returns
            // false; later calls find no mark and also return false.
            if (!Helpers.safeEquals(meta.getString(Helpers.staticString("av")), Platform.getAppVersion(_briroto.getContextHolder().getContext()))) {
                config.remove(Helpers.staticString("g.instDsbld"));
                saveConfig();
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void saveAccount(String urlBase, String apiKey, String username, String password) {
        // If cleanupBaseUrl rejects the URL and returns null, nothing is saved.
        String baseUrl = UrlParser.cleanupBaseUrl(urlBase);

        if (null != baseUrl) {
            // The same prepareBaseUrlConfig step used by load() makes this key match the form
            // under which the current account is stored.
            baseUrl = UrlParser.prepareBaseUrlConfig(baseUrl);
            putAccount(baseUrl, apiKey, username, password);
        }
    }

    @Override
    public GPrimitive getAccount(String urlBase) {
        GPrimitive account = null;
        // Normalized in the same two steps as saveAccount; a URL that cleanupBaseUrl rejects
        // yields null.
        String baseUrl = UrlParser.cleanupBaseUrl(urlBase);

        if (null != baseUrl) {
            baseUrl = UrlParser.prepareBaseUrlConfig(baseUrl);
            account = getAccountByUrl(baseUrl);
        }
        return account;
    }

    @Override
    public void saveCurrentAccount(String username, String password) {
        // Uses the base URL and API key given to load().
        putAccount(baseUrl, apiKey, username, password);
    }

    @Override
    public GPrimitive getCurrentAccount() {
        return getAccountByUrl(baseUrl);
    }

    @Override
    public void saveCurrentDeviceId(String deviceId) {
        // An empty id is ignored, and so is any call made while deviceState is still null.
        if (!Helpers.isEmpty(deviceId) && null != deviceState) {
            deviceState.put(Helpers.staticString("id"), deviceId);
            saveDeviceState();
        }
    }

    /**
     * Replaces any earlier account for the same base URL with a new entry holding "key", "un" and
     * "psw", then saves the accounts at once. accounts must be non-null, which load() ensures
     * through initDefaults or wipeAccounts.
     */
    private void putAccount(String baseUrl, String apiKey, String username, String password) {
        GPrimitive account = new Primitive(2);
        account.put(Helpers.staticString("key"), apiKey);
        account.put(Helpers.staticString("un"), username);
        account.put(Helpers.staticString("psw"), password);
        accounts.put(baseUrl, account);
        saveAccounts();
    }

    /**
     * Returns null when accounts is unset or holds nothing under this exact key.
     */
    public GPrimitive getAccountByUrl(String baseUrl) {
        return null == accounts ? null : accounts.get(baseUrl);
    }

    /**
     * Can run without load(): it opens its own keychain, which is a local that shadows the field.
     * It also overwrites the contextHolder, accountsKey and accounts fields, so later
     * saveAccounts() calls use this keychain name's key. It returns null when nothing is stored or
     * the JSON does not parse, and otherwise looks up the account with the same URL normalization
     * as getAccount(String).
     */
    @Override
    public GPrimitive getAccount(GContextHolder contextHolder, String keychainName, String urlBase) {
        this.contextHolder = contextHolder;
        GPrimitive account = null;
        accountsKey = FileStorageUnit.buildKey(keychainName, null, KEY_ACCOUNTS);

        GKeychain keychain = HalFactory.openKeychain(this.contextHolder.getContext(), keychainName);
        String strPrim = keychain.load(accountsKey, false);
        if (!Helpers.isEmpty(strPrim)) {
            accounts = JsonSerializer.toPrimitive(strPrim);
            if (null != accounts) {
                account = getAccount(urlBase);
            }
        }
        return account;
    }

    @Override
    public GPrimitive getAccounts() {
        return accounts;
    }

    /**
     * Needs the keychain and the three keys that load() sets. It replaces all three primitives
     * with empty ones, so the device state loses its id and push map until they are added again.
     */
    @Override
    public void wipeAccounts() {
        keychain.remove(deviceStateKey, true);
        keychain.remove(accountsKey, false);
        keychain.remove(accessTokensKey, true);
        deviceState = new Primitive(2);
        accounts = new Primitive(2);
        accessTokens = new Primitive(2);
    }

    /**
     * Tokens are kept per base URL. validUntil is compared with _briroto.getTime() in
     * getAccessToken().
     */
    @Override
    public void saveAccessToken(String token, long validUntil) {
        GPrimitive access = new Primitive(2);
        access.put(Helpers.staticString("token"), token);
        access.put(Helpers.staticString("valid"), validUntil);
        // Replaces any token saved earlier for the same base URL.
        accessTokens.put(baseUrl, access);
        saveAccessTokens();
    }

    @Override
    public String getAccessToken() {
        String token = null;
        // For example, valid = 1000 with a time of 1001 removes the token and returns null, while
        // valid equal to the current time still returns it.
        GPrimitive access = accessTokens.get(baseUrl);

        if (null != access) {
            // An expired token is removed and persisted, and null is returned. This requires
            // start(), because it reads _briroto.
            if (access.getLong(Helpers.staticString("valid")) < _briroto.getTime()) {
                forgetAccessToken();
            } else {
                token = access.getString(Helpers.staticString("token"));
            }
        }
        return token;
    }

    @Override
    public void forgetAccessToken() {
        accessTokens.remove(baseUrl);
        saveAccessTokens();
    }

    /**
     * Only the keys of servers are used, as host entries, by getSupportedServersAndSchemes.
     * Clearing the cache forces a rebuild. The config itself is not saved here.
     */
    @Override
    public void setSupportedServers(GPrimitive servers) {
        GPrimitive iurls = config.get(Helpers.staticString("g.iurls"));
        if (null == iurls) {
            iurls = new Primitive(2);
            config.put(Helpers.staticString("g.iurls"), iurls);
        }

        iurls.put(baseUrl, servers);
        supportedServersCache = null;
    }

    @Override
    public GArray<String> getSupportedServersAndSchemes() {
        // Built once and reused until setSupportedServers clears it. The "briroto.co/" entry
        // follows areCardsEnabled() as it was when the list was built.
        if (null == supportedServersCache) {
            GVector<String> temp = new GVector<String>();
            GPrimitive iurls = config.get(Helpers.staticString("g.iurls"));
            GPrimitive servers = null == iurls ? null : iurls.get(baseUrl);

            if (null == servers) {
                // Default servers.
                temp.addElement(Helpers.staticString("briroto.com/"));
                temp.addElement(Helpers.staticString("briroto.me/"));
            } else {
                // For example, keys "a.com" and "b.com/" give "a.com/" and "b.com/", followed by
                // any cards entry and then the six schemes.
                String fslash = Helpers.staticString("/");
                Enumeration<String> keys = servers.getKeys();
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    if (!key.endsWith(fslash)) {
                        key += fslash;
                    }
                    temp.addElement(key);
                }
            }

            if (areCardsEnabled()) {
                temp.addElement(Helpers.staticString("briroto.co/"));
            }

            // URL schemes.
            temp.addElement(Helpers.staticString("briroto:"));
            temp.addElement(Helpers.staticString("briroto2:"));
            temp.addElement(Helpers.staticString("briroto3:"));
            temp.addElement(Helpers.staticString("briroto4:"));
            temp.addElement(Helpers.staticString("briroto5:"));
            temp.addElement(Helpers.staticString("briroto6:"));

            supportedServersCache = temp;
        }
        return supportedServersCache;
    }

    @Override
    public boolean isServerSupported(String ticketUrl) {
        // An empty URL, or a call made before load() has set config and baseUrl, is treated as
        // supported.
        if (Helpers.isEmpty(ticketUrl) || null == config || null == baseUrl)
            return true;

        // Always either end with / or :
        if (!ticketUrl.endsWith("/") && !ticketUrl.endsWith(":")) {
            // For example, "briroto.me" becomes "briroto.me/" and matches. "briroto:" is left
            // as-is because it ends with ":".
            ticketUrl += "/";
        }

        GArray<String> expected = getSupportedServersAndSchemes();
        int len = expected.length();
        for (int ii = 0; ii < len; ++ii) {
            String valid = expected.at(ii);
            if (valid.equals(ticketUrl)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void saveRegistrationToken(String id) {
        // The "push" map is added by loadDeviceState during load(); if it is missing, nothing is
        // stored.
        GPrimitive tokens = deviceState.get(Helpers.staticString("push"));
        if (null != tokens) {
            GPrimitive registrationToken = new Primitive(2);
            // Concurrent.getTime() is used rather than _briroto, so this works before start().
            registrationToken.put(Helpers.staticString("ts"), Concurrent.getTime());
            registrationToken.put(Helpers.staticString("id"), id);
            registrationToken.put(Helpers.staticString("ver"), appVersionTag());
            tokens.put(baseUrl, registrationToken);
            saveDeviceState();
        }
    }

    @Override
    public String getRegistrationToken() {
        String result = null;
        GPrimitive tokens = deviceState.get(Helpers.staticString("push"));
        // tokens is assumed non-null, which loadDeviceState ensures during load().
        GPrimitive registrationToken = tokens.get(baseUrl);

        if (null != registrationToken) {
            // A token saved under another app version tag is dropped and the device state is
            // saved.
            if (!Helpers.safeEquals(appVersionTag(), registrationToken.getString(Helpers.staticString("ver")))) {
                tokens.remove(baseUrl);
                saveDeviceState();

            } else if (registrationToken.getLong(Helpers.staticString("ts")) + 604800000L < Concurrent.getTime()) {
                tokens.remove(baseUrl);
                saveDeviceState();

            } else {
                result = registrationToken.getString(Helpers.staticString("id"));
            }
        }

        return result;
    }

    private String appVersionTag() {
        // Needs the contextHolder from load() or from getAccount(GContextHolder, String, String).
        return Helpers.filenameEncode(Platform.getAppVersion(contextHolder.getContext()));
    }

    @Override
    public void setLabel(String label) {
        config.put(Helpers.staticString("g.label"), label);
    }

    @Override
    public String getLabel() {
        return config.getString(Helpers.staticString("g.label"));
    }

    @Override
    public void setViewerToken(String token) {
        config.put(Helpers.staticString("g.viewer"), token);
    }

    @Override
    public String getViewerToken() {
        return config.getString(Helpers.staticString("g.viewer"));
    }

    /**
     * Matching ignores case, so "Warning" gives 4. Null, empty or unknown text such as "verbose"
     * gives 7, the same value initDefaults uses as the default.
     */
    private static long parseLogLevel(String value) {
        if (!Helpers.isEmpty(value)) {
            if (value.equalsIgnoreCase("info")) {
                return 1L;
            } else if (value.equalsIgnoreCase("dump")) {
                return 2L;
            } else if (value.equalsIgnoreCase("notice")) {
                return 3L;
            } else if (value.equalsIgnoreCase("warning")) {
                return 4L;
            } else if (value.equalsIgnoreCase("error")) {
                return 5L;
            } else if (value.equalsIgnoreCase("critical")) {
                return 6L;
            }
        }
        return 7L;
    }

    @Override
    public long getDebugLevel() {
        return config.getLong(Helpers.staticString("g.dbgLog"));
    }

    @Override
    public void setDebugLevel(String value) {
        // The parsed level is only changed in memory; it is not saved here.
        long logLevel = parseLogLevel(value);
        config.put(Helpers.staticString("g.dbgLog"), logLevel);
    }

    @Override
    public long getFileLevel() {
        return config.getLong(Helpers.staticString("g.fileLog"));
    }

    @Override
    public void setFileLevel(String value) {
        long logLevel = parseLogLevel(value);
        config.put(Helpers.staticString("g.fileLog"), logLevel);
    }

    @Override
    public void setLogUrl(String value) {
        config.put(Helpers.staticString("g.logUrl"), value);
    }

    @Override
    public String getLogUrl() {
        return config.getString(Helpers.staticString("g.logUrl"));
    }

    @Override
    public void setLogUploadFrequency(long frequency) {
        config.put(Helpers.staticString("g.logUpFrq"), frequency);
    }

    @Override
    public long getLogUploadFrequency() {
        return config.getLong(Helpers.staticString("g.logUpFrq"));
    }

    @Override
    public long getGetRate() {
        return config.getLong(Helpers.staticString("g.getRt"));
    }

    @Override
    public void setMaximumTicketDuration(int value) {
        config.put(Helpers.staticString("g.mxTktLen"), value);
    }

    @Override
    public void setPostRatePeriod(int value) {
        config.put(Helpers.staticString("g.ptRtPrd"), value);
    }

    @Override
    public void setMaximumNicknameLength(int value) {
        config.put(Helpers.staticString("g.mxNmLen"), value);
    }

    @Override
    public void setForceRefresh(boolean value) {
        config.put(Helpers.staticString("g.frcRfr"), value);
    }

    @Override
    public boolean shouldForceRefresh() {
        return config.getBool(Helpers.staticString("g.frcRfr"));
    }

    /**
     * Briroto proximity is used either when it is forced by config or when the platform reports
     * that its own proximity is unreliable.
     */
    @Override
    public boolean useBrirotoProximity() {
        return config.getBool(Helpers.staticString("g.frcGlyProx"))
                || !HalFactory.isProximityReliable(contextHolder.getContext());
    }

    @Override
    public void setXoaProfile(GPrimitive xoa_profile) {
        // A null profile is ignored. A real one is stored and, once started, reported as category
        // 11, event 1, the same id that setExpireOnArrival uses.
        if (null != xoa_profile) {
            config.put(Helpers.staticString("g.advXoaPrf"), xoa_profile);
            if (null != _briroto) {
                eventsOccurred(_briroto, 11, 1, null);
            }
        }
    }

    @Override
    public GPrimitive getXoaProfile() {
        return config.get(Helpers.staticString("g.advXoaPrf"));
    }

    @Override
    public void setPostRatePluggedHigh(boolean value) {
        config.put(Helpers.staticString("g.ptRtPlgHg"), value);
    }

    @Override
    public boolean isPostRatePluggedHigh() {
        return config.getBool(Helpers.staticString("g.ptRtPlgHg"));
    }

    @Override
    public void setAccuracyPluggedHigh(boolean value) {
        config.put(Helpers.staticString("g.accPlgHg"), value);
    }

    @Override
    public boolean isAccuracyPluggedHigh() {
        return config.getBool(Helpers.staticString("g.accPlgHg"));
    }

    @Override
    public void setPostRateStationaryLow(boolean value) {
        config.put(Helpers.staticString("g.ptRtStLw"), value);
    }

    @Override
    public boolean isPostRateStationaryLow() {
        return config.getBool(Helpers.staticString("g.ptRtStLw"));
    }

    @Override
    public void setAccuracyStationaryLow(boolean value) {
        config.put(Helpers.staticString("g.accStLw"), value);
    }

    @Override
    public boolean isAccuracyStationaryLow() {
        return config.getBool(Helpers.staticString("g.accStLw"));
    }

    @Override
    public void setInvitePollPushEnabled(boolean value) {
        config.put(Helpers.staticString("g.invPolPsh"), value);
    }

    @Override
    public boolean isInvitePollPushEnabled() {
        return config.getBool(Helpers.staticString("g.invPolPsh"));
    }

    //===============================================================================
    // Config values
    //-------------------------------------------------------------------------------
    private void initDefaults() {
        // config is null when the file store held nothing, for example on first launch.
        if (null == config) {
            config = new Primitive(2);
        }

        // Defaults
        if (!config.hasKey(Helpers.staticString("g.label"))) {
            config.put(Helpers.staticString("g.label"), Helpers.staticString(""));
        }
        // Each entry is written only when absent, so stored values survive a reload. These flags
        // are also copied into their fields, which the getters return.
        ticketSent = readOrPutBool(Helpers.staticString("g.tkSt"), true);
        accountsLinked = readOrPutBool(Helpers.staticString("g.accLnkd"), true);
        privateGroups = readOrPutBool(Helpers.staticString("g.prGr"), true);
        cardCreated = readOrPutBool(Helpers.staticString("g.crdCrtd"), true);
        cardPollingEnabled = readOrPutBool(Helpers.staticString("g.crdPoll"), false);
        cardRefreshEnabled = readOrPutBool(Helpers.staticString("g.crdRfr"), false);


        if (!config.hasKey(shareLocationKey)) {
            config.put(shareLocationKey, true);
        }
        if (!config.hasKey(shareSpeedKey)) {
            config.put(shareSpeedKey, true);
        }
        if (!config.hasKey(Helpers.staticString("g.pGrAWa"))) {
            config.put(Helpers.staticString("g.pGrAWa"), false);
        }
        if (!config.hasKey(Helpers.staticString("g.tkTrmEn"))) {
            config.put(Helpers.staticString("g.tkTrmEn"), true);
        }
        if (!config.hasKey(Helpers.staticString("g.expOnAr"))) {
            config.put(Helpers.staticString("g.expOnAr"), 1L);
        }
        if (!config.hasKey(Helpers.staticString("g.frcGlyProx"))) {
            config.put(Helpers.staticString("g.frcGlyProx"), false);
        }
        if (!config.hasKey(Helpers.staticString("g.debug"))) {
            config.put(Helpers.staticString("g.debug"), false);
        }
        if (!config.hasKey(Helpers.staticString("g.initProf"))) {
            config.put(Helpers.staticString("g.initProf"), true);
        }
        if (!config.hasKey(Helpers.staticString("g.frcRfr"))) {
            config.put(Helpers.staticString("g.frcRfr"), false);
        }
        if (!config.hasKey(Helpers.staticString("g.cards"))) {
            config.put(Helpers.staticString("g.cards"), false);
        }
        if (!config.hasKey(Helpers.staticString("g.dbgLog"))) {
            config.put(Helpers.staticString("g.dbgLog"), 7L);
        }
        if (!config.hasKey(Helpers.staticString("g.fileLog"))) {
            config.put(Helpers.staticString("g.fileLog"), 7L);
        }
        if (!config.hasKey(Helpers.staticString("g.logUrl"))) {
            config.put(Helpers.staticString("g.logUrl"), StaticConfig.LOG_URL());
        }
        if (!config.hasKey(Helpers.staticString("g.logUpFrq"))) {
            config.put(Helpers.staticString("g.logUpFrq"), 0L);
        }
        if (!config.hasKey(Helpers.staticString("g.getRt"))) {
            config.put(Helpers.staticString("g.getRt"), 5000L);
        }
        if (!config.hasKey(Helpers.staticString("g.mxTktLen"))) {
            config.put(Helpers.staticString("g.mxTktLen"), 14400000L);
        }
        if (!config.hasKey(Helpers.staticString("g.ptRtPrd"))) {
            config.put(Helpers.staticString("g.ptRtPrd"), 120000L);
        }
        if (!config.hasKey(Helpers.staticString("g.mxNmLen"))) {
            config.put(Helpers.staticString("g.mxNmLen"), 64L);
        }
        if (!config.hasKey(Helpers.staticString("g.ptRtPlgHg"))) {
            config.put(Helpers.staticString("g.ptRtPlgHg"), true);
        }
        if (!config.hasKey(Helpers.staticString("g.accPlgHg"))) {
            config.put(Helpers.staticString("g.accPlgHg"), true);
        }
        if (!config.hasKey(Helpers.staticString("g.ptRtStLw"))) {
            config.put(Helpers.staticString("g.ptRtStLw"), false);
        }
        if (!config.hasKey(Helpers.staticString("g.accStLw"))) {
            config.put(Helpers.staticString("g.accStLw"), false);
        }
        if (!config.hasKey(Helpers.staticString("g.invPolPsh"))) {
            config.put(Helpers.staticString("g.invPolPsh"), true);
        }

        // Direction defaults
        if (!config.hasKey(Helpers.staticString("g.dirProv"))) {
            GPrimitive dprov = new Primitive(2);
            dprov.put(Helpers.staticString("src"), 4L);
            config.put(Helpers.staticString("g.dirProv"), dprov);
        } else {
            GPrimitive dprov = config.get(Helpers.staticString("g.dirProv"));
            // The stored entry is assumed to be a primitive; a source of 1 is rewritten to 4 on
            // every load.
            if (1L == dprov.getLong(Helpers.staticString("src"))) {
                // A stored source of 1 is replaced by source 4.
                GPrimitive dprov2 = new Primitive(2);
                dprov2.put(Helpers.staticString("src"), 4L);
                config.put(Helpers.staticString("g.dirProv"), dprov2);
            }
        }

        // XOA Profile
        if (!config.hasKey(Helpers.staticString("g.advXoaPrf"))) {
            // One default profile is added to the outer primitive with put(profile), without a
            // key.
            GPrimitive profiles = CoreFactory.createPrimitive(1);
            GPrimitive profile = CoreFactory.createPrimitive(2);
            profile.put(Helpers.staticString("id"), Helpers.staticString("platform_prox"));
            profile.put(Helpers.staticString("filter_radius"), 1000.0);
            profile.put(Helpers.staticString("arrival_radius"), 60.0);
            profiles.put(profile);
            config.put(Helpers.staticString("g.advXoaPrf"), profiles);
        }

        // These are null when the keychain held nothing, so they are created here, letting
        // putAccount and saveAccessToken write into them.
        if (null == accounts) {
            accounts = new Primitive(2);
        }
        if (null == accessTokens) {
            accessTokens = new Primitive(2);
        }
    }

    private void loadDeviceState() {
        // Still null only when no app-scoped entry was read. On first launch wipeAccounts has
        // already set it, so this block is skipped.
        if (null == deviceState) {
            // Try to load from the key chain
            String key = FileStorageUnit.buildKey(keychainId, null, deviceStateFileName);
            String strState = keychain.load(key, true);
            if (Helpers.isEmpty(strState)) {
                // init new state
                deviceState = new Primitive(2);
            } else {
                // load saved/legacy state
                deviceState = JsonSerializer.toPrimitive(strState);
                keychain.remove(key, true);
                saveDeviceState();
            }
        }
        // A newly generated id stays in memory until save(), which start() calls on first launch,
        // or until saveCurrentDeviceId.
        if (!deviceState.hasKey(Helpers.staticString("id"))) {
            // init device id
            deviceState.put(Helpers.staticString("id"), Platform.generateDeviceId());
        }
        if (!deviceState.hasKey(Helpers.staticString("push"))) {
            // init push tokens
            GPrimitive tokens = new Primitive(2);
            deviceState.put(Helpers.staticString("push"), tokens);
        }
    }

    /**
     * Returns the stored value when the key exists; otherwise it stores def and returns it. For
     * example, a missing "g.crdPoll" with def false is written as false.
     */
    private boolean readOrPutBool(String key, boolean def) {
        boolean result = def;
        if (config.hasKey(key)) {
            result = config.getBool(key);
        } else {
            config.put(key, def);
        }
        return result;
    }

    //===============================================================================
    // CommonSink
    //-------------------------------------------------------------------------------
    @Override
    public boolean addListener(GEventListener listener) {
        // All listener and context calls go to the CommonSink named "Config".
        return listeners.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener) {
        return listeners.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners() {
        return listeners.getListeners();
    }

    @Override
    public void eventsOccurred(
            GBriroto briroto,
            int category,
            int eventId,
            Object extra) {
        // This config, wrapped by Helpers.wrapThis, is passed as the source of every event.
        listeners.eventsOccurred(
                Helpers.wrapThis(this),
                briroto,
                category,
                eventId,
                extra);
    }

    @Override
    public boolean hasContext(long id) {
        return listeners.hasContext(id);
    }

    @Override
    public void associateContext(
            long id,
            Object context) {
        listeners.associateContext(id, context);
    }

    @Override
    public Object getContext(long id) {
        return listeners.getContext(id);
    }

    @Override
    public void clearContext(long id) {
        listeners.clearContext(id);
    }

    @Override
    public Enumeration<Long> getContextKeys() {
        return listeners.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink sink) {
        listeners.deriveContext(sink);
    }

    /**
     * Null until start() and again after stop(); event notifications check it, while
     * disableInstance, isInstanceDisabled and getAccessToken read it without a check.
     */
    private GBrirotoPrivate _briroto;

    private GContextHolder contextHolder;
    private String keychainId;
    /**
     * Normalized in load(); used as the key in accounts, accessTokens, "g.iurls" and the push map.
     */
    private String baseUrl;
    private String apiKey;
    private String appIdHash;
    /**
     * The primitive saved by saveConfig(); getContents() hands out this same reference.
     */
    private GPrimitive config;

    private GKeychain keychain;
    private GPrimitive deviceState;
    private String deviceStateKey;

    private GPrimitive accounts;
    private String accountsKey;

    private GPrimitive accessTokens;
    private String accessTokensKey;

    /**
     * Opened in load() and stopped in stop().
     */
    private FileStorageUnit store = new FileStorageUnit();
    private boolean firstLaunch = false;
    /**
     * Placeholder values; initDefaults replaces each with the stored value or writes its default
     * into config.
     */
    private boolean ticketSent = true;
    private boolean accountsLinked = true;
    private boolean privateGroups = true;
    private boolean cardCreated = true;
    private boolean cardPollingEnabled = false;
    private boolean cardRefreshEnabled = false;

    private CommonSink listeners = new CommonSink(Helpers.staticString("Config"));

    // Cached list of supported servers and schemes
    private GVector<String> supportedServersCache = null;

    /**
     * Names passed to FileStorageUnit.buildKey to form the keychain keys.
     */
    private String deviceStateFileName = Helpers.staticString("briroto_device_v2");
    private String KEY_ACCOUNTS = Helpers.staticString("briroto_accounts_v2");
    private String accessTokensFileName = Helpers.staticString("briroto_tokens_v2");
    private String shareLocationKey = Helpers.staticString("g.shareLoc");
    private String shareSpeedKey = Helpers.staticString("g.shareSp");
}
