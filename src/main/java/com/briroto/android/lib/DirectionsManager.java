/*
 * Tracks ETA for active tickets and derives a travel mode from recognized device activity, using
 * one object that listens to core, ticket and activity callbacks. start() binds the core and, only
 * when the core's ETA mode is 2, creates the ticket-to-tracker table and registers for events;
 * stop() undoes this. Ticket events flow through handleHistoryEvent to updateTicketEta, which
 * attaches each eligible ticket to a DestinationTracker. Tickets whose destinations are under 150
 * apart share one tracker. Activity callbacks update the device activity and the travel mode,
 * which are then pushed to active tickets and to the ETA trackers.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDirections;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GActivityListener;
import com.briroto.android.hal.GActivityProvider;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class DirectionsManager implements GEventListener, GActivityListener, GDirectionsManagerPrivate
{
	public DirectionsManager()
	{
	}

	/**
	 * Enabling needs start() to have run and a supported activity provider. The flag is stored
	 * before updateActivityUpdates because canRecognizeActivity reads it. The core listener is
	 * added at most once, and m_eventListenerAdded shares that guard with the ETA path.
	 */
	@Override
	public void enableActivityRecognition(boolean enabled)
	{
		// ignore duplicates
		if (enabled == m_activityRecognitionEnabled)
		{
			return;
		}

		// invariant
		if (m_briroto == null)
		{
			return;
		}

		// ensure activity provider
		if (enabled && !ensureActivityProvider())
		{
			// Not supported
			return;
		}

		// update state
		if (enabled && !m_eventListenerAdded)
		{
			m_briroto.addListener(eventListener());
			m_eventListenerAdded = true;
		}
		m_activityRecognitionEnabled = enabled;

		// update activity recognition
		updateActivityUpdates();
	}

	@Override
	public boolean isActivityRecognitionEnabled()
	{
		return m_activityRecognitionEnabled;
	}

	/**
	 * Called from activityRecognized for every activity except 5. A real change makes the location
	 * manager recompute its profile.
	 */
	private void updateDeviceActivity(int deviceActivity)
	{
		// ignore duplicates
		if (deviceActivity == m_deviceActivity)
		{
			return;
		}

		// invariant
		if (m_briroto == null)
		{
			return;
		}

		// update state
		m_deviceActivity = deviceActivity;

		// notify location manager
		m_briroto.getLocationManagerPrivate().updateProfile(false);

		// notify server post unless the device is still (activity 4)
		if (4 != deviceActivity)
		{
			m_briroto.getServerPost().resetPostTimer();
		}
	}

	@Override
	public int getDeviceActivity()
	{
		return m_deviceActivity;
	}

	/**
	 * True only while recognition is on and the last activity was 4, which activityName logs as
	 * "still". stopActivityUpdates resets the activity to 0, so this turns false once updates
	 * stop.
	 */
	@Override
	public boolean isDeviceStationary()
	{
		return m_activityRecognitionEnabled &&
			4 == m_deviceActivity;
	}

	/**
	 * Only modes 0, 1, 2, 3 and 5 are accepted; any other value, such as 4, is ignored without
	 * notice.
	 */
	@Override
	public void setTravelMode(int travelMode)
	{
		switch (travelMode)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
				updateTravelMode(travelMode);
				break;
		}
	}

	/**
	 * Shared by setTravelMode and activityRecognized. A real change first pushes the mode to the
	 * active tickets and then resets the ETA trackers so they recompute with it.
	 */
	private void updateTravelMode(int travelMode)
	{
		// ignore duplicates
		if (travelMode == m_travelMode)
		{
			return;
		}

		// invariant
		if (m_briroto == null)
		{
			return;
		}

		// update state
		m_travelMode = travelMode;

		// update all tickets to reflect new travel mode
		updateTicketsTravelMode();

		// update ETA tickets with new travel mode
		refreshEtaTickets();
	}

	@Override
	public int getTravelMode()
	{
		return m_travelMode;
	}

	/**
	 * The mode is stored before re-evaluation because isEtaEligible and updateTicketEta read it.
	 * Mode 0 makes every active, visible ticket that has a destination eligible. Other modes also
	 * need the core to be active or someone to be watching the ticket.
	 */
	@Override
	public void setEtaQueryMode(int etaQueryMode)
	{
		m_etaQueryMode = etaQueryMode;
		updateAllTicketEta();
	}

	@Override
	public int getEtaQueryMode()
	{
		return m_etaQueryMode;
	}

	/**
	 * Returns null when start() has not run, when an endpoint is missing, or when a provider of
	 * source 4 has no access token. Otherwise the request object is returned right away and the
	 * dispatched job fills it in.
	 */
	@Override
	public GDirections queryDirections(GLatLng origin, GLatLng destination, int travel_mode)
	{
		// Make sure we have the required info.
		if (m_briroto == null || origin == null || destination == null)
		{
			return null;
		}

		// create the request and kick off the job
		GDirectionsPrivate request = new DirectionsRequest(m_briroto.getTime(), origin, destination, travel_mode);
		GPrimitive provider = m_briroto.getConfig().getDirectionsProvider();
		GPrimitive params = CoreFactory.createPrimitive(2);
		int providerSrc = (int)provider.getLong(Helpers.staticString("src"));
		switch (providerSrc)
		{
			// Source 4 jobs read base_url and access_token from params in DirectionsJobDispatcher,
			// so an empty token returns before any job is queued.
			case 4:
				// copy access token into parameters
				String accessToken = m_briroto.getAccessToken();
				if (!Helpers.isEmpty(accessToken))
				{
					params.put(CoreFactory.createString("base_url"), m_briroto.getBaseUrl());
					params.put(CoreFactory.createString("access_token"), accessToken);
				}
				else
				{
					// Cannot work without access token
					return null;
				}
				break;
			default:
				break;
		}
		request.fetchingStarted(m_briroto);
		DirectionsJobDispatcher.dispatchDirectionsJob(m_briroto.getJobQueue(), provider, params, request);

		return request;
	}

	/**
	 * Needs a non-null core. m_etaTrackers exists only when the ETA mode is 2, and every method
	 * that touches it either checks m_etaEnabled or tests the table for null.
	 */
	@Override
	public void start(GBrirotoPrivate briroto)
	{
		m_briroto = briroto;
		m_historyManager = m_briroto.getHistoryManager();
		m_etaEnabled = (2 == m_briroto.getEtaMode());

		if (m_etaEnabled)
		{
			// initialize state
			m_etaTrackers = new GHashtable<GTicketPrivate, DestinationTracker>();

			// Listen for events from the briroto core
			m_briroto.addListener(eventListener());
			m_eventListenerAdded = true;
		}
	}

	/**
	 * Activity updates are stopped while m_activityProvider is still set, because
	 * stopActivityUpdates does nothing once it is null. Each ticket is detached from its tracker,
	 * and that tracker is stopped, before the table is dropped.
	 */
	@Override
	public void stop()
	{
		// stop activity updates
		stopActivityUpdates();
		m_activityProvider = null;

		if (m_etaEnabled)
		{
			// free all tracker resources
			Enumeration<GTicketPrivate> keys = m_etaTrackers.keys();
			while (keys.hasMoreElements())
			{
				GTicketPrivate ticket = keys.nextElement();
				DestinationTracker tracker = m_etaTrackers.get(ticket);
				tracker.removeTicket(ticket);
				tracker.stop();
			}
			m_etaTrackers.clear();
			m_etaTrackers = null;
			m_etaEnabled = false;
		}

		// Must run before m_briroto is cleared below, since it calls through the core.
		if (m_eventListenerAdded)
		{
			// Stop listening for events from the briroto core
			m_briroto.removeListener(eventListener());
			m_eventListenerAdded = false;
		}

		m_historyManager = null;
		// Clearing the core reference makes later calls that guard on m_briroto return early until
		// start() runs again.
		m_briroto = null;
	}

	/**
	 * m_paused is assigned first because refreshEtaTickets does nothing while paused. On resume,
	 * each tracker is unpaused and then reset.
	 */
	@Override
	public void setPaused(boolean paused)
	{
		if (paused == m_paused)
		{
			return;
		}

		m_paused = paused;
		if (!m_paused)
		{
			// Start tracking.
			if (m_etaEnabled)
			{
				Enumeration<GTicketPrivate> keys = m_etaTrackers.keys();
				while (keys.hasMoreElements())
				{
					GTicketPrivate ticket = keys.nextElement();
					DestinationTracker tracker = m_etaTrackers.get(ticket);
					tracker.setPaused(false);
				}
			}
			refreshEtaTickets();
		}
		else
		{
			if (m_etaEnabled)
			{
				Enumeration<GTicketPrivate> keys = m_etaTrackers.keys();
				while (keys.hasMoreElements())
				{
					GTicketPrivate ticket = keys.nextElement();
					DestinationTracker tracker = m_etaTrackers.get(ticket);
					tracker.setPaused(true);
				}
			}
		}
	}

	@Override
	public boolean isPaused()
	{
		return m_paused;
	}

	/**
	 * In query mode 1, eligibility depends on whether the core is active, so a change re-evaluates
	 * every leading active ticket. The trackers are reset only when becoming active.
	 */
	@Override
	public void setActive(boolean active)
	{
		// in ETA query mode 1
		if (1 == m_etaQueryMode)
		{
			// re-evaluate all tickets
			updateAllTicketEta();
		}

		// when active, refresh eta
		if (active)
		{
			refreshEtaTickets();
		}
	}

	/**
	 * ActivityListener interface methods
	 */

	@Override
	public void activityRecognized(int activity, int confidence)
	{
		Debug.log(3, "[DirectionsManager.activityRecognized] Activity: " + activityName(activity));

		// Activity 5 changes nothing. Any other activity updates the device activity first and is
		// then mapped to a travel mode; 0 and 4 map to the current mode, so only 1, 2 and 3 can
		// change it.
		switch (activity)
		{
			case 5:
				return;

			default:
				updateDeviceActivity(activity);
				int travelMode = travelModeForActivity(activity);
				updateTravelMode(travelMode);
				break;
		}
	}

	/**
	 * Example: activity 3 yields mode 3. Activity 4 returns m_travelMode unchanged, so
	 * updateTravelMode sees a duplicate and returns.
	 */
	private int travelModeForActivity(int activity)
	{
		// only moving activities change the travel mode
		switch (activity)
		{
			case 1:	return 1;
			case 2:	return 2;
			case 3:	return 3;

			case 0:
			case 4:
			case 5:
			default:
				return m_travelMode;
		}
	}

	/**
	 * GEventListener interface methods
	 */

	@Override
	public void eventsOccurred(GBriroto briroto, int type, int code, Object object)
	{
		// One listener receives core, history and ticket events. ETA handling runs only if the ETA
		// mode was 2 at start(), and activity handling only while recognition is enabled. Both can
		// run for the same event.
		if (m_etaEnabled)
		{
			// Handle History event.
			handleHistoryEvent(briroto, type, code, object);
		}

		if (m_activityRecognitionEnabled)
		{
			// Handle Briroto event.
			handleBrirotoEvent(briroto, type, code, object);
		}
	}

	/**
	 * Type 1 codes are tested as an else-if chain, so only the first matching bit among 0x80,
	 * 0x20000 and 0x40000 is acted on. Type 4 bits are each tested on their own, so a code such as
	 * 0x48 runs processTicketEvent twice.
	 */
	public void handleHistoryEvent(GBriroto briroto, int type, int code, Object object)
	{
		// Handle event type 1.
		if (1 == type)
		{
			// simulateAddedEvents replays the tickets already in history to this listener, so they
			// pass through the 0x20000 branch below as if just added.
			if (0x80 == (code & 0x80))
			{
				// update activity update registrations
				updateActivityUpdates();

				// catch up on already added tickets
				m_historyManager.simulateAddedEvents(eventListener());
			}
			// ticket added, listen for changes
			else if (0x20000 == (code & 0x20000))
			{
				GTicket ticket = (GTicket)object;
				int state = ticket.getState();
				// The mask 0x12 tests two bits at once. State 0x03 gives 0x02, so the ticket is
				// tracked and listened to. State 0x01 gives 0, so it is neither.
				if (0 != (state & 0x12))
				{
					processTicketEvent(object);
					ticket.addListener(eventListener());
				}
			}
			// ticket gone, stop listening
			else if (0x40000 == (code & 0x40000))
			{
				// processTicketEvent runs before the listener is removed, so the ticket's ETA
				// state is re-evaluated one last time.
				processTicketEvent(object);

				GTicket ticket = (GTicket)object;
				ticket.removeListener(eventListener());
			}
		}
		// Handle event type 4.
		else if (4 == type)
		{
			if (0x40 == (code & 0x40))
			{
				processTicketEvent(object);
			}

			if (8 == (code & 8))
			{
				processTicketEvent(object);
			}

			if (0x1000000 == (code & 0x1000000))
			{
				processTicketEvent(object);
			}

			// Bit 0x4000 is acted on only in query mode 1, where eligibility also depends on the
			// ticket being watched.
			if (0x4000 == (code & 0x4000) && 1 == m_etaQueryMode)
			{
				processTicketEvent(object);
			}

			if (2 == (code & 2))
			{
				processTicketEvent(object);

				// remove listener
				GTicket ticket = (GTicket)object;
				ticket.removeListener(eventListener());
			}
		}
	}

	/**
	 * Type 65538 events carrying bit 0x2000 or 0x4000 re-check whether activity updates should
	 * run. If both bits are set, the check runs twice, and the second call returns early because
	 * the registration flag already matches.
	 */
	public void handleBrirotoEvent(GBriroto briroto, int type, int code, Object object)
	{
		if (65538 == type)
		{
			if (0x2000 == (code & 0x2000))
			{
				updateActivityUpdates();
			}

			if (0x4000 == (code & 0x4000))
			{
				updateActivityUpdates();
			}
		}
	}

	/**
	 * The event object must be a GTicketPrivate, or the cast throws ClassCastException.
	 */
	private void processTicketEvent(Object object)
	{
		GTicketPrivate ticket = (GTicketPrivate)object;
		updateTicketEta(ticket);
	}

	/**
	 * Ticket and ETA tracking
	 */

	private void updateTicketsTravelMode()
	{
		// create travel mode to push to active tickets
		TravelMode travelModeInfo = new TravelMode(m_travelMode, null);

		// update active tickets
		GArray<GTicket> tickets = m_historyManager.getTickets();
		int length = tickets.length();
		// Only the leading run of active tickets is updated. With tickets [active, inactive,
		// active], only the first one receives the new mode.
		for (int i = 0; i < length; ++i)
		{
			GTicketPrivate ticket = (GTicketPrivate)tickets.at(i);
			if (!ticket.isActive())
			{
				// stop at the first inactive ticket
				break;
			}
			ticket.updateTravelMode(travelModeInfo);
		}
	}

	/**
	 * Resets trackers only when not paused, when ETA is enabled and when the table exists. A
	 * tracker shared by several tickets is reset once for each of them.
	 */
	private void refreshEtaTickets()
	{
		if (!m_paused && m_etaEnabled && m_etaTrackers != null)
		{
			Enumeration<GTicketPrivate> keys = m_etaTrackers.keys();
			while (keys.hasMoreElements())
			{
				GTicketPrivate ticket = keys.nextElement();
				DestinationTracker tracker = m_etaTrackers.get(ticket);
				tracker.reset();
			}
		}
	}

	/**
	 * An eligible ticket keeps its tracker while its destination stays under 150 from the
	 * tracker's. A larger move detaches the ticket, which then joins or creates another tracker.
	 * An ineligible ticket loses its tracker, and in query mode 1 an active one also has its route
	 * and ETA cleared.
	 */
	private void updateTicketEta(GTicketPrivate ticket)
	{
		// determine if ticket should track
		if (isEtaEligible(ticket))
		{
			// does tracker exist of ticket?
			DestinationTracker tracker = getEtaTracker(ticket);
			if (tracker != null)
			{
				// check if destination has changed
				if (!isNearby(ticket.getDestination(), tracker.getDestination()))
				{
					removeEtaTracker(ticket, tracker);
					addEtaTracker(ticket);
				}
			}
			else
			{
				// no tracker, start new
				addEtaTracker(ticket);
			}
		}
		else
		{
			// remove tracker and ticket
			DestinationTracker tracker = getEtaTracker(ticket);
			if (tracker != null)
			{
				removeEtaTracker(ticket, tracker);

				// in ETA query mode 1
				if ((1 == m_etaQueryMode) && ticket.isActive())
				{
					// clear route and eta
					ticket.setRoute(null);
					ticket.setEta(0, 0);
				}
			}
		}
	}

	/**
	 * Returns early when ETA was never enabled, since m_etaTrackers is null then. Otherwise it
	 * walks the leading active tickets in the same way as updateTicketsTravelMode.
	 */
	private void updateAllTicketEta()
	{
		if (m_etaTrackers == null)
		{
			return;
		}
		GArray<GTicket> tickets = m_historyManager.getTickets();
		int length = tickets.length();
		for (int i = 0; i < length; ++i)
		{
			GTicketPrivate ticket = (GTicketPrivate)tickets.at(i);
			if (!ticket.isActive())
			{
				// stop at the first inactive ticket
				break;
			}
			updateTicketEta(ticket);
		}
	}

	/**
	 * Reuses the first tracker whose destination is near this ticket's, so tickets heading to
	 * about the same place share one EtaUpdater. Only a newly made tracker is started.
	 */
	private void addEtaTracker(GTicketPrivate ticket)
	{
		DestinationTracker tracker = findNearbyEtaTracker(ticket);
		if (tracker == null)
		{
			tracker = new EtaUpdater(ticket.getDestination());
			tracker.start(m_briroto);
		}
		// Add ticket to tracker
		tracker.addTicket(ticket);
		m_etaTrackers.put(ticket, tracker);
	}

	/**
	 * The tracker is stopped only once its isActive reports false, so a tracker still shared with
	 * other tickets keeps running.
	 */
	private void removeEtaTracker(GTicketPrivate ticket, DestinationTracker tracker)
	{
		tracker.removeTicket(ticket);
		m_etaTrackers.remove(ticket);
		if (!tracker.isActive())
		{
			tracker.stop();
		}
	}

	/**
	 * m_briroto is dereferenced, so start() must have run. Mode 0 skips the active-or-watched
	 * test. Every mode needs an active, visible ticket that has a destination and a core.
	 */
	private boolean isEtaEligible(GTicketPrivate ticket)
	{
		return ((0 == m_etaQueryMode) || m_briroto.isActive() || ticket.isSomeoneWatching()) &&
			ticket.isActive() &&
			ticket.isVisible() &&
			(ticket.getDestination() != null) &&
			(ticket.getBriroto() != null);
	}

	private DestinationTracker getEtaTracker(GTicketPrivate ticket)
	{
		return m_etaTrackers.get(ticket);
	}

	/**
	 * Iterates tickets rather than trackers, so a shared tracker can be tested more than once. The
	 * first match in the table's enumeration order wins.
	 */
	private DestinationTracker findNearbyEtaTracker(GTicketPrivate ticket)
	{
		Enumeration<GTicketPrivate> keys = m_etaTrackers.keys();
		while (keys.hasMoreElements())
		{
			GTicketPrivate keyTicket = keys.nextElement();
			DestinationTracker tracker = m_etaTrackers.get(keyTicket);
			if (isNearby(ticket.getDestination(), tracker.getDestination()))
			{
				return tracker;
			}
		}
		return null;
	}

	/**
	 * The distance from Location.distance is truncated to int before the test. 149.9 becomes 149
	 * and counts as nearby; 150.2 becomes 150 and does not.
	 */
	private boolean isNearby(GLatLng a, GLatLng b)
	{
		int distance = (int)Location.distance(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
		return distance < 150;
	}

	/**
	 * Activity recognition helpers
	 */

	private boolean ensureActivityProvider()
	{
		// Creates the provider lazily from the core's context. It is dropped when unsupported, so
		// a later enable tries again with a fresh provider.
		if (m_activityProvider == null)
		{
			m_activityProvider = HalFactory.createActivityProvider(m_briroto.getContextHolder().getContext());
		}
		boolean supported = m_activityProvider.isSupported();
		if (!supported)
		{
			m_activityProvider = null;
		}
		return supported;
	}

	private void updateActivityUpdates()
	{
		// Called after any change that can affect canRecognizeActivity. Calling it repeatedly is
		// harmless, because start and stop check m_activityUpdatesRegistered.
		if (canRecognizeActivity())
		{
			startActivityUpdates();
		}
		else
		{
			stopActivityUpdates();
		}
	}

	private boolean canRecognizeActivity()
	{
		// Updates run only when recognition is enabled, a provider exists, and the core is
		// present, started and sharing.
		return m_activityRecognitionEnabled &&
			(m_activityProvider != null) &&
			(m_briroto != null) &&
			 m_briroto.isStarted() &&
			 m_briroto.isSharing();
	}

	private void startActivityUpdates()
	{
		// The registration flag makes repeated calls register only once.
		if (m_activityUpdatesRegistered || m_activityProvider==null)
		{
			return;
		}
		m_activityProvider.registerUpdates(activityListener(), 30000L);
		m_activityUpdatesRegistered = true;
	}

	private void stopActivityUpdates()
	{
		if (!m_activityUpdatesRegistered || m_activityProvider==null)
		{
			return;
		}
		m_activityProvider.removeUpdates(activityListener());
		// Device activity and travel mode are set back to 0 directly, without updateTravelMode, so
		// tickets and trackers keep the mode they last received.
		m_deviceActivity = 0;
		m_travelMode = 0;
		m_activityUpdatesRegistered = false;
	}

	/**
	 * Used only for the debug log in activityRecognized. Any value outside 1 to 5 is logged as
	 * "unknown".
	 */
	private static String activityName(int activity)
	{
		switch (activity)
		{
			case 1:	return Helpers.staticString("in_vehicle");
			case 2:	return Helpers.staticString("on_bicycle");
			case 3:	return Helpers.staticString("on_foot");
			case 4:	return Helpers.staticString("still");
			case 5:	return Helpers.staticString("tilting");
			default:
				break;
		}
		return Helpers.staticString("unknown");
	}

	private GEventListener eventListener()
	{
		// Every listener add and remove in this class goes through eventListener or
		// activityListener, and both return the wrapped form of this object.
		return Helpers.wrapThis(this);
	}

	private GActivityListener activityListener()
	{
		return Helpers.wrapThis(this);
	}

	/**
	 * Private variables
	 */

	private GBrirotoPrivate m_briroto;
	private GHistoryManager m_historyManager;

	/**
	 * Maps each tracked ticket to its tracker, and several keys can share one tracker. The table
	 * is null unless the ETA mode was 2 at start().
	 */
	private GHashtable<GTicketPrivate, DestinationTracker> m_etaTrackers;
	private GActivityProvider m_activityProvider;
	private boolean m_etaEnabled = false;
	/**
	 * In mode 0, every active, visible ticket that has a destination is eligible. Mode 1 also
	 * re-evaluates on setActive and on bit 0x4000 ticket events, and clears route and ETA when
	 * tracking ends.
	 */
	private int m_etaQueryMode = 0;
	private int m_travelMode = 0;
	private boolean m_activityRecognitionEnabled = false;
	private boolean m_activityUpdatesRegistered = false;
	private int m_deviceActivity = 0;
	/**
	 * Set by start() or by enableActivityRecognition, whichever registers first, so the core
	 * listener is added once and removed once in stop().
	 */
	private boolean m_eventListenerAdded = false;
	private boolean m_paused = false;
}
