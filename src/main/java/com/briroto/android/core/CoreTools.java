package com.briroto.android.core;

import com.briroto.android.lib.json.JsonSerializer;

/**
 * Conversions between core values and text.
 */
public class CoreTools
{
    /**
     * Writes a primitive as JSON text; null for a null primitive.
     */
    public static String primitiveToString(GPrimitive primitive)
    {
        return JsonSerializer.toString(primitive);
    }

    /**
     * Parses JSON text; null when the text is missing or not well-formed.
     */
    public static GPrimitive stringToPrimitive(String text)
    {
        return JsonSerializer.toPrimitive(text);
    }

    /**
     * The name of an HTTP method code: 2 POST, 3 PUT, 4 DELETE, anything else GET (1), as the
     * HTTP connection reads them.
     */
    public static String httpMethodEnumToString(int method)
    {
        // Unknown codes, 1 included, fall back to GET rather than failing.
        switch (method)
        {
            case 2:
                return "POST";
            case 3:
                return "PUT";
            case 4:
                return "DELETE";
            default:
                return "GET";
        }
    }
}
