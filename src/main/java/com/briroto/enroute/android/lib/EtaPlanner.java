package com.briroto.enroute.android.lib;

import com.briroto.android.api.GDirections;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTrack;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLatLng;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GDirectionsManagerPrivate;
import com.briroto.android.toolbox.listener.CommonSource;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GEtaPlanner;

/**
 * Computes cumulative ETAs for an ad hoc list of stops and reports them to its listeners.
 */
class EtaPlanner implements GEtaPlanner, GEventListener
{
	public EtaPlanner(GEnRouteManager trackingManager)
	{
		// Hang on to trackingManager
		_trackingManager = (GTrackingManagerPrivate)trackingManager;
		_commonSource      	= new CommonSource(StaticStrings.str("EtaPlanner"), _trackingManager.getHandler());
		_briroto           	= ((GTrackingManagerPrivate)trackingManager).getBriroto();
		_lengths           	= new GHashtable<Integer,Long>();
		_directionRequests 	= new GVector<GDirections>();
		_legStops          	= new GHashtable<GDirections,GLatLng>();
		_legIndexes        	= new GHashtable<GDirections,Integer>();
	}

	@Override
	public void stop()
	{
		// Unregister any callbacks
		abort();

		// Clear cache
		_commonSource = null;
		if (_stops != null)
		{
			_stops.removeAllElements();
			_stops = null;
		}
		_lengths = null;
		_directionRequests = null;
	}

	@Override
	public void query(GLatLng origin, GVector<Object> stops, long stopoverTime)
	{
		// Cleanup and reset state
		abort();
		_origin = origin;
		_stops = new GVector<GLatLng>();
		// Every element of stops must be a GLatLng or the cast throws.
		for (Object obj : stops)
		{
			GLatLng stop = (GLatLng)obj;
			_stops.addElement(stop);
		}
		_stopoverTime = stopoverTime;

		// Attempt to query all the stops
		GLatLng previousLocation = _origin;
		int count = _stops.length();
		for (int i=0; i<count; i++)
		{
			// Grab destination
			GLatLng destination = _stops.at(i);

			// Query ETA
			_queryLeg = i;
			queryEta(previousLocation, destination);

			// Current destination is next origin
			previousLocation = destination;
		}
	}

	@Override
	public void abort()
	{
		abortCallbacks();
		_lengths.clear();
	}

	private void queryEta(GLatLng origin, GLatLng destination)
	{
		if ((origin == null) || (destination == null))
		{
			return;
		}

		// Run the request through the directions manager
		GDirections directions = ((GDirectionsManagerPrivate)_briroto.getDirectionsManager()).queryDirections(origin, destination, 0);
		if (directions != null)
		{
			_legStops.put(directions, destination);
			_legIndexes.put(directions, _queryLeg);
			directions.addListener(Helpers.wrapThis(this));
			_directionRequests.addElement(directions);
		}
	}

	/**
	 * Legs are keyed by their position in the stop list, so identical stops keep separate lengths.
	 */
	private void directionsFetched(GLatLng stop, long eta, GTrack route)
	{
		if (eta < 0)
		{
			eta = 0;
		}

		// Store away length of the leg to this stop
		_lengths.put(_fetchedLeg, eta);

		// Run the ETA calculation
		calculateEtas();
	}

	/**
	 * Stops without a length yet report -1 and add nothing to the sum, so later stops may show a
	 * partial total.
	 */
	private void calculateEtas()
	{
		GVector<Long> etas = new GVector<Long>();
		long sum = 0;
		int count = _stops.length();
		for (int i=0; i<count; i++)
		{
			GLatLng stop = _stops.at(i);
			Long length = _lengths.get(i);
			if (length == null)
			{
                // No length for this stop yet
                etas.addElement(-1L);
			}
			else
			{
				// Add stopover time + leg time to running sum
				sum += _stopoverTime;
				sum += length.longValue();

				// Append to ETA array
				etas.addElement(sum);
			}
		}
		etasUpdated(etas);
	}

	private void abortCallbacks()
	{
		// Unregister from any in flight direction requests
		int count = _directionRequests.length();
		for (int i=0; i<count; i++)
		{
			GDirections directions = _directionRequests.at(i);
			directions.removeListener(Helpers.wrapThis(this));
		}

		// Clear
		_directionRequests.removeAllElements();
		_legStops.clear();
		_legIndexes.clear();
	}

	private void etasUpdated(GVector<Long> etas)
	{
		// Reports event 7/1 with the ETA list as info1 to all registered listeners.
		eventsOccurred(Helpers.wrapThis(this), 7, 1, etas, null);
	}

	@Override
	public void eventsOccurred(GBriroto briroto, int type1, int type2, Object target)
	{
		if (19 == type1)
		{
			if ((type2 & 3) != 0)
			{
				// Grab directions
				GDirections directions = (GDirections)target;
				directions.removeListener(Helpers.wrapThis(this));

				// Remove from in flight requests
				_directionRequests.removeElement(directions);

				// Handle event for the leg these directions were queried for
				_fetchedLeg = _legIndexes.remove(directions);
				directionsFetched(_legStops.remove(directions), directions.getEta(), directions.getTrack());
			}
		}
	}

	@Override
	public boolean addListener(GListener listener)
	{
		// Forward addition to event source
		return _commonSource.addListener(listener);
	}

	@Override
	public boolean removeListener(GListener listener)
	{
		// Forward removal to event source
		return _commonSource.removeListener(listener);
	}

	@Override
	public GArray<GListener> getListeners()
	{
		// Fetch listeners from event source
		return _commonSource.getListeners();
	}

	@Override
	public void eventsOccurred(GSource source, int type1, int type2, Object info1, Object info2)
	{
		// Forward event to event source
		_commonSource.eventsOccurred(source, type1, type2, info1, info2);
	}

	private GBriroto                      _briroto;
	private GSource                       _commonSource;
	private GTrackingManagerPrivate       _trackingManager;
	private GLatLng                       _origin;
	private GVector<GDirections>          _directionRequests;
	private GVector<GLatLng>              _stops;
	private GHashtable<Integer,Long>      _lengths;
	private GHashtable<GDirections,GLatLng> _legStops;
	private GHashtable<GDirections,Integer> _legIndexes;
	private int                           _queryLeg;
	private Integer                       _fetchedLeg;
	private long                          _stopoverTime;
}
