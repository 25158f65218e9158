package com.briroto.enroute.android.lib;

import android.content.Context;

import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.HalFactory;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GEtaPlanner;

public class PrivateFactory {

    /**
     * Create an TrackingManager integration object
     *
     * @param context The application's context
     */
    public static GEnRouteManager createTrackingManager(Context context) {
        // Make sure we get the application context from the activity context
        GContextHolder contextHolder = HalFactory.createContextHolder(context.getApplicationContext());
        return new TrackingManager(contextHolder);
    }

    /**
     * Create an ETA planner.
     *
     * @return The ETA planner instance.
     */
    public static GEtaPlanner createEtaPlanner(GEnRouteManager manager) {
        // The planner keeps the given manager; nothing here checks it for null.
        return new EtaPlanner(manager);
    }
}
