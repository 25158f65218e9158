package com.briroto.android.lib;

import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

/**
 * The SDK's image cache: loads images by URL on its own job queue through a content resolver
 * (http and https) and keeps the drawables it loaded, by cache key, until memory runs low.
 */
class ImageCacheImpl implements GImageCachePrivate
{
    /**
     * Loads one image on a worker thread and hands it to the cache on the handler.
     */
    private static class ImageLoadJob extends JobBase
    {
        /**
         * The URL is taken when the job is queued; imageLoaded compares it with the image's URL at
         * the end to drop a result the image no longer wants.
         */
        public ImageLoadJob(ImageCacheImpl cache, AppIconImage image, String url, String key)
        {
            _cache = cache;
            _image = image;
            _url = url;
            _key = key;
        }

        @Override
        public void onProcess()
        {
            // Blocks while the loader tries and backs off
            _drawable = (GDrawablePrivate)_cache._resolver.load(new UriImpl(_url));
        }

        @Override
        public void onComplete()
        {
            _cache.imageLoaded(_image, _url, _key, _drawable);
        }

        @Override
        public void onAbort()
        {
            // An aborted load counts as a failed one (state 3), unless the cache stopped or the
            // image's URL changed meanwhile.
            _cache.imageLoaded(_image, _url, _key, null);
        }

        @Override
        public boolean useHandler()
        {
            // onComplete and onAbort run on the handler, so the cache and the images are only
            // touched from there.
            return true;
        }

        private ImageCacheImpl _cache;
        private AppIconImage _image;
        private String _url;
        private String _key;
        private GDrawablePrivate _drawable;
    }

    public ImageCacheImpl()
    {
        _drawables = new GHashtable<String, GDrawablePrivate>();
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;

        // Images load over http(s) on their own two threads
        _resolver = new ContentResolverImpl();
        _resolver.addProvider(new HttpResourceLoader(briroto.getHandler()));
        _jobQueue = LibFactory.createJobQueue(briroto.getHandler());
        _jobQueue.start(2);
    }

    @Override
    public void stop()
    {
        // Cut the loads in progress; a loader may still back off before its worker ends, so the
        // workers are not waited for (what they bring is dropped once stopped)
        _resolver.stop();
        _jobQueue.stop(false);
        _drawables.clear();
        _briroto = null;
    }

    @Override
    public void setActive(boolean active)
    {
        _jobQueue.setActive(active);
    }

    @Override
    public void onLowMemory()
    {
        // Images in use keep their own drawables; the cached copies go
        _drawables.clear();
    }

    @Override
    public GJobQueue getJobQueue()
    {
        return _jobQueue;
    }

    /**
     * Gives the image its drawable from the cache, or queues its load; false once stopped.
     */
    public boolean loadImage(AppIconImage image)
    {
        // _briroto is null before start and after stop; callers get false and the image's state
        // stays as it was.
        if (null == _briroto)
        {
            return false;
        }

        String key = image.getCacheKey();
        GDrawablePrivate drawable = _drawables.get(key);
        if (null != drawable)
        {
            image.setDrawable(drawable);
            // A cache hit is reported at once, with the same state and event as a completed load.
            image.setState(2);
            image.eventsOccurred(_briroto, 7, 1, image);
        }
        else
        {
            // State 1 is announced before the job is queued. Two images with the same key that
            // both miss the cache each queue a load; the later result replaces the earlier one in
            // the cache.
            image.setState(1);
            image.eventsOccurred(_briroto, 7, 1, image);
            _jobQueue.addJob(new ImageLoadJob(this, image, image.getUrl(), key));
        }
        return true;
    }

    private void imageLoaded(AppIconImage image, String url, String key, GDrawablePrivate drawable)
    {
        // Nothing to tell once stopped, nor when the image has moved on to another URL meanwhile
        if ((null == _briroto) || !Helpers.safeEquals(url, image.getUrl()))
        {
            return;
        }

        if (null != drawable)
        {
            // Stored under the key taken when the job was queued, even if the image's key changed
            // since.
            _drawables.put(key, drawable);
            image.setDrawable(drawable);
            image.setState(2);
        }
        else
        {
            image.setState(3);
        }
        image.eventsOccurred(_briroto, 7, 1, image);
    }

    private GBrirotoPrivate _briroto;
    private ContentResolverImpl _resolver;
    private GJobQueue _jobQueue;
    private GHashtable<String, GDrawablePrivate> _drawables;
}
