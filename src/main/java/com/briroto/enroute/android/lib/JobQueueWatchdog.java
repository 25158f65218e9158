package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationListener;
import com.briroto.android.core.GLocationProfileBuilder;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.Helpers;

//!
//!     Retries all jobs on the job queue whenever a location update arrives
//!     while the tracking manager is started but not active.
//!
class JobQueueWatchdog implements GLocationListener
{
    /**
     * Every field is null before start() and after stop(), so locationChanged does nothing after
     * stop.
     */
    private GTrackingManagerPrivate _manager;
    private GContextHolder _contextHolder;
    private GLocationProvider _locationProvider;

    public JobQueueWatchdog()
    {
    }

    //!
    //!     Start the watchdog on the job queue.
    //!
    public void start(GTrackingManagerPrivate manager,
            GContextHolder contextHolder)
    {
        // Hold onto the manager
        _manager = manager;
        _contextHolder = contextHolder;

        // Create the location provider
        _locationProvider = CoreFactory.createLocationProvider(_contextHolder);

        // Set the location listener
        _locationProvider.setLocationListener(Helpers.wrapThis(this));

        // Start the location provider with significant location change monitoring
        GLocationProfileBuilder builderProfile0 = CoreFactory.createLocationProfileBuilder(0);
        builderProfile0.setAutoPauseEnabled(false);
        builderProfile0.setSignificantLocationChangeMonitoringEnabled(true);
        _locationProvider.applyProfile(builderProfile0.getLocationProfile());
        _locationProvider.start();
    }

    //!
    //!     Stop the watchdog on the job queue.
    //!
    public void stop()
    {
        // Unref the manager
        _manager = null;

        // Stop the location provider
        _locationProvider.stop();

        // Remove the location provider listener
        _locationProvider.setLocationListener(null);
        _locationProvider = null;

        _contextHolder = null;
    }

    // GLocationListener Events
    @Override
    public void locationChanged(GLocation loc)
    {
        // Don't handle if we shouldn't or are already active
        if (_manager == null || !_manager.isStarted() || _manager.isActive())
        {
            return;
        }

        // Retry all jobs on the job queue
        _manager.getRequestManager().getJobQueue().retryAll(false);

    }

    @Override
    public void stateChanged(int state)
    {
        // Unused
    }
}
