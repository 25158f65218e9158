package com.briroto.android.lib;

import android.util.Log;

import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.Platform;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * The SDK's log. Levels run from 1 (info, the most verbose) through 2 (dump), 3 (notice),
 * 4 (warning), 5 (error) and 6 (critical); a message is written when its level is at or above the
 * threshold. The threshold 7, which is also the config default, writes nothing.
 * <p>
 * There are two thresholds: one for the Android log and one for the "file" log, which keeps the
 * latest lines in memory so that getLogFile can hand them out.
 */
public class Debug
{
    /**
     * Names the hosting app in the log's header.
     */
    public static void init(GContextHolder contextHolder)
    {
        _appId = Platform.getAppId(contextHolder.getContext());
    }

    /**
     * Takes the levels stored in the SDK's config.
     */
    public static void start(GBrirotoPrivate briroto)
    {
        updateLevels(briroto.getConfigPrivate());
    }

    /**
     * Silences the thresholds that came from the config; overridden ones stay for the run.
     */
    public static void stop(GBrirotoPrivate briroto)
    {
        if (!_debugOverridden)
        {
            // 7 is above every level, so nothing is written.
            _debugLevel = 7;
        }
        if (!_fileOverridden)
        {
            _fileLevel = 7;
        }
    }

    /**
     * Applies the config's levels to the thresholds that were not overridden.
     */
    public static void updateLevels(GConfigPrivate config)
    {
        if (!_debugOverridden)
        {
            _debugLevel = (int)config.getDebugLevel();
        }
        if (!_fileOverridden)
        {
            _fileLevel = (int)config.getFileLevel();
        }
    }

    /**
     * Writes the message when its level passes a threshold.
     */
    public static void log(int level, String message)
    {
        if (level >= _debugLevel)
        {
            // String.valueOf turns a null message into "null", as Log.println refuses null.
            Log.println(priority(level), TAG, String.valueOf(message));
        }
        if (level >= _fileLevel)
        {
            keepLine(level, message);
        }
    }

    /**
     * Logs an exception with its stack trace at the error level. With report set it goes through
     * reportError instead.
     */
    public static void ex(Throwable throwable, boolean report)
    {
        if (report)
        {
            reportError(Log.getStackTraceString(throwable), "ex", false);
        }
        else if (getLevel() <= 5)
        {
            log(5, Log.getStackTraceString(throwable));
        }
    }

    /**
     * Logs an error description at the error level. With report set it goes through reportError
     * instead.
     */
    public static void ex(String details, boolean report)
    {
        if (report)
        {
            reportError(details, "ex", false);
        }
        else
        {
            log(5, details);
        }
    }

    /**
     * Records an error report. There is no remote error reporter, so the report is logged at the
     * critical level under its tag.
     */
    public static void reportError(String details, String tag, boolean fatal)
    {
        // The fatal flag only changes the text of the line.
        log(6, "[" + tag + "]" + (fatal ? " (fatal) " : " ") + details);
    }

    /**
     * Logs a network or push payload at the dump level.
     */
    public static void dumpPackets(String packets)
    {
        log(2, packets);
    }

    /**
     * The most verbose of the two thresholds: a message below it is written nowhere, so callers
     * test it before building costly messages.
     */
    public static int getLevel()
    {
        // Example: Android threshold 7 and file threshold 3 give 3, so notice and above are
        // written somewhere.
        return Math.min(_debugLevel, _fileLevel);
    }

    public static int getDebugLoggingLevel()
    {
        return _debugLevel;
    }

    public static int getFileLoggingLevel()
    {
        return _fileLevel;
    }

    public static void overrideDebugLoggingLevel(int level)
    {
        _debugLevel = level;
        // An overridden level survives both updateLevels and stop.
        _debugOverridden = true;
    }

    public static void overrideFileLoggingLevel(int level)
    {
        _fileLevel = level;
        _fileOverridden = true;
    }

    public static void overrideLoggingLevels(int fileLevel, int debugLevel)
    {
        overrideFileLoggingLevel(fileLevel);
        overrideDebugLoggingLevel(debugLevel);
    }

    /**
     * The lines kept by the file log, oldest first, after a header with the given time.
     */
    public static String getLogFile(long time)
    {
        StringBuilder sb = new StringBuilder(4096);
        sb.append("Log of ");
        sb.append(_appId);
        sb.append(" taken at ");
        sb.append(formatTime(time));
        // Locked because keepLine may add lines from other threads while this reads them.
        synchronized (_lines)
        {
            for (String line : _lines)
            {
                sb.append('\n');
                sb.append(line);
            }
        }
        sb.append('\n');
        return sb.toString();
    }

    /**
     * Whether crash signals are caught and reported (see SignalErrorReporter). On by default.
     */
    public static boolean areSignalHandlersEnabled()
    {
        return _signalHandlersEnabled;
    }

    /**
     * Turns the catching of crash signals on or off; it counts for reporters set up afterwards.
     */
    public static void setSignalHandlersEnabled(boolean enabled)
    {
        _signalHandlersEnabled = enabled;
    }

    private static int priority(int level)
    {
        switch (level)
        {
            case 1:
                return Log.VERBOSE;
            case 2:
                return Log.DEBUG;
            case 3:
                return Log.INFO;
            case 4:
                return Log.WARN;
            default:
                // Error (5), critical (6) and any other level all map to ERROR.
                return Log.ERROR;
        }
    }

    private static void keepLine(int level, String message)
    {
        // The line is stamped with device time, not the corrected clock, as "yyyy-MM-dd
        // HH:mm:ss.SSS level message".
        String line = formatTime(System.currentTimeMillis()) + " " + level + " " + message;
        synchronized (_lines)
        {
            _lines.addLast(line);
            // At most MAX_LINES lines are kept; the oldest go first.
            while (_lines.size() > MAX_LINES)
            {
                _lines.removeFirst();
            }
        }
    }

    private static String formatTime(long time)
    {
        // A new format on each call, as SimpleDateFormat is not thread-safe and logging comes from
        // any thread.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        return format.format(new Date(time));
    }

    private static final String TAG = "Briroto";
    private static final int MAX_LINES = 1000;

    private static volatile int _debugLevel = 7;
    private static volatile int _fileLevel = 7;
    private static volatile boolean _debugOverridden;
    private static volatile boolean _fileOverridden;
    private static volatile boolean _signalHandlersEnabled = true;
    /**
     * Empty until init sets it.
     */
    private static String _appId = "";
    private static final LinkedList<String> _lines = new LinkedList<String>();
}
