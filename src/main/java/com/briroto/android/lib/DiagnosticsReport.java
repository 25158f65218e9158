package com.briroto.android.lib;

import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.DebugBase;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

/**
 * Helpers to create diagnostic reports suitable for storing in persistent crash log.
 */
class DiagnosticsReport
{
    /**
     * Build application parameters field required for the common crash reporting backend.
     *
     * @return Valid string with reduced set of parameters in form name=value delimited by &amp;.
     */
    public static String buildAppParams(GContextHolder ch)
    {
        // The result is a query-style string. The app name and device name are URL-encoded, while
        // the other values are appended as they are.
        StringBuilder sb = new StringBuilder(512);

        sb.append("app=");
        sb.append(Helpers.urlEncode(Platform.getAppName(ch.getContext())));
        sb.append("&ver=");
        sb.append(Platform.getAppVersion(ch.getContext()));
        sb.append("&api=");
        sb.append(2);
        sb.append('.');
        sb.append(33);
        sb.append('.');
        sb.append(143);
        sb.append("&os=");
        sb.append(Platform.getOsName());
        sb.append("&osver=");
        sb.append(Platform.getOsVersion());
        sb.append("&device=");
        sb.append(Helpers.urlEncode(Platform.getDeviceName()));
        sb.append("&build=");
        sb.append(StaticConfig.BUILD_NAME);
        // Offset in seconds east of GMT, written as [-]HH:MM. For example, -19800 gives "-05:30"
        // and 3600 gives "01:00".
        long tz = Platform.secondsFromGMT();
        long ah = Math.abs(tz / 3600);
        // Uses abs because Java's % keeps the sign of the dividend. The minus sign is written
        // separately from tz.
        long am = Math.abs((tz / 60) % 60);
        sb.append("&tz=");
        if (tz < 0)
        {
            sb.append('-');
        }
        if (ah < 10)
        {
            sb.append('0');
        }
        sb.append(ah);
        sb.append(':');
        if (am < 10)
        {
            sb.append('0');
        }
        sb.append(am);
        sb.append("&locale=");
        sb.append(Platform.getLanguage());
        sb.append("&region=");
        sb.append(Platform.getRegion());

        return sb.toString();
    }

    /**
     * Fields are joined with '_', so a value containing '_' makes the id ambiguous to split.
     */
    public static String buildRequestId(GContextHolder ch, long time, boolean request)
    {
        StringBuilder sb = new StringBuilder(256);

        sb.append(Platform.timeToString(time));
        sb.append('_');
        sb.append(Platform.getRandom4Hex());
        sb.append('_');
        // Reads the static deviceId field, which stays null until assigned, and falls back to a
        // fixed placeholder.
        sb.append((deviceId == null) ? Helpers.staticString("unknown-device-id") : deviceId);
        sb.append('_');
        sb.append(StaticConfig.BUILD_NAME);
        sb.append('_');
        sb.append(2);
        sb.append('.');
        sb.append(33);
        sb.append('_');
        sb.append(143);
        sb.append(request ? "_R_" : "_D_");
        sb.append(Platform.getLanguage());
        sb.append('_');
        sb.append(Platform.getOsVersion());
        sb.append('_');
        sb.append(Platform.getDeviceBrand());
        sb.append('_');
        sb.append(Platform.getDeviceModel());

        return sb.toString();
    }

    /**
     * Build report with all of the context information.
     *
     * @param reportName    The name to identify this report.
     * @param utc           The 64-bit unix time to associate with this report.
     * @param error         Optional overall error.
     * @param details       Optional error details.
     *
     * @return Valid string containing one or more properties in "name":"value" format separated by lines.
     */
    public static String buildReport(String reportName, long utc, String error, String details)
    {
        StringBuilder sb = new StringBuilder(10240);
        // Only the first 6 characters of the app key are shown, followed by "...". A null key
        // shows as just "...".
        String tmp = Helpers.substrlen(Helpers.safeStr(appKey), 0, 6);

        sb.append("Properties:");
        sb.append("\nReport Name:       ");
        sb.append(reportName);
        sb.append("\nBase Url:          ");
        sb.append(Helpers.safeStr(baseUrl));
        sb.append("\nApplication Key:   ");
        sb.append(tmp);
        sb.append("...");
        sb.append("\nApi Version:       ");
        sb.append(2);
        sb.append('.');
        sb.append(33);
        sb.append('.');
        sb.append(143);
        sb.append("\nApi Version Full:  ");
        sb.append(2);
        sb.append('.');
        sb.append(33);
        sb.append('.');
        sb.append(143);
        sb.append('.');
        sb.append(0);
        sb.append('.');
        sb.append(0);
        sb.append('.');
        sb.append(0);
        sb.append("\nApp Build Name:    ");
        sb.append(StaticConfig.BUILD_NAME);

        // Append formatted report about all debuggers from default debug context
        DebugBase.appendReport(contextHolder.getContext(), sb);

        // Insert custom information if present
        if (!Helpers.isEmpty(error)) {
            sb.append("\n\nRuntime:");
            sb.append(error);
        }

        // Insert custom details if present
        if (!Helpers.isEmpty(details)) {
            sb.append("\n\nError Details:");
            sb.append(details);
        }

        return sb.toString();
    }

    /**
     * Fetch current state of all briroto platforms currently running.
     *
     * @param platforms Array of platforms to take snapshot of.
     * @param fullReport Flag used to determine whether full report is needed or limited.
     *
     * @return The string containing properties describing state of the platform(s).
     */
    public static String describePlatforms(GVector<GBrirotoPrivate> platforms, boolean fullReport)
    {
        // Check if report is empty
        if (platforms == null || platforms.size() == 0)
        {
            // A null or empty vector gives a single fixed line instead of an empty string.
            return Helpers.staticString("\nNo platforms found");
        }

        // Get current time for calculations
        long now = Concurrent.getTime();

        // Build the report
        StringBuilder sb = new StringBuilder(10240);
        int count = platforms.size();
        for (int i = 0; i < count; ++i)
        {
            GBrirotoPrivate briroto = platforms.elementAt(i);
            // Platforms that are not started are only counted with a marker line, because their
            // config and managers are not read.
            if (!briroto.isStarted())
            {
                sb.append("\nNot started platform found");
                continue;
            }

            GConfigPrivate config = (GConfigPrivate)briroto.getConfig();
            sb.append("\nConfig:            ");
            sb.append(JsonSerializer.toString(config.getContents()));
            sb.append("\nDevice Id:         ");
            sb.append(Helpers.safeStr(config.getDeviceId()));
            GPrimitive prims = config.getAccounts();
            if (prims != null && prims.size() != 0)
            {
                // Copy only user names from known accounts
                GPrimitive temp = new Primitive(2);
                Enumeration<String> inviterNames = prims.getKeys();
                while (inviterNames.hasMoreElements())
                {
                    String inviterName = inviterNames.nextElement();
                    GPrimitive inviter = prims.get(inviterName);
                    if (inviter != null)
                    {
                        temp.put(inviterName, inviter.getString(Helpers.staticString("un")));
                    }
                }
                sb.append("\nAccounts:          ");
                sb.append(JsonSerializer.toString(temp));
            }

            GCorrectedTime ct = briroto.getCorrectedTime();
            if (ct != null)
            {
                sb.append("\nLifetime:          ");
                // Both durations are in whole seconds, from millisecond times measured against the
                // same now.
                sb.append((now - ct.getPlatformStartTime()) / 1000);
                sb.append("\nSwitches:          ");
                sb.append(ct.getStateChangesCount());
                sb.append("\nState:             ");
                sb.append(briroto.isActive() ? "active" : "passive");
                sb.append("\nState Duration:    ");
                sb.append((now - ct.getLastStateChangeTime()) / 1000);
            }

            if (fullReport)
            {
                // Append a few ticket keys with history data
                GHistoryManager historyManager = briroto.getHistoryManager();
                if (historyManager != null)
                {
                    // Get the list of ticket keys
                    GArray<GTicket> tickets = historyManager.getTickets();
                    if (tickets != null)
                    {
                        int ticketCount = tickets.length();
                        if (ticketCount != 0)
                        {
                            // Limit tickets count in the report
                            int limit = Math.min(ticketCount, 3);

                            // Process first tickets from the list
                            sb.append("\nTickets Count:     ");
                            sb.append(ticketCount);
                            sb.append("\nTickets:          ");
                            for (int j = 0; j < limit; ++j)
                            {
                                GTicket ticket = tickets.at(j);
                                if (ticket != null)
                                {
                                    // Get invites and pick first one from the list
                                    GArray<GInvite> invites = ticket.getInvites();
                                    if (invites != null && invites.length() != 0)
                                    {
                                        // Only the first invite of each ticket is shown. Tickets
                                        // without invites or codes add nothing after the label.
                                        GInvite invite = invites.at(0);
                                        if (invite != null)
                                        {
                                            // Append invite code to the report
                                            String code = invite.getCode();
                                            if (!Helpers.isEmpty(code))
                                            {
                                                sb.append(' ');
                                                sb.append(code);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Static state shared by all reports. It has to be set before buildReport or buildRequestId
     * can produce complete output.
     */
    public static GContextHolder contextHolder;

    public static String baseUrl;
    public static String appKey;
    public static String deviceId;
}
