package com.briroto.enroute.android.lib;

import com.briroto.android.api.GDirections;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GDirectionsManagerPrivate;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.LibFactory;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GOrganization;
import com.briroto.enroute.android.api.GSession;
import com.briroto.enroute.android.api.GTask;

import java.util.Enumeration;

class EtaCalculator implements GEventListener
{
	/**
	 * Tracks ETAs for the active task and every later task in the session, chaining leg lengths
	 * with a fixed stopover time between stops. Starts with no active task (-2) and no active ETA
	 * yet (-1).
	 */
	public EtaCalculator()
	{
		_taskLengths         	= new GHashtable<GTask,Long>();
		_directionRequests  	= new GHashtable<GDirections,GTask>();
		_waitingForLocation 	= false;
		_activeIndex        	= -2;
		_lastActiveEta      	= -1;
		// Default stopover of 360000 ms (6 minutes) and query period of 60000 ms (1 minute); both
		// are replaced by the organization config in start() when one exists.
		_stopoverTime       	= 360000;
		_etaQueryPeriod     	= 60000;
	}

	public void start(GEnRouteManager trackingManager)
	{
		// Hang on to trackingManager
		_trackingManager		= (GTrackingManagerPrivate)trackingManager;
		_briroto            	= _trackingManager.getBriroto();
		_handler            	= LibFactory.createHandler();

		// Read initial ETA query period from organization
		GOrganization organization = _trackingManager.getOrganization();
		if (organization != null)
		{
			_etaQueryPeriod = organization.getConfig().getEtaQueryPeriod();
			_stopoverTime   = organization.getConfig().getStopDuration();

			// Create fake task for coming home
			GPlace place = organization.getBaseLocation();
			// The return task is only created when the organization has a base location; every
			// later use checks _returnTask for null.
			if (place != null)
			{
				// Task
				GPrimitive task = CoreFactory.createPrimitive(2);

				// Destination
				GPrimitive destination = CoreFactory.createPrimitive(2);
				destination.put(StaticStrings.str("lat"), place.getLatitude());
				destination.put(StaticStrings.str("lng"), place.getLongitude());
				destination.put(StaticStrings.str("name"), place.getName());

				// Put destination into task
				task.put(StaticStrings.str("destination"), destination);

				// Create task
				_returnTask = new Task(task);
			}
		}
	}

	public void stop()
	{
		// Cancel timer and unregister any callbacks
		cancelActiveTaskTimer();
		abortCallbacks();
		_timer = null;
		_handler = null;
		_tasks = null;
		_taskLengths.clear();
		_taskLengths = null;
		_directionRequests.clear();
		_directionRequests = null;
		_returnTask = null;
		_activeTask = null;
		_session = null;
		if (_waitingForLocation)
		{
			_waitingForLocation = false;
			_trackingManager.getBriroto().removeListener(Helpers.wrapThis(this));
		}
		_trackingManager = null;
		_briroto = null;
	}

	public void setSession(GSession session)
	{
		// Save session and get tasks
		_session = session;
		// Must be called before setActiveTaskIndex, which reads _tasks.length() without a null
		// check.
		_tasks = _session.getTasks();
	}

	public void ticketsChanged()
	{
		// Make sure ETAs are on the correct tickets
		if (_lastActiveEta > 0)
		{
			// Have up to date ETA, make sure all tickets have the correct values
			recalculateLaterEtas(_lastActiveEta);
		}
	}

	/**
	 * Index -2 or an index past the last task stops all ETA work; -1 selects the return-to-base
	 * task; any other index is a task in _tasks.
	 */
	public void setActiveTaskIndex(int index)
	{
		// Determine if we should start calculating ETAs or cancel the existing ones
		if ((index == -2) || (index >= _tasks.length()))
		{
			// Either we have stopped tracking, or we have finished the session
			cancelActiveTaskTimer();
			abortCallbacks();
			_taskLengths.clear();
			if (_waitingForLocation)
			{
				_waitingForLocation = false;
				_trackingManager.getBriroto().removeListener(Helpers.wrapThis(this));
			}
			_activeIndex = -2;
			_lastActiveEta = -1;
			return;
		}

		// Make sure index has actually changed
		if (_activeIndex == index)
		{
			return;
		}

		// Store away new active index
		_activeIndex = index;

		// Clear out previous length estimate when task changes
		_lastActiveEta = -1;

		// Determine if we are going back to the base location or to a real location
		if (index == -1)
		{
			// Returning back to the base location
			_activeTask = _returnTask;
		}
		else
		{
			// Save new active task
			_activeTask = _tasks.at(index);

			// Calculate ETA for every task
			int count = _tasks.length();
			// Each later leg runs from the previous task's destination, so only the first leg uses
			// the live location.
			GLatLng lastLocation = null;
			for (int i=_activeIndex; i<count; i++)
			{
				// Grab task
				GTask task = _tasks.at(i);

				// Determine origin
				GLatLng origin = lastLocation;
				if (origin == null)
				{
					// This task is the active task, use active location for origin
					origin = _trackingManager.getBriroto().getUserManager().getSelf().getLocation();
					// With no fix yet, the first leg is skipped by queryEta's null check and is
					// requeried once a location event arrives.
					if (origin == null)
					{
						// Wait for location to show up before calculating ETA
						waitForLocation();
					}
				}

				// Get destination
				GLatLng destination = task.getTicket().getDestination();

				// Calculate ETA
				queryEta(task, origin, destination);

				// Destination becomes origin for the next task
				lastLocation = destination;
			}
			// If every task destination was null, lastLocation is null and the return leg is
			// skipped.
			if (_returnTask != null)
			{
				// Also need to calculate ETA to get back home
				queryEta(_returnTask, lastLocation, _returnTask.getTicket().getDestination());
			}
		}

		// Update ETA for active task
		queryActiveTaskEta();

		// Listen for timer up
		startActiveTaskTimer();
	}

	private void queryActiveTaskEta()
	{
		// Grab active task
		GTask task = _activeTask;

		// Grab current user's location
		GBriroto briroto = _trackingManager.getBriroto();
		if (briroto != null)
		{
			GLatLng origin = briroto.getUserManager().getSelf().getLocation();
			if ((origin != null) && (task != null))
			{
				// Grab destination
				GLatLng destination = _activeTask.getTicket().getDestination();

				// Calculate ETA from current location to destination
				queryEta(task, origin, destination);
			}
		}
	}

	/**
	 * Silently skips the query when any input is null; results arrive later through
	 * eventsOccurred.
	 */
	private void queryEta(GTask task, GLatLng origin, GLatLng destination)
	{
		if ((task == null) || (origin == null) || (destination == null))
		{
			return;
		}

		// Run the request through the directions manager
		GDirections directions = ((GDirectionsManagerPrivate)_briroto.getDirectionsManager()).queryDirections(origin, destination, 0);
		if (directions != null)
		{
			directions.addListener(Helpers.wrapThis(this));
			_directionRequests.put(directions, task);
		}
	}

	private void directionsFetched(GTask task, long eta, GTrack route)
	{
		// Negative ETAs from directions are clamped to zero so they cannot lower the running sum.
		if (eta < 0)
		{
			eta = 0;
		}

		// Is this direction request for the active task, or a future one?
		if (task == _activeTask)
		{
			// Update active task info
			activeEtaCalculated(eta);
		}
		else
		{
			// Store away length of this task
			_taskLengths.put(task, eta);

			// If we have an estimate for the active task, then we now can calculate ETA for all tasks
			if (_lastActiveEta >= 0)
			{
				// Calculate new ETAs
				recalculateLaterEtas(_lastActiveEta);
			}
		}
	}

	private void activeEtaCalculated(long eta)
	{
		// Make sure we haven't reached the end of the session
		if (_activeIndex < _tasks.length())
		{
			// Cache for later recalculation
			_lastActiveEta = eta;

			// Update ETA in backend
			updateTaskEta(_activeTask, eta);

			// It's possible that we have estimates for future tasks
			recalculateLaterEtas(eta);
		}
	}

	/**
	 * sum starts as the active ETA; each later task adds stopover plus its leg. Example: active
	 * 600000, legs 300000 and 200000, stopover 360000 give 1260000 and 1820000.
	 */
	private void recalculateLaterEtas(long sum)
	{
		// Calculate ETA for all tasks after active task
		int count = _tasks.length();
		for (int i=_activeIndex+1; i<count; i++)
		{
			// Grab task
			GTask task = _tasks.at(i);

			// Get length of previous leg
			Long length = _taskLengths.get(task);
			// Stops at the first missing leg so no later task gets an ETA that leaves out an
			// unknown leg.
			if (length == null)
			{
				// This task isn't cached, can't calculate ETAs for any other future tasks
				break;
			}

			// Add stopover time + leg time to running sum
			sum += _stopoverTime;
			sum += length.longValue();

			// Update ETA in backend
			updateTaskEta(task, sum);
		}

		// Compute ETA for the return
		if (_returnTask != null)
		{
			// When the return task is itself active, its ETA was already set directly from the
			// active query.
			if (_activeTask != _returnTask)
			{
				Long length = _taskLengths.get(_returnTask);
				if (length != null)
				{
					// Add stopover time + leg time to running sum
					sum += _stopoverTime;
					sum += length.longValue();

					// Update ETA in backend
					updateTaskEta(_returnTask, sum);
				}
			}
		}
	}

	private void updateTaskEta(GTask task, long eta)
	{
		GOperation operation;
        // The return task has no operation of its own, so its ETA is written to the session's
        // operation.
        if ((task == _returnTask) && (_session != null))
		{
			operation = _session.getOperation();
		}
		else
		{
			operation = task.getOperation();
		}

		if (operation != null) 
		{
			GTicket ticket = operation.getTicket();
			if (ticket != null)
			{
				// Set new ETA in ticket
				ticket.updateEta(eta);

				// Flush ticket to backend
				GBrirotoPrivate briroto = (GBrirotoPrivate)_trackingManager.getBriroto();
				// Every ETA change triggers a post, so one recalculation can post once per task.
				briroto.getServerPost().doPost();
			}
		}
	}

	private void abortCallbacks()
	{
		// Unregister from any in flight direction requests
		Enumeration<GDirections> e = _directionRequests.keys();
		while (e.hasMoreElements())
		{
			GDirections directions = e.nextElement();
			directions.removeListener(Helpers.wrapThis(this));
		}

		// Clear
		_directionRequests.clear();
	}

	private void startActiveTaskTimer()
	{
		// Kill any previous timer
		cancelActiveTaskTimer();

		// Schedule timer event
		_timer = new DirectionsTimer(Helpers.wrapThis(this));
		scheduleActiveTaskTimer();
	}

	/**
	 * Only posts the delay; activeTaskTimerFired calls this again to make the timer repeat.
	 */
	private void scheduleActiveTaskTimer()
	{
		if (_handler != null)
		{
			_handler.postDelayed(_timer, _etaQueryPeriod);
		}
	}

	private void cancelActiveTaskTimer()
	{
		// Reclaim any existing timer
		if (_timer != null)
		{
			_handler.cancel(_timer);
			_timer = null;
		}
	}

	/**
	 * Rescheduling first keeps the period steady even if the query below does nothing.
	 */
	private void activeTaskTimerFired()
	{
		// Schedule callback for later
		scheduleActiveTaskTimer();

		// Query and calculate new ETA
		queryActiveTaskEta();
	}

	private void waitForLocation()
	{
		// Make sure we are not already waiting
		if (!_waitingForLocation)
		{
			// Mark as waiting
			_waitingForLocation = true;

			// Register callback
			_trackingManager.getBriroto().addListener(Helpers.wrapThis(this));
		}
	}

	/**
	 * Restarts the timer so the next periodic query is a full period after this fresh query.
	 */
	private void locationAcquired()
	{
		// Location available, reset flag
		_waitingForLocation = false;

		// Clear any existing timer and start over
		cancelActiveTaskTimer();

		// Update ETA for active task
		queryActiveTaskEta();

		// Listen for timer up
		startActiveTaskTimer();

		// Unregister from callback
		_trackingManager.getBriroto().removeListener(Helpers.wrapThis(this));
	}

	private void setEnabled(boolean enabled)
	{
		// Determine if state changing
		if (enabled == _enabled)
		{
		}
	}

	@Override
	public void eventsOccurred(GBriroto briroto, int type1, int type2, Object target)
	{
		if (1 == type1)
		{
			// Type 1 with bit 0x400 set is treated as a location becoming available.
			if ((type2 & 0x400) != 0)
			{
				locationAcquired();
			}
		}
		else if (19 == type1)
		{
			// Type 19 with either of the low two bits set is treated as a finished directions
			// request.
			if ((type2 & 3) != 0)
			{
				// Grab directions
				GDirections directions = (GDirections)target;
				directions.removeListener(Helpers.wrapThis(this));

				// Grab task this was for
				GTask task = _directionRequests.get(directions);
				// Results for requests dropped by abortCallbacks are ignored because their task is
				// no longer mapped.
				if (task != null)
				{
					// Handle event
					directionsFetched(task, directions.getEta(), directions.getTrack());

					// Remove from cache
					_directionRequests.remove(directions);
				}
			}
		}
	}

	// Members
	private GTrackingManagerPrivate  	_trackingManager;
	private GBriroto                 	_briroto;
	private GHandler                 	_handler;
	private GSession                 	_session;
	private GArray<GTask>            	_tasks;
	private Runnable                 	_timer;
	private GTask                    	_activeTask;
	private GTask                    	_returnTask;
	private GHashtable<GTask,Long>   	_taskLengths;
	private GHashtable<GDirections,GTask> _directionRequests;
	private long                     	_etaQueryPeriod;
	private long                     	_stopoverTime;
	private long                     	_lastActiveEta;
	private int                      	_activeIndex;
	private boolean                  	_waitingForLocation;
	private boolean                  	_enabled;

	// Inner classes
	private static class DirectionsTimer implements Runnable
	{
		public DirectionsTimer(EtaCalculator etaCalculator)
		{
			_etaCalculator = etaCalculator;
		}

		@Override
		public void run()
		{
			// Call into the calculator
			_etaCalculator.activeTaskTimerFired();
		}

		private EtaCalculator _etaCalculator;
	}
}
