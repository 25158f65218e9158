package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * An image the SDK shows (an avatar, an app icon, an invite snapshot): a URL loaded through the
 * image cache it is attached to, or a drawable given at once. States: 0 not loaded, 1 loading,
 * 2 loaded, 3 failed; listener 7 hears each change.
 */
class AppIconImage implements GImagePrivate
{
    /**
     * No URL and no hash code, so load returns false until a URL is set.
     */
    public AppIconImage()
    {
        this(null, null);
    }

    public AppIconImage(String url, String hashCode)
    {
        _url = url;
        _hashCode = hashCode;
        _state = 0;
        _sink = new CommonSink(Helpers.staticString("Image"));
    }

    @Override
    public void attachCache(GImageCache cache)
    {
        // The cache is null while the SDK is stopped; the image then cannot load
        _cache = (ImageCacheImpl)cache;
    }

    @Override
    public String getUrl()
    {
        return _url;
    }

    @Override
    public void setUrl(String url)
    {
        _url = url;
    }

    /**
     * The key of the image in the cache: its hash code when it has one, else its URL.
     */
    public String getCacheKey()
    {
        // A non-empty hash code wins: hash "h1" with URL "u1" gives key "h1"; a null or empty hash
        // gives "u1".
        return Helpers.isEmpty(_hashCode) ? _url : _hashCode;
    }

    @Override
    public void setHashCode(String hashCode)
    {
        _hashCode = hashCode;
    }

    @Override
    public int getState()
    {
        return _state;
    }

    @Override
    public void setState(int state)
    {
        // Only stores the state: no listener hears it here; changes reach listener 7 only through
        // eventsOccurred.
        _state = state;
    }

    @Override
    public GDrawable getDrawable()
    {
        return _drawable;
    }

    @Override
    public void setDrawable(GDrawablePrivate drawable)
    {
        _drawable = drawable;
    }

    @Override
    public boolean load()
    {
        // Loaded or on its way
        if ((1 == _state) || (2 == _state))
        {
            // A loading image is not handed to the cache a second time.
            return true;
        }

        // Only an image with a URL and a running cache can load
        if ((null == _cache) || Helpers.isEmpty(_url))
        {
            return false;
        }
        // The cache's answer is returned as is.
        return _cache.loadImage(this);
    }

    @Override
    public void unload()
    {
        // Only an image that can be loaded again gives up its drawable (the cache keeps a copy)
        if ((2 == _state) && !Helpers.isEmpty(_url))
        {
            // Back to state 0, so the next load asks the cache again.
            _drawable = null;
            _state = 0;
        }
    }

    //------------------------------------------------------------------------
    // GEventSink implementation
    //------------------------------------------------------------------------
    @Override
    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        _sink.eventsOccurred(briroto, type, code, extra);
    }

    @Override
    public boolean hasContext(long key)
    {
        return _sink.hasContext(key);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        _sink.associateContext(key, context);
    }

    @Override
    public Object getContext(long key)
    {
        return _sink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        _sink.clearContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        _sink.deriveContext(sink);
    }

    private String _url;
    private String _hashCode;
    /**
     * Volatile, so a state set on one thread is seen by load on another.
     */
    private volatile int _state;
    private GDrawablePrivate _drawable;
    private ImageCacheImpl _cache;
    private CommonSink _sink;
}
