package com.briroto.android.hal;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GDrawable;

/**
 * A drawable with its encoded (JPEG or PNG) buffer and encoding options.
 */
public interface GDrawablePrivate extends GDrawable, GCommon
{
    void setScale(boolean enable, int mode, int width, int height);

    /**
     * Format 0 JPEG, 1 PNG.
     */
    void setCompression(int format, int quality);

    void setRotation(int rotation);

    /**
     * The first length bytes of the buffer hold the encoded image; getLength reports that count.
     */
    void setBuffer(byte[] buffer, int length, boolean isCloned);

    void clearBuffer();

    /**
     * The encoded buffer, or null.
     */
    byte[] getBuffer();

    /**
     * Count of valid bytes in getBuffer.
     */
    int getLength();

    /**
     * Encodes the bitmap into the buffer.
     */
    boolean compress();

    /**
     * Decodes the buffer into the bitmap, dropping the buffer if release is true.
     */
    boolean decompress(boolean release);
}
