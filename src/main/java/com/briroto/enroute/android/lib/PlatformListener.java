package com.briroto.enroute.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.hal.Helpers;

// Used to track and communicate platform state to tracking manager
class PlatformListener implements GEventListener {
    // Constructor
    public PlatformListener() {
        _briroto = null;
    }

    /**
     * Starts listening for platform state changes.
     *
     * @param manager The tracking manager.
     */
    public void start(GTrackingManagerPrivate manager) {
        _manager = manager;
        _briroto = manager.getBriroto();
        if (null != _briroto) {
            // The same wrapped instance is registered on three sources, so eventsOccurred must
            // dispatch on the listener argument.
            _briroto.addListener(Helpers.wrapThis(this));
            _briroto.getLocationManager().addListener(Helpers.wrapThis(this));
            _briroto.getNetworkManager().addListener(Helpers.wrapThis(this));
        }
    }

    /**
     * Stops listening for platform state changes.
     */
    public void stop() {
        // Only _briroto is cleared by nothing here, so stop after start unregisters from the same
        // objects; stop before start does nothing.
        if (null != _briroto) {
            _briroto.removeListener(Helpers.wrapThis(this));
            _briroto.getLocationManager().removeListener(Helpers.wrapThis(this));
            _briroto.getNetworkManager().removeListener(Helpers.wrapThis(this));
        }
    }

    /**
     * Listens for events updates from GPlatform.
     *
     * @param briroto The Briroto for this event.
     * @param listener The listener type.
     * @param events The event mask.
     * @param extra Additional information specific to the events occurring.
     */
    public void eventsOccurred(GBriroto briroto, int listener, int events, Object extra) {
        // Listener type and event bits are compared as raw numbers; a bit matters only within its
        // listener type, so 0x400 means different events for type 1 and type 5.
        if (1 == listener) {
            if (0 != (0x80 & events)) {
                // _manager is set in start, so events must not arrive before start is called.
                _manager.platformWasSynced();
            }
            if (0 != (0x400 & events)) {
                _manager.platformLocationFix();
            }
        } else if (8 == listener) {
            if (0 != (1 & events)) {
                ((GDiagnosticsCollectorPrivate)_manager.getDiagnosticsCollector()).checkLocationState();
            }
        } else if (5 == listener) {
            if (0 != (0x400 & events)) {
                ((GDiagnosticsCollectorPrivate)_manager.getDiagnosticsCollector()).checkPushAvailability();
            }
        }
    }

    private GTrackingManagerPrivate _manager;
    private GBriroto _briroto;
}
