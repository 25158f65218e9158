package com.briroto.android.hal.utils;

/**
 * Base64 text of binary data, without line breaks.
 */
public class Base64
{
    /**
     * With this option the URL-safe alphabet is used ('-' and '_' instead of '+' and '/').
     */
    public static final int URL_SAFE = 16;

    public static String encodeBytes(byte[] data, int options)
    {
        return encode(data, data.length, options);
    }

    /**
     * Encodes the first length bytes of the data.
     */
    public static String encode(byte[] data, int length, int options)
    {
        // NO_WRAP keeps the output on one line; '=' padding is kept.
        int flags = android.util.Base64.NO_WRAP;
        if (0 != (options & URL_SAFE))
        {
            flags |= android.util.Base64.URL_SAFE;
        }
        return android.util.Base64.encodeToString(data, 0, length, flags);
    }

    /**
     * Decodes text in either alphabet; throws IllegalArgumentException on bad input.
     */
    public static byte[] decode(String text)
    {
        int flags = android.util.Base64.DEFAULT;
        // Any '-' or '_' selects the URL-safe alphabet, so text mixing '+' or '/' with them fails
        // to decode.
        if ((text.indexOf('-') >= 0) || (text.indexOf('_') >= 0))
        {
            flags |= android.util.Base64.URL_SAFE;
        }
        return android.util.Base64.decode(text, flags);
    }
}
