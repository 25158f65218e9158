package com.briroto.android.hal;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import android.util.Log;

import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;

/**
 * Android-side debugging aids: intent and memory logging, and the device part of a diagnostics
 * report.
 */
public class DebugBase
{
    /**
     * Logs the intent's action, data and extras at the info level.
     */
    @SuppressWarnings("deprecation")
    public static void dumpIntent(Intent intent)
    {
        // Runs only at log level 1 or lower; higher levels skip building the text.
        if ((Debug.getLevel() > 1) || (null == intent))
        {
            return;
        }
        // The capacity is only a starting size; longer texts grow the builder.
        StringBuilder sb = new StringBuilder(256);
        sb.append("[Intent] action: ");
        sb.append(intent.getAction());
        sb.append(", data: ");
        sb.append(intent.getDataString());
        Bundle extras = intent.getExtras();
        if (null != extras)
        {
            for (String key : extras.keySet())
            {
                sb.append(", ");
                sb.append(key);
                sb.append('=');
                // Extra values are logged by their string form, so everything passed in the intent
                // reaches the log.
                sb.append(extras.get(key));
            }
        }
        Debug.log(1, sb.toString());
    }

    /**
     * Logs the Java heap and native heap use at the info level, after the label when one is
     * given.
     */
    public static void logMemory(Object label)
    {
        if (Debug.getLevel() > 1)
        {
            return;
        }
        Runtime runtime = Runtime.getRuntime();
        StringBuilder sb = new StringBuilder(128);
        sb.append("[Memory]");
        if (null != label)
        {
            sb.append(' ');
            sb.append(label);
        }
        sb.append(" heap used: ");
        // Used heap is allocated minus free; for example a total of 65536 KB with 16384 KB free
        // gives 49152 KB.
        sb.append((runtime.totalMemory() - runtime.freeMemory()) / 1024);
        sb.append(" KB of max ");
        sb.append(runtime.maxMemory() / 1024);
        sb.append(" KB, native heap: ");
        sb.append(android.os.Debug.getNativeHeapAllocatedSize() / 1024);
        sb.append(" KB");
        Debug.log(1, sb.toString());
    }

    /**
     * Appends device and memory facts to a diagnostics report, one "name: value" line each, in
     * the layout of DiagnosticsReport.buildReport.
     */
    public static void appendReport(Context context, StringBuilder sb)
    {
        try
        {
            sb.append("\n\nDevice:");
            // Build.VERSION.SDK_INT is the platform API level.
            appendLine(sb, "OS:", Platform.getOsName() + " " + Platform.getOsVersion() + " (SDK " + Build.VERSION.SDK_INT + ")");
            appendLine(sb, "Device:", Platform.getDeviceBrand() + " / " + Platform.getDeviceName());
            appendLine(sb, "App:", Platform.getAppId(context) + " " + Platform.getAppVersion(context)
                + " (" + Platform.getAppBuildNumber(context) + ")");
            appendLine(sb, "Locale:", Platform.getLanguage() + "_" + Platform.getRegion());

            sb.append("\n\nMemory:");
            Runtime runtime = Runtime.getRuntime();
            appendLine(sb, "Heap Used:", ((runtime.totalMemory() - runtime.freeMemory()) / 1024) + " KB");
            appendLine(sb, "Heap Max:", (runtime.maxMemory() / 1024) + " KB");
            appendLine(sb, "Native Heap:", (android.os.Debug.getNativeHeapAllocatedSize() / 1024) + " KB");

            // Memory facts from the activity manager are added only when it is available.
            ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            if (null != manager)
            {
                appendLine(sb, "Memory Class:", Reflection._ActivityManager.getMemoryClass(manager) + " MB");

                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                // Fills the given object in place.
                manager.getMemoryInfo(memoryInfo);
                appendLine(sb, "System Available:", (memoryInfo.availMem / 1024) + " KB");
                appendLine(sb, "System Total:", (Reflection._ActivityManager_MemoryInfo.totalMem(memoryInfo) / 1024) + " KB");
                appendLine(sb, "System Low:", String.valueOf(memoryInfo.lowMemory));

                android.os.Debug.MemoryInfo[] processInfo =
                    Reflection._ActivityManager.getProcessMemoryInfo(manager, new int[] { Process.myPid() });
                // Only the first entry is used, since one pid was asked for.
                if ((null != processInfo) && (processInfo.length > 0) && (null != processInfo[0]))
                {
                    android.os.Debug.MemoryInfo info = processInfo[0];
                    appendLine(sb, "Process Pss:", Reflection._Debug_MemoryInfo.getTotalPss(info) + " KB");
                    appendLine(sb, "Private Dirty:", Reflection._Debug_MemoryInfo.getTotalPrivateDirty(info) + " KB");
                    appendLine(sb, "Shared Dirty:", Reflection._Debug_MemoryInfo.getTotalSharedDirty(info) + " KB");
                }
            }
        }
        catch (Throwable t)
        {
            // A report is often built while handling a failure; a missing fact must not end it
            Debug.ex(t, false);
        }
    }

    /**
     * Appends "\nname" padded to the report's value column, then the value.
     */
    private static void appendLine(StringBuilder sb, String name, String value)
    {
        sb.append('\n');
        sb.append(name);
        // Example: "OS:" is 3 characters, so 16 spaces follow and the value starts at column 19; a
        // name of 19 or more characters gets no padding.
        for (int i = name.length(); i < VALUE_COLUMN; ++i)
        {
            sb.append(' ');
        }
        sb.append(value);
    }

    // "Report Name:       " in DiagnosticsReport is 19 characters wide
    private static final int VALUE_COLUMN = 19;

    /**
     * Shows the lines the SDK's log keeps in the Android log, whatever its thresholds.
     */
    public static void showDebugView(GBrirotoPrivate briroto)
    {
        // Each log line becomes its own Android log entry under the tag "Briroto".
        for (String line : Debug.getLogFile(Concurrent.getTime()).split("\n"))
        {
            Log.i(Helpers.staticString("Briroto"), line);
        }
    }
}
