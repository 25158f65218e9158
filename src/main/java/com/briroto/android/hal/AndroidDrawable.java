package com.briroto.android.hal;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.briroto.android.core.GDrawable;
import com.briroto.android.lib.Debug;
import com.briroto.android.ui.GDrawableExt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Most HALs should have an implementation of this class which should be
 * used to create objects which will implement GDrawable.
 * <p>
 * Internal use only.  SDK users should never need to call directly
 * into this class.
 * 
 */
class AndroidDrawable implements GDrawablePrivate, GDrawableExt
{
    /**
     * Constructor.  The GDrawable object will be created with the specified
     * bitmap image.
     * 
     * @param bitmap Initial Android bitmap to represent as a GDrawable.
     */
    public AndroidDrawable(Bitmap bitmap)
    {
        // Initialize
        _bitmap = bitmap;
    }

    /**
     * Constructor.  The GDrawable object will be created with the specified
     * bitmap image.
     * 
     * @param bitmap Initial Android bitmap to represent as a GDrawable.
     */
    public AndroidDrawable(BitmapDrawable bitmap)
    {
        // Initialize
        _bitmap = bitmap.getBitmap();
    }

    /**
     * Constructs an AndroidDrawable object with image from specified URL
     * or a file.  If the image cannot be loaded or the format is not
     * supported, the AndroidDrawable will be created with a null bitmap.
     * 
     * @param url URL or path to a file containing the image data.
     */
    public AndroidDrawable(String url, int rotation)
    {
        // Initialize
        _rotation = rotation;
        // Rotation is stored before loading because loadBitmapFromUri may overwrite it with the
        // orientation read from the media store, and that value must win.
        _bitmap = loadBitmap(url, true);
    }

    /**
     * Factory method to create an AndroidDrawable object with an image
     * from specified URL or a file.  If the image cannot be loaded, or the
     * format is not supported, no object is created and null is returned.
     * Use <code>create()</code> instead of <code>AndroidDrawable()</code>
     * to ensure that HAL code only validated GDrawables are created and
     * marshalled into the higher level code.
     * 
     * @param url URL or path to a file containing the image data.
     * 
     * @return GDrawable object containing the image, or null.
     */
    public static GDrawable create(String url, int rotation)
    {
        // Create a drawable
        AndroidDrawable drawable = new AndroidDrawable(url, rotation);

        // If no image was loaded, return null, object isn't valid
        return (null != drawable._bitmap) ?
                drawable :
                null;
    }

    /**
     * Returns bitmap as a BitmapDrawable.  
     *
     * @return Bitmap as a BitmapDrawable. 
     */
    public BitmapDrawable getImage()
    {
        // A new BitmapDrawable wraps the same bitmap on every call; with a null bitmap the
        // drawable is still created, so callers must check the bitmap themselves.
        return new BitmapDrawable(AndroidContextHolder.getAppContext().getResources(), _bitmap);
    }

    /**
     * Sets the drawable's scaling.  Note that this might not be the actual
     * final dimensions of the image that is or was created from this object.
     * The client may apply further scaling.
     *
     * @param  enable  TRUE to enable scaling and attempts to make the bitmap
     *                 the associated dimensions, FALSE to disable scaling
     * @param  mode    Scaling mode
     * @param  width   Desired width of the bitmap
     * @param  height  Desired height of the bitmap
     */
    public void setScale(boolean enable, int mode, int width, int height)
    {
        // Store settings
        _scaleEnabled = enable;
        // Only stored here; the settings take effect on the next compress() or decompress(), and
        // decompress() uses just the enabled flag, to pick sampling.
        _scaleMode = mode;
        _scaleWidth = width;
        _scaleHeight = height;
    }

    /**
     * Sets the drawable's compression format.
     *
     * @param  format  Desired compression format
     * @param  quality Compression quality (for lossy encodings) or hints
     */
    public void setCompression(int format, int quality)
    {
        // Store settings
        _compressFormat = format;
        // Format 0 is JPEG and 1 is PNG; any other value makes encodeBitmap return null, so
        // compress() still reports success with a null buffer.
        _compressQuality = quality;
    }

    /**
     * Sets the drawable's rotation.
     *
     * @param  rotation  Desired rotation of the drawable
     */
    public void setRotation(int rotation)
    {
        // Store settings
        _rotation = rotation;
    }

    /**
     * Force a buffer (which is likely to already contain a fully formed and
     * encoded (i.e. JPEG or PNG) representation of an image) to be associated
     * with this drawable.
     * 
     * To use the buffer as the source for the drawable's bitmap, call
     * <code>decompress()</code>.
     *
     * @param  buffer   Buffer to set as the drawable's underlying buffer
     * @param  length   Length of buffer
     * @param  isCloned TRUE if the input buffer was cloned and is now owned
     *                  by this drawable
     */
    public void setBuffer(byte[] buffer, int length, boolean isCloned)
    {
        // The length and ownership flag are ignored; getLength() reports the whole array length,
        // so a caller passing a shorter length must pass an exactly sized array.
        _buffer = buffer;
    }

    /**
     * Force the drawable's buffer to be cleared.
     * 
     * Assuming that it is actually necessary to uncompress from the buffer,
     * this should be called to release the buffer after transferring or
     * encoding.
     */
    public void clearBuffer()
    {
        // Clear the buffer
        _buffer = null;
    }

    /**
     * Gets the drawable's underlying buffer.  If there is no buffer
     * associated with the drawable (i.e. it was loaded from a URL, from
     * supplied pixel values or the buffer maintained has been flushed)
     * then this will return null.
     *
     * @return  Drawable's buffer or null
     */
    public byte[] getBuffer()
    {
        return _buffer;
    }

    /**
     * Gets the buffer's length.  Returns 0 if there is no buffer
     * associated with the drawable.
     *
     * @return  Buffer's length, or 0
     */
    public int getLength()
    {
        // This is the array length, not any length passed to setBuffer.
        return (null == _buffer) ? 0 : _buffer.length;
    }

    /**
     * Compress the bitmap based on previously set compression and scaling
     * options and store the result into the drawable's associated buffer.
     *
     * @return  TRUE if compression was successful, FALSE otherwise
     */
    public boolean compress()
    {
        boolean success = false;

        // Validate that there may be work that needs done
        if (null != _bitmap) {
            // Clear the existing buffer
            clearBuffer();
            // Attempt to compress the bitmap
            try {
                // Grab the bitmap with scaling
                _buffer = _scaleEnabled ?
                        scaleAndEncode(
                            _bitmap,
                            _scaleWidth,
                            _scaleHeight,
                            _scaleMode,
                            _rotation,
                            _compressFormat,
                            _compressQuality) :
                        encodeBitmap(
                            _bitmap,
                            _compressFormat,
                            _rotation,
                            _compressQuality);
                // Success means no exception was thrown, not that a buffer was produced: an
                // unsupported format or a failed scale still leaves _buffer null here.
                success = true;
            }
            catch (Throwable e) {
                // Any failure is logged and swallowed; the old buffer has already been cleared, so
                // it stays null.
                Debug.ex(e, false);
            }
        }

        // Done.
        return success;
    }

    /**
     * Decompress the drawable's buffer to create the drawable's bitmap
     * and set the drawable's bitmap pixels.
     *
     * @param  release  TRUE to release the drawable's underlying buffer
     *                  after decoding it.
     *
     * @return  TRUE if decompression was successful, FALSE otherwise
     */
    public boolean decompress(boolean release)
    {
        // On a failed decode _bitmap becomes null, replacing any bitmap held before.
        boolean success = false;

        // Validate that the buffer exists
        if (null != _buffer)
        {
            // Grab the decoded bitmap
            _bitmap = decodeBytes(_buffer, _scaleEnabled);
            // Clear the buffer if requested
            if (release) clearBuffer();
            // If we were successful, return
            if (null != _bitmap) success = true;
        }

        // Done
        return success;
    }

    /**
     * Load a bitmap from a URI or a file path and returns it.
     *
     * @param  url URL or path to a file
     * @param  sample TRUE to provide a smaller sampled version
     *
     * @return Bitmap or null
     */
    private Bitmap loadBitmap(String url, boolean sample)
    {
        // Strings holding "://" are treated as URIs (for example a content URI) and anything else
        // as a file path; an empty or null string gives null without touching the file system.
        return Helpers.isEmpty(url) ? null :
                (url.contains("://") ? loadBitmapFromUri(url, sample) :
                loadBitmapFromFile(url, sample));
    }

    /**
     * Load a bitmap from an android URI and returns it.  If the URI maps
     * to a readable file, the bitmap is loaded from that file.
     *
     * @param  url URL or path to a file
     * @param  sample TRUE to provide a smaller sampled version
     *
     * @return Bitmap or null
     */
    private Bitmap loadBitmapFromUri(String url, boolean sample)
    {
        // This instance method writes _rotation when the media store reports an orientation, so it
        // cannot be static like the other loaders.
        Bitmap result = null;

        try {
            // Parsed url?
            Uri uri = Uri.parse(url);
            // The sample argument is ignored here: both the file path branch and the stream branch
            // always sample down.
            if (null != uri) {
                // Grab application context
                Context context = AndroidContextHolder.getAppContext();
                if (null != context) {
                    // Default to a linear stream
                    int rotation = 0;
                    InputStream stream;
                    Cursor cursor = null;
                    String path = null;
                    // Media store lookup is best effort; any failure leaves path null and falls
                    // through to reading the URI as a stream.
                    try {
                        // Attempt to look up more info about this file
                        cursor = MediaStore.Images.Media.query(
                            context.getContentResolver(),
                            uri,
                            null);
                        if ((null != cursor) && cursor.moveToFirst()) {
                            int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                            // A missing DATA column gives index -1, which is treated as no path
                            // rather than passed to getString.
                            path = (column >= 0) ? cursor.getString(column) : null;
                            // The path is used only if the file is readable; otherwise it is
                            // cleared so the stream branch reads through the content resolver
                            // instead.
                            if (!Helpers.isEmpty(path) && new File(path).canRead()) {
                                // It is a file, grab rotation as well
                                column = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                                // Orientation is read only for a readable file, so URIs read as
                                // streams keep rotation 0 and the constructor's value.
                                rotation = (column >= 0) ? cursor.getInt(column) : 0;
                            }
                            else {
                                path = null;
                            }
                        }
                    }
                    catch (Throwable e) {
                        Debug.ex(e, false);
                    }
                    finally {
                        if (null != cursor) {
                            // The cursor is closed on every path, including when the query throws.
                            cursor.close();
                        }
                    }
                    // Try to load as a file if we can
                    if (!Helpers.isEmpty(path)) {
                        // The media store orientation overrides the rotation given to the
                        // constructor.
                        _rotation = rotation;
                        result = loadBitmapFromFile(path, true);
                    }
                    else {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // First pass reads only the dimensions. A consumed stream cannot be
                        // rewound, so the URI is opened a second time for the real decode.
                        options.inJustDecodeBounds = true;
                        stream = context.getContentResolver().openInputStream(uri);
                        BitmapFactory.decodeStream(stream, null, options);
                        stream.close();
                        // computeSampleSize clears inJustDecodeBounds, so the second decodeStream
                        // returns pixels.
                        computeSampleSize(options);
                        stream = context.getContentResolver().openInputStream(uri);
                        result = BitmapFactory.decodeStream(stream, null, options);
                        // The streams are not closed if decodeStream throws; the outer catch only
                        // logs.
                        stream.close();
                    }
                }
            }
        }
        catch (Throwable e) {
            // Failed somehow
            Debug.ex(e, false);
        }

        // Done
        return result;
    }

    /**
     * Load a file and create a bitmap from its contents.
     *
     * @param  path Path to file system file containing image data
     * @param  sample TRUE to provide a smaller sampled version
     *
     * @return Bitmap or null
     */
    private static Bitmap loadBitmapFromFile(String path, boolean sample)
    {
        Bitmap result = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (sample) {
                options.inJustDecodeBounds = true;
                // A bounds-only decode fills outWidth and outHeight without allocating pixels;
                // computeSampleSize then resets the options for the full decode.
                BitmapFactory.decodeFile(path, options);
                computeSampleSize(options);
            }
            result = BitmapFactory.decodeFile(path, options);
        }
        catch (Throwable e) {
            // Failed somehow
            Debug.ex(e, false);
        }

        // Done
        return result;
    }

    /**
     * Decodes provided array of bytes into a bitmap.
     *
     * @param  buffer Encoded bytes of the image
     * @param  sample TRUE to provide a smaller sampled version
     *
     * @return Bitmap or null
     */
    private static Bitmap decodeBytes(byte[] buffer, boolean sample)
    {
        Bitmap result = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (sample) {
                options.inJustDecodeBounds = true;
                // Same two-pass decode as for files; a null buffer throws here and is logged,
                // giving a null bitmap.
                BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
                computeSampleSize(options);
            }
            result = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
        }
        catch (Throwable e) {
            Debug.ex(e, false);
        }

        // Done
        return result;
    }

    /**
     * Computes a sampling size that is a power of two based on the source
     * pixel dimensions.
     *
     * @param  options Options loaded with source pixel dimensions
     */
    private static void computeSampleSize(BitmapFactory.Options options)
    {
        // Target short side in pixels. The sample size is the largest power of two not above
        // shortSide / 320; for example 1000x2000 gives dim 3, so sample 2, and 2600 gives dim 8,
        // so sample 8.
        final int displaySize = 320;

        // Default dimension
        int dim = Math.min(options.outWidth, options.outHeight);
        // Compute the actual power of two now
        dim = (int) Math.floor(dim / (double) displaySize);
        // Scans bits from 2^30 downward for the highest set bit of dim. dim 0 or 1, meaning images
        // under 640 px on the short side, leaves sample at 1.
        int sample = 1 << 30;
        while (sample > 1) {
            if ((dim & sample) != 0)
                break;
            sample >>>= 1;
        }
        // Switching back to a full decode is required, or the second decode would again return
        // only bounds.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // The bounds are zeroed so values from the first pass are not taken as results of the
        // second.
        options.outWidth = 0;
        options.outHeight = 0;
        try {
            // inPurgeable is set by reflection so this still runs where the field is absent; any
            // failure is ignored and decoding goes ahead without it.
            Field field = BitmapFactory.Options.class.getField("inPurgeable");
            field.set(options, true);
        }
        catch (Throwable e) {}
    }

    /**
     * Returns the encoded bitmap which has been rotated, scaled, and encoded
     * with the desired compression settings.
     *
     * @return Encoded bytes or null
     */
    private static byte[] scaleAndEncode(
            Bitmap bitmap,
            int width,
            int height,
            int scaleMode,
            int rotation,
            int format,
            int quality)
    {
        // Grab the bitmap with scaling
        Bitmap scaledBitmap = scaleBitmap(
                bitmap,
                width,
                height,
                scaleMode);
        // Grab the encoded bitmap
        return encodeBitmap(
                scaledBitmap,
                format,
                rotation,
                quality);
    }

    /**
     * Scales the bitmap to the specified size using the specified scaling
     * mode, returning the scaled bitmap or null if the scaling could not be
     * completed.
     *
     * @return Scaled bitmap or null
     */
    private static Bitmap scaleBitmap(
            Bitmap bitmap,
            int width,
            int height,
            int scaleMode)
    {
        // Validate that we have something to scale
        if ((null == bitmap) ||
            (width <= 0) ||
            (height <= 0))
        {
            // A non-positive target size or a null bitmap returns null, and encodeBitmap then also
            // returns null.
            return null;
        }

        // Grab bitmap dimensions
        int actualWidth = bitmap.getWidth();
        int actualHeight = bitmap.getHeight();

        // Get image scaling; mode 0 resizes to exactly the desired dimensions
        int scaleWidth = width;
        int scaleHeight = height;
        // Mode 0 always resizes to exactly width x height, ignoring aspect ratio; the other modes
        // run only when the size differs.
        if ((0 != scaleMode) &&
            ((actualWidth != width) || (actualHeight != height)))
        {
            // Mode 1 fits inside the box but never enlarges: an image already within both limits
            // is kept as it is.
            if ((1 == scaleMode) &&
                ((actualWidth <= width) && (actualHeight <= height)))
            {
                // No scaling necessary, it is already smaller or equal to the maximums
                scaleWidth = actualWidth;
                scaleHeight = actualHeight;
            }
            else if ((3 == scaleMode) &&
                     ((actualWidth <= width) || (actualHeight <= height)))
            {
                // No scaling necessary, it is already smaller or equal to one of the maximums
                scaleWidth = actualWidth;
                scaleHeight = actualHeight;
            }
            else if ((2 == scaleMode) ||
                     (1 == scaleMode))
            {
                // Scale so the image is guaranteed to be within the desired
                // dimensions
                final double scaleW = (double) width / (double) actualWidth;
                // The smaller ratio fits both sides. For example 1000x500 into 200x200 gives
                // scaleW 0.2 and scaleH 0.4, so the result is 200x100.
                final double scaleH = (double) height / (double) actualHeight;
                if (scaleW <= scaleH)
                {
                    // Truncating to int can make a very thin image's short side 0, which
                    // createScaledBitmap rejects; the exception reaches compress().
                    scaleHeight = (int) (scaleW * actualHeight);
                    scaleWidth = width;
                }
                else
                {
                    scaleWidth = (int) (scaleH * actualWidth);
                    scaleHeight = height;
                }
            }
            else if ((4 == scaleMode) ||
                     (3 == scaleMode))
            {
                // Scale so the image is guaranteed to be as big or bigger than the
                // desired dimensions
                final double scaleW = (double) width / (double) actualWidth;
                // The larger ratio covers the box. For example 1000x500 into 200x200 gives ratios
                // 0.2 and 0.4, so the result is 400x200.
                final double scaleH = (double) height / (double) actualHeight;
                if (scaleW >= scaleH)
                {
                    scaleHeight = (int) (scaleW * actualHeight);
                    scaleWidth = width;
                }
                else
                {
                    scaleWidth = (int) (scaleH * actualWidth);
                    scaleHeight = height;
                }
            }
            else
            {
                // An unexpected scale mode, treat as an error
                return null;
            }
        }

        // Scale the bitmap if necessary
        if ((scaleWidth != actualWidth) || (scaleHeight != actualHeight)) {
            // The original bitmap is returned unchanged when the size already matches, so callers
            // may get the same object back.
            bitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
        }

        // Done
        return bitmap;
    }

    /**
     * Creates a new, rotated bitmap.
     *
     * @return Rotated bitmap
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int rotation)
    {
        // Rotate if necessary
        if (0 != rotation) {
            // Create a new matrix
            Matrix matrix = new Matrix();
            // Rotation is in degrees, clockwise in Android's coordinate system; a nonzero value
            // always allocates a new bitmap.
            matrix.postRotate(rotation);
            // Create bitmap
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        // Done
        return bitmap;
    }

    /**
     * Encode the bitmap and return the encoded buffer.
     *
     * @return Encoded bytes or null
     */
    private static byte[] encodeBitmap(Bitmap bitmap, int format, int rotation, int quality)
    {
        // Validate that we have something to encode
        if (null == bitmap) return null;

        // Create a rotated copy of the bitmap
        bitmap = rotateBitmap(bitmap, rotation);

        // Compress the bitmap according to preferences
        Bitmap.CompressFormat cmpfmt;
        if (0 == format) {
            cmpfmt = Bitmap.CompressFormat.JPEG;
        }
        else {
            // Only JPEG (0) and PNG (1) are supported
            if (1 != format) return null;
            // Compress with PNG settings
            cmpfmt = Bitmap.CompressFormat.PNG;
        }

        // Attempt to use compression
        try {
            // Compress into a stream
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality is ignored by the PNG encoder; for JPEG it is 0-100, defaulting to 100.
            bitmap.compress(cmpfmt, quality, stream);

            // Set the buffer with what we now have
            byte[] buffer = stream.toByteArray();
            // Closing a ByteArrayOutputStream has no effect; the bytes are already copied out.
            stream.close();

            // Return it
            return buffer;
        }
        catch (Throwable e) {
            // Failed somehow
            Debug.ex(e, false);
        }

        // Reached only after a logged exception; an unsupported format returns null earlier.
        return null;
    }

    /** Bitmap contained within the drawable */
    private Bitmap _bitmap;
    /** Encoded buffer/image data to encompass the bitmap */
    private byte[] _buffer = null;
    /** TRUE to scale */
    private boolean _scaleEnabled = false;
    /** Scaling mode to use */
    private int _scaleMode = 0;
    /** Target scale width */
    private int _scaleWidth = 0;
    /** Target scale height */
    private int _scaleHeight = 0;
    /** Desired compression format */
    private int _compressFormat = 0;
    /** Desired compression quality or hints */
    private int _compressQuality = 100;
    /** Desired rotation of the drawable, in degrees */
    private int _rotation = 0;

}
