/*
 * Carries images as Base64 text for the RPC layer. encodeDrawable compresses a drawable and
 * encodes its buffer, and decodeDrawable reverses this. putImageData wraps an encoded string with
 * content-type and content-encoding keys. Both conversions catch any Exception and report failure
 * as null.
 */
package com.briroto.android.rpc;

import static com.briroto.android.hal.Helpers.staticString;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.utils.Base64;

class DrawableCodec
{
    public static void putImageData(String data, GPrimitive prim)
    {
        prim.put(staticString("content-type"), staticString("image/jpg"));
        prim.put(staticString("content-encoding"), staticString("base64"));
        prim.put(staticString("data"), data);
    }

    public static void putDrawable(GDrawable image, GPrimitive prim)
    {

    }

    /**
     * Returns null for a null image, for a failed compress, or when any step throws. clearBuffer
     * runs only after the Base64 text exists, so a failure during encoding leaves the buffer in
     * place.
     */
    public static String encodeDrawable(GDrawable image)
    {
        String encoded = null;
        try
        {
            if (image != null)
            {
                GDrawablePrivate private_drawable = (GDrawablePrivate)image;

                if (private_drawable.compress())
                {
                    String data = Base64.encode(private_drawable.getBuffer(),
                                            private_drawable.getLength(),
                                            0
                                                );
                    private_drawable.clearBuffer();
                    encoded = data;
                }
            }
        }
        catch (Exception e)
        {
        }
        return encoded;
    }

    /**
     * Returns a drawable only when the Base64 decodes and decompress succeeds. A null string, bad
     * Base64 or a failed decompress gives null.
     */
    public static GDrawable decodeDrawable(String data)
    {
        GDrawablePrivate drawable = null;
        try
        {
            if (data != null)
            {
                byte[] bytes = Base64.decode(data);
                GDrawablePrivate decoded = (GDrawablePrivate)CoreFactory.createDrawable();
                decoded.setBuffer(bytes, bytes.length, true);
                if (decoded.decompress(true))
                {
                    drawable = decoded;
                }
            }
        }
        catch (Exception e)
        {
        }
        return drawable;
    }

}
