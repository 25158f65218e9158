/*
 * Requests the app's server settings and writes the ones present into the SDK config. The
 * constructor installs one JSON parser as both the response handler and the object process reads.
 * After the reply arrives, process checks its result and hands the response object to apply.
 * cancel swaps in a fresh parser, so process and the handler keep sharing one object.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Fetches the settings the server keeps for this app (after an n_config push) and stores the
 * ones it sends in the SDK config; settings it leaves out keep their values.
 */
class ConfigUpdate extends ApiRequest
{
    /**
     * The parser is kept in two fields: the base class fills _responseHandler, and process reads
     * _response, so both must always point at the same object.
     */
    public ConfigUpdate(GBrirotoPrivate briroto)
    {
        _briroto = briroto;

        // The settings come in the response object
        _response = new JsonResponseParser(true, false);
        _responseHandler = _response;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        // Only the path is appended; the caller owns the builder and whatever precedes it.
        url.append("users/self/config");
        return false;
    }

    @Override
    public boolean process()
    {
        // Any result other than "ok" leaves the config untouched and reports failure.
        if (!_response.result.equals("ok"))
        {
            return false;
        }

        // The config is fetched from the SDK object here, at processing time, not when the request
        // was built.
        apply(_briroto.getConfigPrivate(), _response.getResponse());
        return true;
    }

    @Override
    public void cancel()
    {
        // Clear old handler (to avoid race conditions)
        _response = new JsonResponseParser(true, false);
        // Both fields are reset together; setting only one would let process read a parser the
        // base no longer fills.
        _responseHandler = _response;
    }

    /**
     * Stores the given server settings in the config and saves it.
     */
    public static void apply(GConfigPrivate config, GPrimitive settings)
    {
        // Each setting is written only when its key is present, so a reply holding just "label"
        // changes the label and leaves every other value as it was.
        if (settings.hasKey(KEY_SERVERS))
        {
            config.setSupportedServers(settings.get(KEY_SERVERS));
        }
        if (settings.hasKey(KEY_LABEL))
        {
            config.setLabel(settings.getString(KEY_LABEL));
        }
        if (settings.hasKey(KEY_LOG_URL))
        {
            config.setLogUrl(settings.getString(KEY_LOG_URL));
        }
        if (settings.hasKey(KEY_LOG_UPLOAD_FREQUENCY))
        {
            config.setLogUploadFrequency(settings.getLong(KEY_LOG_UPLOAD_FREQUENCY));
        }
        if (settings.hasKey(KEY_MAX_TICKET_DURATION))
        {
            // The long is narrowed to int, so a value of 3600 stays 3600, but one beyond the int
            // range would wrap.
            config.setMaximumTicketDuration((int)settings.getLong(KEY_MAX_TICKET_DURATION));
        }
        if (settings.hasKey(KEY_POST_RATE_PERIOD))
        {
            config.setPostRatePeriod((int)settings.getLong(KEY_POST_RATE_PERIOD));
        }
        if (settings.hasKey(KEY_MAX_NICKNAME_LENGTH))
        {
            config.setMaximumNicknameLength((int)settings.getLong(KEY_MAX_NICKNAME_LENGTH));
        }
        if (settings.hasKey(KEY_FORCE_REFRESH))
        {
            // The boolean flags follow the same rule: a missing key is not read as false, it keeps
            // the current flag.
            config.setForceRefresh(settings.getBool(KEY_FORCE_REFRESH));
        }
        if (settings.hasKey(KEY_POST_RATE_PLUGGED_HIGH))
        {
            config.setPostRatePluggedHigh(settings.getBool(KEY_POST_RATE_PLUGGED_HIGH));
        }
        if (settings.hasKey(KEY_ACCURACY_PLUGGED_HIGH))
        {
            config.setAccuracyPluggedHigh(settings.getBool(KEY_ACCURACY_PLUGGED_HIGH));
        }
        if (settings.hasKey(KEY_POST_RATE_STATIONARY_LOW))
        {
            config.setPostRateStationaryLow(settings.getBool(KEY_POST_RATE_STATIONARY_LOW));
        }
        if (settings.hasKey(KEY_ACCURACY_STATIONARY_LOW))
        {
            config.setAccuracyStationaryLow(settings.getBool(KEY_ACCURACY_STATIONARY_LOW));
        }
        if (settings.hasKey(KEY_INVITE_POLL_PUSH))
        {
            config.setInvitePollPushEnabled(settings.getBool(KEY_INVITE_POLL_PUSH));
        }
        if (settings.hasKey(KEY_CARD_POLLING))
        {
            config.setCardPollingEnabled(settings.getBool(KEY_CARD_POLLING));
        }
        if (settings.hasKey(KEY_CARD_REFRESH))
        {
            config.setCardRefreshEnabled(settings.getBool(KEY_CARD_REFRESH));
        }
        // save is called even when no key matched, so an empty settings object still ends in a
        // save.
        config.save();
    }

    /**
     * Kept only to reach the config in process.
     */
    private GBrirotoPrivate _briroto;
    private JsonResponseParser _response;

    // Keys of the server's settings
    private static final String KEY_SERVERS = Helpers.staticString("servers");
    private static final String KEY_LABEL = Helpers.staticString("label");
    private static final String KEY_LOG_URL = Helpers.staticString("log_url");
    private static final String KEY_LOG_UPLOAD_FREQUENCY = Helpers.staticString("log_upload_frequency");
    private static final String KEY_MAX_TICKET_DURATION = Helpers.staticString("max_ticket_duration");
    private static final String KEY_POST_RATE_PERIOD = Helpers.staticString("post_rate_period");
    private static final String KEY_MAX_NICKNAME_LENGTH = Helpers.staticString("max_nickname_length");
    private static final String KEY_FORCE_REFRESH = Helpers.staticString("force_refresh");
    private static final String KEY_POST_RATE_PLUGGED_HIGH = Helpers.staticString("post_rate_plugged_high");
    private static final String KEY_ACCURACY_PLUGGED_HIGH = Helpers.staticString("accuracy_plugged_high");
    private static final String KEY_POST_RATE_STATIONARY_LOW = Helpers.staticString("post_rate_stationary_low");
    private static final String KEY_ACCURACY_STATIONARY_LOW = Helpers.staticString("accuracy_stationary_low");
    private static final String KEY_INVITE_POLL_PUSH = Helpers.staticString("invite_poll_push");
    private static final String KEY_CARD_POLLING = Helpers.staticString("card_polling");
    private static final String KEY_CARD_REFRESH = Helpers.staticString("card_refresh");
}
