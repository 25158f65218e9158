package com.briroto.enroute.android.lib;

import com.briroto.android.api.GLocationManager;
import com.briroto.android.api.GNetworkManager;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GStorageUnit;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.LibFactory;
import com.briroto.enroute.android.api.GEnRouteManager;

/**
 * The DiagnosticsCollector class handles gathering diagnostics data on the enroute lib.
 *
 * Collected data is uploaded via the following endpoint:
 *      [POST] logs/submit
 *
 * @hide
 */
class DiagnosticsCollector implements GDiagnosticsCollectorPrivate
{
    ////
    // members
    ////

    /**
     * The handler used to schedule delayed actions
     */
    private GHandler _handler;

    /**
     * Used to persist a basic set of diagnostics data
     */
    private GStorageUnit _storage;

    /**
     * The manager used to retrieve diagnostics data we need
     */
    private GTrackingManagerPrivate _trackingManager;

    /**
     * Tracks whether our diagnostics class has started and been directed to collect diagnostics data
     */
    private boolean _started;

    /**
     * Cached version of the location state
     */
    private int _locationState;

    /**
     * Cached version of the push availability
     */
    private int _pushAvailability;

    /**
     * Cached reference to the location manager, used to check the location state
     */
    private GLocationManager _locationManager;

    /**
     * Cached reference to the network manager, used to check info on push availability
     */
    private GNetworkManager _networkManager;

    /**
     * Runnable used to queue an upload of currently persisted diagnostics items
     */
    private Runnable _uploadRunnable;

    /**
     * Used to store named version information that can be logged to track basic app state
     */
    private GPrimitive _versionsStore;

    /**
     * Items of uploads that failed while stopped, persisted again on the next start
     */
    private GPrimitive _failedItems;

    /**
     * Tracks whether an upload is scheduled, so it can be scheduled again on the next start
     */
    private boolean _uploadScheduled;


    ////
    // public methods
    ////

    /**
     * Creates a new DiagnosticsCollector instance, which can be used to collect and save local diagnostics, as well as to upload them.
     */
    public DiagnosticsCollector()
    {
        // Starts at 1, which maps to "unknown", so the first check only logs if the real state
        // differs.
        _locationState = 1;
        _pushAvailability = 1;

        _started = false;

        _versionsStore = CoreFactory.createPrimitive(2);
    }


    ////
    // public methods
    ////

    /**
     * Starts up the diagnostic collector, which will then start collecting data and attempt to report when appropriate.
     *
     * @param trackingManager the tracking manager instance that can be used to retrieve various bits of diagnostics data
     * @param contextHolder the context used to initialize the storage unit used by the diagnostics collector
     *
     * @return true if the collector was started, false otherwise
     */
    @Override
    public boolean start(GEnRouteManager trackingManager, GContextHolder contextHolder)
    {
        // Every logging path checks this flag, so nothing is stored or uploaded before start or
        // after stop.
        _started = true;

        // Create
        _trackingManager = (GTrackingManagerPrivate)trackingManager;
        // Persisted items live in the "diagnostics" storage unit and survive stop, so they upload
        // after the next start.
        _storage = CoreFactory.createStorage(contextHolder.getContext(), H.str("diagnostics"));
        _handler = LibFactory.createHandler();
        _uploadRunnable = new UploadRunnable(Helpers.wrapThis(this));

        // Restore items of uploads that failed while stopped, and resume a pending upload
        if(null != _failedItems)
        {
            GPrimitive failedItems = _failedItems;
            _failedItems = null;
            diagnosticsUploadFailedHandler(null, failedItems);
        }
        if(_uploadScheduled)
        {
            scheduleUpload();
        }

        return true;
    }

    /**
     * Stops the diagnostics collector, will stop all collection activities at this time.
     * Persisted data is not deleted.
     */
    @Override
    public void stop()
    {
        // Clean
        _started = false;
        // The location and network manager references are kept across stop and reused after
        // restart.
        if(null != _handler)
        {
            _handler.cancel(_uploadRunnable);
        }
        _trackingManager = null;
        _storage = null;
        _handler = null;
        _uploadRunnable = null;
    }

    /**
     * Checks the current location manager state, and sends an update if the state has changed.
     */
    @Override
    public void checkLocationState()
    {
        // Make sure we have started
        if(_started)
        {
            // Check we have a location manager reference
            if(null == _locationManager)
            {
                // Fetched lazily on first check, because the tracking manager is only set by
                // start.
                _locationManager = _trackingManager.getBriroto().getLocationManager();
            }

            // Check if the state has changed
            int state = _locationManager.getLocationState();
            if(state != _locationState)
            {
                // Send the update and cache
                logLocationStateChange(state);
                // Cached only after logging, so each distinct state change is reported exactly
                // once.
                _locationState = state;
            }
        }
    }

    /**
     * Checks the current push notification state, and sends an update if the state has changed.
     */
    @Override
    public void checkPushAvailability()
    {
        // Make sure we have started
        if(_started)
        {
            // Check we have a network manager reference
            if(null == _networkManager)
            {
                _networkManager = _trackingManager.getBriroto().getNetworkManager();
            }

            // Check if the availability has changed
            int availability = _networkManager.getPushAvailability();
            if(availability != _pushAvailability)
            {
                // Send the update and cache
                logPushAvailabilityChange(availability);
                _pushAvailability = availability;
            }
        }
    }

    /**
     * Sets a named version information value in the diagnostics collector.
     * This will not schedule any type of upload, but the version information is included when version information is logged.
     *
     * @param label the tag to include in the diagnostics info
     * @param version the value to include, this can be any string value
     */
    @Override
    public void setVersion(String label, String version)
    {
        // Stored in the same primitive that logVersionInformation sends as "versions", so labels
        // persist across calls.
        _versionsStore.put(label, version);
    }

    /**
     * Logs a location state changed event.
     *
     * @param state the new location state
     */
    private void logLocationStateChange(int state)
    {
        // Create
        GPrimitive data = CoreFactory.createPrimitive(2);

        // Add data
        String stateString = locationStateToString(state);
        data.put(H.str("state"), stateString);

        // Log
        logEvent(H.str("telemetry"), H.str("app_location_settings"), H.str("enroute_sdk"), H.str("enroute_sdk"), data, true);
    }

    /**
     * Converts location state enum to string for logging
     *
     * @param state the state to convert
     *
     * @return the string for the state
     */
    private String locationStateToString(int state)
    {
        // Values outside 1 to 4 also report as "unknown".
        switch(state)
        {
            case 1:
                return H.str("unknown");

            case 2:
                return H.str("denied");

            case 3:
                return H.str("acquired");

            case 4:
                return H.str("error");
        }

        return H.str("unknown");
    }

    /**
     * Logs a push availability changed event.
     *
     * @param state the new push availability
     */
    private void logPushAvailabilityChange(int state)
    {
        // Create
        GPrimitive data = CoreFactory.createPrimitive(2);

        // Add data
        String stateString = pushAvailabilityToString(state);
        data.put(H.str("state"), stateString);

        // Log
        logEvent(H.str("telemetry"), H.str("app_push_settings"), H.str("enroute_sdk"), H.str("enroute_sdk"), data, true);
    }

    /**
     * Converts push availability enum to string for logging
     *
     * @param state the state to convert
     *
     * @return the string for the state
     */
    private String pushAvailabilityToString(int state)
    {
        switch(state)
        {
            case 1:
                return H.str("unknown");

            case 2:
                return H.str("unavailable");

            case 3:
                return H.str("available");

            case 4:
                return H.str("denied");
        }

        return H.str("unknown");
    }

    /**
     * Logs an event with the core versions and platform information.
     * This will only gather the current state of the information, if any updates occur, you will need to log again.
     */
    @Override
    public void logVersionInformation()
    {
        // Create
        GPrimitive data = CoreFactory.createPrimitive(2);
        GPrimitive os = CoreFactory.createPrimitive(2);

        // Add platform info
        os.put(H.str("name"), Platform.getOsName());
        os.put(H.str("version"), Platform.getOsVersion());
        data.put(H.str("os"), os);

        // Add versions
        _versionsStore.put(H.str("core-sdk"), _trackingManager.getBriroto().getApiVersion());
        _versionsStore.put(H.str("enroute-sdk"), _trackingManager.getSdkVersion());
        data.put(H.str("versions"), _versionsStore);

        logEvent(H.str("telemetry"), H.str("app_info"), H.str("enroute_sdk"), H.str("enroute_sdk"), data, true);
    }

    /**
     * Logs a custom event, so it can be persisted and uploaded.
     *
     * @param type the event type for the data
     * @param code the detail code for the event
     * @param app the app name
     * @param cluster the cluster name
     * @param data map of metadata
     * @param forceUpload true to indicate you want to attempt to upload the item now, false to simply schedule an upload for a bit later
     */
    @Override
    public void logEvent(String type, String code, String app, String cluster, GPrimitive data, boolean forceUpload)
    {
        // Check if we have started
        if(_started)
        {
            // Create the event
            GPrimitive eventPrimitive = CoreFactory.createPrimitive(2);
            eventPrimitive.put(H.str("app"), app);
            eventPrimitive.put(H.str("cluster"), cluster);
            // Requires start to have set the tracking manager; the _started check guarantees that.
            eventPrimitive.put(H.str("process"), _trackingManager.getProcessId());
            eventPrimitive.put(H.str("event_type"), type);
            eventPrimitive.put(H.str("code"), code);
            eventPrimitive.put(H.str("data"), data);

            // Log the item
            logItem(eventPrimitive, forceUpload);
        }
    }

    /**
     * Logs a raw diagnostics item, based on a pre-generated primitive object.
     * This will add the event to local persistent storage, and either upload now or schedule an upload attempt.
     * Items whose upload failed are persisted again by the failure handler.
     *
     * @param item the primitive item to add to the queue
     * @param forceUpload true to indicate you want to attempt to upload the item now, false to simply schedule an upload for a bit later
     */
    @Override
    public void logItem(GPrimitive item, boolean forceUpload)
    {
        // Check if we have started
        if(_started)
        {
            // Persist the item
            getPersistedItems();
            persistItem(item);

            // Check if we should just do an upload now
            if(forceUpload)
            {
                // Cancel any previous uploads, then just go
                cancelScheduledUpload();
                attemptUpload();
            }
            else
            {
                // Schedule upload to start later
                scheduleUpload();
            }
        }
    }


    ////
    // Internal event processing
    ////

    /**
     * Saves the given item primitive to the local storage file
     *
     * @param item the primitive item to add to the queue
     */
    private void persistItem(GPrimitive item)
    {
        // Retrieve the current set of persisted items
        GPrimitive items = getPersistedItems();

        // Perform our core persist logic, then save
        persistItemCore(items, item);
        _storage.save(items);
    }

    /**
     * Adds the given item to the current persistence set.
     * This will ensure we are below the limit for persisted items.
     *
     * @param items the current set of items from our storage file
     * @param item the primitive item to add to the queue
     */
    private void persistItemCore(GPrimitive items, GPrimitive item)
    {
        // Check if we are still below the limit
        int size = items.size();
        // Holds at most 201 entries: 200 items plus one truncation note; after that new items are
        // dropped silently.
        if(size <= 200)
        {
            // Check if we are at the limit
            if(size == 200)
            {
                // At the item limit, just log a note indicating we dropped items
                GPrimitive truncation = CoreFactory.createPrimitive(2);
                GPrimitive data = CoreFactory.createPrimitive(2);
                // The note uses its own app and cluster names, not those of the dropped event.
                truncation.put(H.str("app"), H.str("enroute-client"));
                truncation.put(H.str("cluster"), H.str("enroute-client-lib"));
                truncation.put(H.str("process"), _trackingManager.getProcessId());
                truncation.put(H.str("event_type"), H.str("metric"));
                truncation.put(H.str("code"), H.str("diagnostics_collector_log_truncated"));
                truncation.put(H.str("data"), data);

                // Add the truncation note
                items.put(truncation);
            }
            else
            {
                // Add the item
                items.put(item);
            }
        }
    }

    /**
     * Gets the persisted items from our local storage file
     *
     * @return a primitive array of items
     */
    private GPrimitive getPersistedItems()
    {
        // Grab the file if it exists
        GPrimitive items = _storage.load();

        // Make sure we actually have valid data
        if(null == items)
        {
            // Create a new storage array
            items = CoreFactory.createPrimitive(1);
        }

        return items;
    }

    /**
     * Deletes all persisted items
     */
    private void clearPersistedItems()
    {
        _storage.remove();
    }


    ////
    // Upload handling
    ////

    /**
     * Runnable used to run a scheduled upload
     */
    public static class UploadRunnable implements Runnable
    {
        private DiagnosticsCollector _diagnosticsCollector;

        public UploadRunnable(DiagnosticsCollector diagnosticsCollector)
        {
            _diagnosticsCollector = diagnosticsCollector;
        }

        @Override
        public void run()
        {
            _diagnosticsCollector.attemptUpload();
        }
    }

    /**
     * Schedules an upload to occur after a small delay, replacing any pending one
     */
    private void scheduleUpload()
    {
        cancelScheduledUpload();
        // Waits 5000 ms; every new item restarts the delay, so a burst of logs is sent as one
        // upload.
        _handler.postDelayed(_uploadRunnable, 5000L);
        _uploadScheduled = true;
    }

    /**
     * If an upload is already scheduled, this will cancel it.
     */
    private void cancelScheduledUpload()
    {
        // Throws if called after stop, because stop clears the handler.
        _handler.cancel(_uploadRunnable);
        _uploadScheduled = false;
    }

    /**
     * Helper to build the upload request, and send it.
     * The persisted items are passed to the listener so they can be restored if the upload fails.
     */
    private void attemptUpload()
    {
        _uploadScheduled = false;

        // Retrieve the current set of persisted items, and blank the storage file
        GPrimitive items = getPersistedItems();
        // Storage is cleared before sending; a failed upload restores the items, so events logged
        // meanwhile are kept too.
        clearPersistedItems();

        // Send the call
        _trackingManager.getRequestManager().invokeCall(new DiagnosticsUploadCall(items, new DiagnosticsUploadTask(Helpers.wrapThis(this), items)));
    }


    ////
    // Listeners/callbacks
    ////

    private class DiagnosticsUploadTask extends ApiCall.ApiListenerBase
    {
        private GPrimitive _items;
        private DiagnosticsCollector _diagnosticsCollector;

        public DiagnosticsUploadTask(DiagnosticsCollector diagnosticsCollector, GPrimitive items)
        {
            // Sets the outer collector's _trackingManager field, not a field of this task.
            _trackingManager = diagnosticsCollector._trackingManager;
            _diagnosticsCollector = diagnosticsCollector;
            _items = items;
        }

        @Override
        public void complete(Object result, Object error)
        {
            _diagnosticsCollector.diagnosticsUploadCompletedHandler();
        }

        @Override
        public void failed(String error)
        {
            // Passes the items just sent so they can be stored again.
            _diagnosticsCollector.diagnosticsUploadFailedHandler(error, _items);
        }
    }


    ////
    // handlers
    ////

    /**
     * Notes upload completed, nothing to do at the moment
     */
    protected void diagnosticsUploadCompletedHandler()
    {
        // Nothing to do currently, diagnostic data removed prior to upload
    }

    /**
     * Persists again the items of a failed upload.
     *
     * @param error the error that led to the failure
     * @param items the set of items we attempted to upload
     */
    protected void diagnosticsUploadFailedHandler(String error, GPrimitive items)
    {
        // Make sure we have items to reinsert into the persist store
        if(null != items && null == _storage)
        {
            // Stopped, keep the items until the next start
            if(null == _failedItems)
            {
                _failedItems = items;
            }
            else
            {
                for(GPrimitive item : items.getArray())
                {
                    _failedItems.put(item);
                }
            }
        }
        else if(null != items)
        {
            // Read out the current item set
            GPrimitive persisted = getPersistedItems();

            // Combine with the current items
            GArray<GPrimitive> itemsSet = items.getArray();
            // Re-adds each item through the 200-item limit, so on a long outage the oldest pending
            // items may be dropped.
            for(GPrimitive item : itemsSet)
            {
                // Add and handle limit checking
                persistItemCore(persisted, item);
            }

            // Save
            _storage.save(persisted);
        }
    }
}
