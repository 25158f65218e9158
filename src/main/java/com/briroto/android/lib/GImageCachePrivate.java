package com.briroto.android.lib;

/**
 * Adds the life cycle and job queue of the image cache.
 */
interface GImageCachePrivate extends GImageCache
{
    void start(GBrirotoPrivate briroto);

    void stop();

    void setActive(boolean active);

    /**
     * Called when the platform reports low memory.
     */
    void onLowMemory();

    /**
     * The queue that runs the cache's jobs.
     */
    GJobQueue getJobQueue();
}
