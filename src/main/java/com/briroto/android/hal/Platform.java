package com.briroto.android.hal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.briroto.android.lib.Debug;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Facts about the device, the OS and the hosting app. The shared code compares getOsName with
 * "ios" and "bb"; here it is always "android".
 */
public class Platform
{
    public static String getOsName()
    {
        return Helpers.staticString("android");
    }

    /**
     * The Android release, such as "14".
     */
    public static String getOsVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceBrand()
    {
        return Build.BRAND;
    }

    public static String getDeviceModel()
    {
        return Build.MODEL;
    }

    /**
     * The maker and the model, such as "Google Pixel 8".
     */
    public static String getDeviceName()
    {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The language of the default locale, such as "en".
     */
    public static String getLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The country of the default locale, such as "US"; empty when the locale names none.
     */
    public static String getRegion()
    {
        return Locale.getDefault().getCountry();
    }

    /**
     * The current offset of the default time zone, in seconds east of GMT.
     */
    public static long secondsFromGMT()
    {
        // getOffset at the current instant includes daylight saving, so the value can change
        // across a switch; UTC+5:30 gives 19800.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }

    /**
     * The time in UTC as "yyyyMMdd-HHmmss". It holds no '_', since report ids join fields with it.
     */
    public static String timeToString(long time)
    {
        // SimpleDateFormat is not thread-safe, so each call makes its own; 0 gives
        // "19700101-000000".
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /**
     * Four random lower-case hex digits.
     */
    public static String getRandom4Hex()
    {
        // nextInt(0x10000) gives 0 to 65535 and %04x pads it, so 10 becomes "000a".
        return String.format(Locale.US, "%04x", _random.nextInt(0x10000));
    }

    /**
     * A new random id in the usual UUID form, with dashes.
     */
    public static String generateDeviceId()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * The package name of the hosting app.
     */
    public static String getAppId(Context context)
    {
        return context.getApplicationInfo().packageName;
    }

    /**
     * The label of the hosting app, or its package name when it has none.
     */
    public static String getAppName(Context context)
    {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        return (null == label) ? info.packageName : label.toString();
    }

    /**
     * The version name of the hosting app, or an empty string when it has none.
     */
    public static String getAppVersion(Context context)
    {
        PackageInfo info = getPackageInfo(context);
        return ((null == info) || (null == info.versionName)) ? "" : info.versionName;
    }

    /**
     * The version code of the hosting app as decimal text, or an empty string when unknown.
     */
    @SuppressWarnings("deprecation")
    public static String getAppBuildNumber(Context context)
    {
        PackageInfo info = getPackageInfo(context);
        // Reads the deprecated int versionCode, hence the suppressed warning.
        return (null == info) ? "" : Integer.toString(info.versionCode);
    }

    /**
     * The SHA-1 of the text's UTF-8 bytes as 40 lower-case hex digits.
     */
    public static String sha1(String text)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            // Each byte gives two hex digits, 40 in all for SHA-1's 20 bytes.
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash)
            {
                // b & 0xff turns a negative byte into 0 to 255, so -1 prints "ff" and not
                // "ffffffff".
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        }
        catch (Exception e)
        {
            // SHA-1 and UTF-8 are always present
            Debug.ex(e, false);
            // sha1(null) also lands here, since getBytes on null throws, and returns null.
            return null;
        }
    }

    /**
     * The push service to register with, also sent to the server as the provider: "amazon"
     * (Amazon Device Messaging) on Amazon devices, which lack Google services, "google" (GCM)
     * everywhere else.
     */
    public static String getPushType()
    {
        // Matches "Amazon" in any case; every other maker gets "google".
        if ("Amazon".equalsIgnoreCase(Build.MANUFACTURER))
        {
            return Helpers.staticString("amazon");
        }
        return Helpers.staticString("google");
    }

    /**
     * Whether push can reach this device: 1 unknown, 2 unavailable, 3 available, 4 denied. Nothing
     * here can tell yet, so it is 1, the value the network manager starts with.
     */
    public static int getPushAvailability()
    {
        return 1;
    }

    private static PackageInfo getPackageInfo(Context context)
    {
        try
        {
            // Flags 0 asks for no extra data; only versionName and versionCode are read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Debug.ex(e, false);
            // Callers turn null into an empty string.
            return null;
        }
    }

    /**
     * One Random serves every getRandom4Hex call; java.util.Random may be used from several
     * threads at once.
     */
    private static final Random _random = new Random();
}
