package com.briroto.android.hal;

import android.content.Context;

import com.briroto.android.core.GArray;
import com.briroto.android.lib.Debug;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Static string, number and logging helpers shared by the whole SDK. The string helpers accept
 * null where their callers may pass it.
 */
public class Helpers
{
    /**
     * Marks a literal used by the SDK. The text is returned unchanged.
     */
    public static String staticString(String value)
    {
        return value;
    }

    /**
     * Returns the object itself, typed as the interface the caller asks for.
     */
    public static <T> T wrapThis(T object)
    {
        return object;
    }

    /**
     * An empty string.
     */
    public static String emptyString()
    {
        return "";
    }

    /**
     * True for null or for a string of no characters.
     */
    public static boolean isEmpty(String value)
    {
        return (null == value) || (0 == value.length());
    }

    /**
     * Compares two strings; two nulls are equal, a null and a string are not.
     */
    public static boolean safeEquals(String a, String b)
    {
        return (null == a) ? (null == b) : a.equals(b);
    }

    /**
     * The string, or an empty string for null.
     */
    public static String safeStr(String value)
    {
        return (null == value) ? "" : value;
    }

    /**
     * The string without leading and trailing white space, or an empty string for null.
     */
    public static String safeTrim(String value)
    {
        return safeStr(value).trim();
    }

    /**
     * The array, or an empty one for null, so that it can be iterated directly.
     */
    public static <T> GArray<T> emptyIfNull(GArray<T> array)
    {
        // A new vector each time, so a caller may add to it without touching a shared array.
        return (null == array) ? new GVector<T>() : array;
    }

    /**
     * The list, or an empty one for null, so that it can be iterated directly.
     */
    public static <T> List<T> emptyIfNull(List<T> list)
    {
        // Collections.emptyList cannot be changed, so adding to the result for a null list throws.
        return (null == list) ? Collections.<T>emptyList() : list;
    }

    /**
     * Splits the text at every occurrence of the separator, which is taken literally. Empty pieces
     * between separators are kept, so "a,,b" gives three pieces; null or empty text gives none.
     */
    public static GVector<String> split(String text, String separator)
    {
        GVector<String> pieces = new GVector<String>();
        if (isEmpty(text))
        {
            return pieces;
        }
        int start = 0;
        int pos;
        // The separator must be non-empty and not null: an empty one is found at start on every
        // pass.
        while ((pos = text.indexOf(separator, start)) >= 0)
        {
            pieces.addElement(text.substring(start, pos));
            start = pos + separator.length();
        }
        // The tail after the last separator is always added, so "a," gives "a" and an empty piece.
        pieces.addElement(text.substring(start));
        return pieces;
    }

    /**
     * Splits the text at every occurrence of the character, the same way as split.
     */
    public static Vector<String> strSplit(String text, char separator)
    {
        // The character is matched literally, so '.' or '|' need no escaping as in String.split.
        return split(text, String.valueOf(separator));
    }

    /**
     * The text from begin to its end; a begin past the end gives an empty string.
     */
    public static String substr(String text, int begin)
    {
        if (null == text)
        {
            return null;
        }
        // Clamping makes a negative begin give the whole text and a begin past the end give "".
        return text.substring(Math.max(0, Math.min(begin, text.length())));
    }

    /**
     * The text from begin up to, not including, end. Both are kept inside the text.
     */
    public static String substrend(String text, int begin, int end)
    {
        if (null == text)
        {
            return null;
        }
        // End is clamped first so begin can be clamped to it: ("hello", 3, 1) gives "", ("hello",
        // -2, 3) gives "hel".
        int e = Math.max(0, Math.min(end, text.length()));
        int b = Math.max(0, Math.min(begin, e));
        return text.substring(b, e);
    }

    /**
     * At most length characters of the text, starting at begin; a shorter text gives what it has.
     */
    public static String substrlen(String text, int begin, int length)
    {
        if (null == text)
        {
            return null;
        }
        int b = Math.max(0, Math.min(begin, text.length()));
        // A negative length counts as 0; ("hello", 3, 10) clamps the length to 2 and gives "lo".
        int e = b + Math.max(0, Math.min(length, text.length() - b));
        return text.substring(b, e);
    }

    /**
     * The decimal number in the text, or 0 when the text is not a whole number.
     */
    public static long toLong(String text)
    {
        try
        {
            // Null text and numbers outside the long range also give 0, which cannot be told from
            // "0".
            return Long.parseLong(text.trim());
        }
        catch (Exception e)
        {
            return 0L;
        }
    }

    /**
     * The decimal number in the text, or 0 when the text is not a whole number.
     */
    public static int parseInt(String text)
    {
        try
        {
            // Null text and numbers outside the int range also give 0.
            return Integer.parseInt(text.trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * The number in the text, or NaN when the text is not a number.
     */
    public static double toDouble(String text)
    {
        try
        {
            // Test the result with Double.isNaN, since NaN never equals itself; "1e3" and
            // "Infinity" also parse.
            return Double.parseDouble(text.trim());
        }
        catch (Exception e)
        {
            return Double.NaN;
        }
    }

    /**
     * The decimal form of the number.
     */
    public static String toString(long value)
    {
        return Long.toString(value);
    }

    /**
     * The number with exactly the given count of decimals and a '.' as the decimal point, so
     * toString(47.6, 5) gives "47.60000".
     */
    public static String toString(double value, int decimals)
    {
        // Locale.US keeps '.' whatever the device language; decimals must not be negative.
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    /**
     * Encodes the text as a UTF-8 URL query value; a space becomes '+'.
     */
    public static String urlEncode(String text)
    {
        try
        {
            return URLEncoder.encode(text, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is always present
            return text;
        }
    }

    /**
     * Decodes a UTF-8 URL query value. Text with a broken '%' escape is returned as it is.
     */
    public static String urlDecode(String text)
    {
        try
        {
            // '+' decodes to a space, so urlEncode output comes back unchanged.
            return URLDecoder.decode(text, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return text;
        }
        catch (IllegalArgumentException e)
        {
            // The text comes from links and messages, so a bad escape is not an error here
            return text;
        }
    }

    /**
     * Makes the text safe as a file name: letters, digits, '.', '-' and '_' are kept and every
     * other character becomes '_'.
     */
    public static String filenameEncode(String text)
    {
        // Text must not be null. Non-ASCII letters also become '_', so "a b" and "a_b" give the
        // same name.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ++i)
        {
            char c = text.charAt(i);
            boolean keep = ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'))
                || ((c >= '0') && (c <= '9')) || (c == '.') || (c == '-') || (c == '_');
            sb.append(keep ? c : '_');
        }
        return sb.toString();
    }

    /**
     * The digits of a phone number, dropping spaces, dashes and brackets. A leading '+' is kept
     * so that international numbers still dial.
     */
    public static String getDigitsString(String phone)
    {
        // The phone must not be null; one with no digits gives an empty string.
        StringBuilder sb = new StringBuilder(phone.length());
        for (int i = 0; i < phone.length(); ++i)
        {
            char c = phone.charAt(i);
            if ((c >= '0') && (c <= '9'))
            {
                sb.append(c);
            }
            else if ((c == '+') && (sb.length() == 0))
            {
                // '+' counts only before any digit, so "+1 (555)" keeps it and "1+2" gives "12".
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A short text for a duration, such as "1h 05m 30s", "5m 30s" or "30s". Without seconds the
     * time is rounded up to whole minutes, so time left never shows as "0m". The context is not
     * needed for this form; it is taken so the text could come from resources.
     */
    public static String formatDuration(Context context, long millis, boolean showSeconds)
    {
        // Negative durations count as zero and the part below a second is dropped.
        long seconds = Math.max(0L, millis) / 1000;
        if (!showSeconds)
        {
            // Rounds up to the minute: 61 s becomes 120 s ("2m"), 3600 s stays ("1h 00m").
            seconds = ((seconds + 59) / 60) * 60;
        }
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        long secs = seconds % 60;

        StringBuilder sb = new StringBuilder(16);
        if (hours > 0)
        {
            sb.append(hours).append("h ");
            sb.append(String.format(Locale.US, "%02dm", minutes));
        }
        else if ((minutes > 0) || !showSeconds)
        {
            // Without seconds this branch always writes minutes, so the text is never empty.
            sb.append(minutes).append('m');
        }
        if (showSeconds)
        {
            // Seconds are padded only after another unit: 305 s gives "5m 05s", 5 s gives "5s".
            if (sb.length() > 0)
            {
                sb.append(' ');
                sb.append(String.format(Locale.US, "%02ds", secs));
            }
            else
            {
                sb.append(secs).append('s');
            }
        }
        return sb.toString();
    }

    /**
     * Logs a message at the given level (see Debug.log).
     */
    public static void log(int level, String message)
    {
        Debug.log(level, message);
    }

    /**
     * Logs that the calling method is not implemented.
     */
    public static void logTODO()
    {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // stack[0] is logTODO itself and stack[1] its caller; "?" covers a VM that leaves out
        // frames.
        String where = (stack.length > 1) ? (stack[1].getClassName() + "." + stack[1].getMethodName()) : "?";
        Debug.log(3, "[TODO] Not implemented: " + where);
    }
}
