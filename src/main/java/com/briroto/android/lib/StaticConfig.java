package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Build settings of the core SDK. API urls are HTTPS() + server host + BASE_URL_SUFFIX() + path;
 * the host itself always comes from the app's settings.
 */
class StaticConfig
{
    public static String HTTPS()
    {
        // Only the scheme; the host comes right after it, so nothing else belongs in this string.
        return Helpers.staticString("https://");
    }

    /**
     * The API version path put after the host (the config key in UrlParser uses the same "/v2/").
     */
    public static String BASE_URL_SUFFIX()
    {
        // Ends with a slash so that paths such as "status" and "logs" are appended without one.
        return Helpers.staticString("/v2/");
    }

    /**
     * The status endpoint, relative to the API base; it answers {"result":"ok","response":
     * {"status":...}}.
     */
    public static String API_STATUS_URL_PATH()
    {
        return Helpers.staticString("status");
    }

    /**
     * The default for the "g.logUrl" setting: a path relative to the API base of the configured
     * server, not a host of its own. An app may set a full url instead.
     */
    public static String LOG_URL()
    {
        return Helpers.staticString("logs");
    }

    /**
     * Whether a network request in progress can be cut off. It can on Android (closing the
     * connection ends it), so stopping the SDK waits for the job threads, which end quickly.
     */
    public static boolean canAbortNetworkRequest()
    {
        return true;
    }

    /**
     * The app's build name for reports, set through GBriroto.setBuildName.
     */
    public static String BUILD_NAME = "";
}
