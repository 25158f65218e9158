package com.briroto.android.lib;

import com.briroto.android.core.GLatLng;

/**
 * Directions source 1: worked out on the device, as the straight path at the usual speed of the
 * travel mode.
 */
class LocalDirectionsJob extends JobBase
{
    public LocalDirectionsJob(GDirectionsPrivate request)
    {
        // The cast fails with a ClassCastException for any request that is not a
        // DirectionsRequest.
        _request = (DirectionsRequest)request;
    }

    @Override
    public void onProcess()
    {
        GLatLng origin = _request.getOrigin();
        GLatLng destination = _request.getDestination();
        double distance = Location.distance(origin.getLatitude(), origin.getLongitude(),
                destination.getLatitude(), destination.getLongitude());
        // Distance over speed, times 1000: 1500 m at a speed of 5 gives 300000. A speed of 0 gives
        // infinity, which the cast turns into Long.MAX_VALUE.
        _eta = (long)(1000.0 * distance / TravelMode.speedOf(_request.getTravelMode()));
    }

    @Override
    public void onComplete()
    {
        _request.succeeded(_eta, _request.straightPath(_eta));
    }

    @Override
    public void onAbort()
    {
        _request.failed();
    }

    /**
     * The outcome goes out on the handler, where the request's listeners are.
     */
    @Override
    public boolean useHandler()
    {
        // Runs onComplete and onAbort on the handler, where the request's listeners are.
        return true;
    }

    private DirectionsRequest _request;
    private long _eta;
}
