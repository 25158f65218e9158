/*
 * An image view that shows the bitmap of an attached GImage, or a default or failed bitmap in its
 * place. attachImage swaps the watched image: it unregisters and unloads the old one, registers
 * this view as a listener on the new one, and branches on the image's state to show the failed
 * bitmap, show the loaded bitmap or start loading. eventsOccurred repeats that state branch
 * whenever the image reports an event, so the view follows loading as it proceeds. The image field
 * is the shared state, and onDetachedFromWindow clears it so a detached view keeps no
 * registration.
 */
package com.briroto.android.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GImage;

/**
 * Image view that handles default and failed images and
 * loads/unloads the attached image data as needed.
 *
 */
public class GLYImageView extends ImageView implements GEventListener {
    /**
     * Standard constructors.
     */
    public GLYImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public GLYImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public GLYImageView(Context context) {
        super(context);
    }

    /**
     * A null argument is ignored, so an unset default or failed bitmap leaves the current drawable
     * in place instead of clearing the view.
     */
    public void setRawImage(BitmapDrawable image) {
        if (image != null) {
            setImageDrawable(image);
        }
    }

    protected void showFailedImage() {
        setRawImage(failedImage);
    }

    protected void onImageLoaded() {
    }

    /**
     * Shows the image's bitmap when it has one. Otherwise it falls back to the default only if the
     * view displays nothing, so an earlier bitmap stays visible while a new one is not ready.
     */
    protected void onComplete() {
        if (image == null) {
            setRawImage(defaultImage);
        }
        else {
            GDrawableExt drawable = (GDrawableExt)image.getDrawable();
            if (drawable == null) {
                if (getDrawable() == null) {
                    setRawImage(defaultImage);
                }
            }
            else  {
                BitmapDrawable bitmap = drawable.getImage();
                if (bitmap == null)  {
                    if (getDrawable() == null) {
                        setRawImage(defaultImage);
                    }
                }
                else {
                    setImageDrawable(bitmap);
                }
            }
        }
    }

    /**
     * Subclasses may override this to change how a released image is handled; by default its data
     * is unloaded.
     */
    protected void releaseImage(GImage image) {
        image.unload();
    }

    public void attachImage(GImage newImage) {
        // Nothing to do here if images are the same.
        if (newImage == image) {
            return;
        }

        // Release the old image.
        if (image != null) {
            // Unregistering first keeps events from the old image from reaching this view after it
            // has moved on.
            image.removeListener(this);
            releaseImage(image);
        }

        // Determine if we are resetting the image.
        if (newImage == null) {
            setRawImage(defaultImage);
            image = null;
            return;
        }

        // Assign the new image and see what state it is in.
        image = newImage;
        // Registering before the state check lets events raised by the load below reach
        // eventsOccurred.
        image.addListener(this);

        int state = image.getState();
        if (3 == state) {
            // Image failed.
            showFailedImage();
        }
        else if (1 == state) {
            // Image already exists.
            onComplete();
            onImageLoaded();
        }
        else if (0 == state) {
            // Need to start downloading the new image.
            onComplete();
            // onComplete runs first, so the default is shown while the data arrives.
            image.load();
        }
        else {
            // Already downloading the new image. Update UI.
            onComplete();
        }
    }

    public GImage getImage() {
        return image;
    }

    public void setDefault(BitmapDrawable image) {
        // This is an identity check: the view switches to the new default only when the old
        // default is what it currently displays.
        boolean wasDefault = (getDrawable() == defaultImage);
        defaultImage = image;
        if (wasDefault) {
            setImageDrawable(defaultImage);
        }
    }

    public void setFailed(BitmapDrawable image) {
        boolean wasFailed = (getDrawable() == failedImage);
        failedImage = image;
        if (wasFailed) {
            setImageDrawable(failedImage);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (image != null) {
            image.removeListener(this);
            releaseImage(image);
            // Clearing the field matters because attachImage returns early when handed the same
            // object, so reattaching the same image later would otherwise do nothing.
            image = null;
        }
    }

    /**
     * Event listener callback.
     */
    @Override
    public void eventsOccurred(GBriroto briroto, int listener, int events, Object extra1) {
        // Image listener, bitmap event.
        if (7 == listener) {
            if ((events & 1) != 0) {
                if (image == null) {
                    onComplete();
                }
                else {
                    int state = image.getState();
                    if (3 == state) {
                        showFailedImage();
                    }
                    else if (1 == state) {
                        onComplete();
                        onImageLoaded();
                    }
                    else if (0 == state) {
                        // Unlike attachImage, this checks the result of load; when it returns
                        // false, onComplete refreshes the view instead.
                        if (!image.load()) {
                            onComplete();
                        }
                    }
                    else {
                        onComplete();
                    }
                }
            }
        }
    }

    private GImage image;
    private BitmapDrawable defaultImage;
    private BitmapDrawable failedImage;
}
