package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInviteViewer;
import com.briroto.android.api.GInviteViewers;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Polls for invite view statistics changed since the last refresh and applies them to tickets in
 * history.
 */
class InvitesSyncJob extends ApiRequest
{
	public InvitesSyncJob(GBrirotoPrivate briroto)
	{
		// Save off and setup variables needed while the request is running.
		_briroto = briroto;
		// These flags are captured once so the URL and the response parser agree even if settings
		// change mid-request.
		siblingsAllowed = _briroto.areSiblingTicketsAllowed();
		viewersTracking = _briroto.isInviteViewersTrackingEnabled();
		response = new InvitesResponse(viewersTracking);
		_responseHandler = response;

		GTicketProtocol ticketProtocol = _briroto.getTicketProtocol();
		lastRefreshTime = ticketProtocol.getLastInviteRefreshTime();
		// The last refresh time is read before marking the refresh started; process() always ends
		// it, whether or not the result is "ok".
		ticketProtocol.startedRefreshingInvites();
	}

	public int shouldAdd(GApiEndpoint newEndpoint)
	{
		// Another invites sync is reported as 4 and a general sync as 3; any other endpoint gets
		// 0.
		return newEndpoint instanceof InvitesSyncJob ? 4 : newEndpoint instanceof SyncEndpoint ? 3 : 0;
	}

	public boolean url(StringBuilder builder)
	{
		// Build the URL.
		builder.append("users/self/invites?only_views=true&since=");
		builder.append(lastRefreshTime);
		// A first refresh (since=0) omits "expired=true"; later refreshes include it.
		if ( 0 != lastRefreshTime )
		{
			builder.append("&expired=true");
		}
		if ( siblingsAllowed )
		{
			builder.append("&siblings=true");
		}
		if ( viewersTracking )
		{
			builder.append("&viewers=true");
		}
		return true;
	}

	public boolean process()
	{
		boolean success = false;

		// Signify that request is done.
		_briroto.getTicketProtocol().doneRefreshingInvites();

		// Check if successful.
		if ( response.result.equals("ok") )
		{
			success = true;

			// Apply changes.
			applyResponse(_briroto, response);
		}
		return success;
	}

	public void cancel()
	{
		// Reset the response handler, so any partial work we've done is discarded.
		response = new InvitesResponse(viewersTracking);
		_responseHandler = response;
	}

	/**
	 * Static so other responses carrying an InvitesResponse can reuse the same apply logic.
	 */
	public static void applyResponse(GBrirotoPrivate briroto, InvitesResponse response)
	{
		// Update the location profile.
		if ( null != response.locationProfile )
		{
			GLocationManager locationManager = briroto.getLocationManager();
			locationManager.enableProfiles(true);
			locationManager.updateProfile(response.locationProfile);
		}

		// Save the timestamp of this refresh, to ensure next refresh is done properly.
		if ( 0 != response.lastRefreshTime)
		{
			briroto.getTicketProtocol().setLastInviteRefreshTime(response.lastRefreshTime);
		}

		// Process the invites received from the response.
		GVector<GTicketPrivate> watching = new GVector<GTicketPrivate>();
		long maxViewTime = 0;
		GHistoryManagerPrivate historyManager = (GHistoryManagerPrivate) briroto.getHistoryManager();
		int n = response.invites.size();
		for ( int i = 0; i < n; ++i )
		{
			// If the ticket didn't exist (or if it was previously deleted), we won't find it in history.
			// The invite will be ignored, but the ticket will be refreshed.
			GInvitePrivate newInvite = response.invites.elementAt(i);
			String ticketId = newInvite.getTicketId();
			GTicketPrivate targetTicket = (GTicketPrivate) historyManager.findTicketByTicketId(ticketId);
			if ( null != targetTicket )
			{
				// Retrieve the corresponding invite from history.
				GInvitePrivate targetInvite = (GInvitePrivate) targetTicket.findInviteByCode(newInvite.getCode());
				if ( null != targetInvite )
				{
					// Check if view statistics have changed.
					long originalViewTime = newInvite.getLastViewTime();
					int originalViewers = newInvite.getViewers();
					int originalViewing = newInvite.getViewing();
					// Only a real change to last view time, viewers or viewing counts marks the
					// ticket as watched.
					if ( (targetInvite.getLastViewTime() != originalViewTime) || (targetInvite.getViewers() != originalViewers) || (targetInvite.getViewing() != originalViewing) )
					{
						targetInvite.setLastViewTime(originalViewTime);
						targetInvite.setViewers(originalViewers);
						targetInvite.setViewing(originalViewing);

						// This map will be used later to notify the user of the watching state of the ticket.
						if ( !watching.contains(targetTicket) )
						{
							watching.addElement(targetTicket);
						}

						// Remember the last view time; this'll get stored in the history manager.
						// Only consider those tickets which are owned by the current user.
						if ( targetTicket.isMine() )
						{
							if ( originalViewTime > maxViewTime )
							{
								maxViewTime = originalViewTime;
							}
						}
					}

					// If a state changed, fire the appropriate events.
					int originalState = newInvite.getState();
					// A state of 0 means none was parsed and is ignored. States 4 and 8 each raise
					// their own ticket event; other changes are stored silently.
					if ( (0 != originalState) && (targetInvite.getState() != originalState) )
					{
						targetInvite.setState(originalState);
						if ( 4 == originalState )
						{
							targetTicket.eventsOccurred(briroto, 4, 8192, targetTicket);
						}
						else if ( 8 == originalState )
						{
							targetTicket.eventsOccurred(briroto, 4, 65536, targetTicket);
						}
					}

					// Apply viewers and viewing notifications
					applyInviteViewers(briroto, newInvite, targetInvite);
				}
			}
			else
			{
				// if the ticket was not found in the history then we want to refresh it immediately.
				GTicketPrivate sparseTicket = new SelfTicketImpl(false);
				sparseTicket.setId(ticketId);
				briroto.getTicketProtocol().refreshTicket(sparseTicket, true);
			}
		}

		// Refresh the history from the server, if the flag is set.
		if ( response.refreshHistory )
		{
			historyManager.syncRefresh();
		}

		// Update the latest view time.
		historyManager.setLastViewTime(maxViewTime);

		// Now, iterate through the watching map, and update the target ticket appropriately.
		int count = watching.size();
		for ( int i = 0; i < count; ++i )
		{
			GTicketPrivate ticket = watching.elementAt(i);
			ticket.updateWatchingState();
			ticket.eventsOccurred(briroto, 4, 16384, ticket);
			briroto.eventsOccurred(briroto, 1, 524288, ticket);
		}

        // Iterate through the tickets in the history list, and make sure that
        // the watching state for those tickets is reset appropriately.
        GArray<GTicket> tickets = historyManager.getTickets();
        int total = tickets.length();
        for ( int i = 0; i < total; ++i )
        {
            GTicketPrivate ticket = (GTicketPrivate) tickets.at(i);

			// The loop relies on active tickets coming first in history; it stops at the first
			// inactive one.
			if ( !ticket.isActive() )
			{
                // Short-circuit at the first inactive ticket.
                break;
			}

			// Tickets already notified above are removed from the list so they are not notified
			// twice.
			if ( watching.contains(ticket) )
			{
    			// ticket has already been processed, move on
    			watching.removeElement(ticket);
    		}
            else if ( ticket.updateWatchingState() )
            {
                // ticket requires updating
                ticket.eventsOccurred(briroto, 4, 16384, ticket);
                briroto.eventsOccurred(briroto, 1, 524288, ticket);
            }
		}

		// Set the server polling rates.
		if ( (0 != response.postRate) )
		{
			if ( 0 == response.postRateLimit )
			{
				response.postRateLimit = response.postRate;
			}
			briroto.getServerPost().setServerPostRate(response.postRate, response.postRateLimit, response.postRateHigh);
		}
	}

	/**
	 * Viewer containers are allocated only for lists present in the response, then loaded with the
	 * parsed deltas.
	 */
	public static void applyInviteChanges(GInvitePrivate invite, JsonSerializer.PrimitiveCapture viewerUsersSerializer, JsonSerializer.PrimitiveCapture viewingUsersSerializer)
	{
		// Create the viewer user and viewing user objects
		invite.allocateViewers(viewerUsersSerializer != null, viewingUsersSerializer != null);

		// Apply changes to the viewer users
		applyViewerChanges(invite.getViewerUsers(), viewerUsersSerializer);

		// Apply changes to the viewing users
		applyViewerChanges(invite.getViewingUsers(), viewingUsersSerializer);
	}

	private static void applyViewerChanges(GInviteViewers invite, JsonSerializer.PrimitiveCapture viewerSerializer)
	{
		// Either argument may be null when viewer tracking is off or the list was absent; then
		// nothing is stored.
		if ( viewerSerializer != null && invite != null)
		{
			GPrimitive delta = viewerSerializer.getPrimitive();
			if ( null != delta )
			{
				// set the viewer users changes on the viewers user object (of the invite)
				((GInviteViewersPrivate) invite).setChanges(delta);
			}
		}
	}

	public static void applyInviteViewers(GBriroto briroto, GInvitePrivate newInvite, GInvitePrivate targetInvite)
	{
		GInviteViewersPrivate newViewerUsers  = (GInviteViewersPrivate) newInvite.getViewerUsers();
		GInviteViewersPrivate oldViewerUsers = (GInviteViewersPrivate) targetInvite.getViewerUsers();
		applyViewerUpdates(briroto, newViewerUsers, oldViewerUsers);

		GInviteViewersPrivate newViewingUsers = (GInviteViewersPrivate) newInvite.getViewingUsers();
		GInviteViewersPrivate oldViewingUsers = (GInviteViewersPrivate) targetInvite.getViewingUsers();
		applyViewerUpdates(briroto, newViewingUsers, oldViewingUsers);
	}

	private static void applyViewerUpdates(GBriroto briroto, GInviteViewersPrivate newInviteViewers, GInviteViewersPrivate targetInviteViewers)
	{
		if ( (newInviteViewers == null) || (targetInviteViewers == null) )
		{
			return;
		}

		// The delta is taken once and cleared, so a second apply of the same invite does nothing.
		GPrimitive delta = newInviteViewers.getChanges();
		if ( delta == null )
		{
			return;
		}
		newInviteViewers.setChanges(null);

		// check if this was a full list
		int i;
		// An "all" list replaces every viewer; otherwise "started" entries are added and "stopped"
		// entries removed, in that order.
		GPrimitive viewers = delta.get(Helpers.staticString("all"));
		if ( null != viewers )
		{
			targetInviteViewers.clearViewers(briroto);
			GArray<GPrimitive> users = viewers.getArray();
			int n = users.length();
			for ( i=0; i<n; i++ )
			{
				GPrimitive user = users.at(i);
				GInviteViewer viewer = toInviteViewer(user);
				targetInviteViewers.addViewer(briroto, viewer);
			}
		}
		else
		{
			GPrimitive usersStarted = delta.get(Helpers.staticString("started"));
			if ( null != usersStarted )
			{
				GArray<GPrimitive> started = usersStarted.getArray();
				int count = started.length();
				for ( i=0; i<count; i++ )
				{
					GPrimitive user = started.at(i);
					GInviteViewer viewer = toInviteViewer(user);
					targetInviteViewers.addViewer(briroto, viewer);
				}
			}
			GPrimitive usersStopped = delta.get(Helpers.staticString("stopped"));
			if ( null != usersStopped )
			{
				GArray<GPrimitive> stopped = usersStopped.getArray();
				int count = stopped.length();
				for ( i=0; i<count; i++ )
				{
					GPrimitive user = stopped.at(i);
					GInviteViewer viewer = toInviteViewer(user);
					targetInviteViewers.removeViewer(briroto, viewer);
				}
			}
		}
	}

	private static GInviteViewer toInviteViewer(GPrimitive user)
	{
		String userId = user.getString(Helpers.staticString("user_id"));
		long lastViewed = user.getLong(Helpers.staticString("last_viewed"));
		return new InviteViewerImpl(userId, lastViewed);
	}

	/**
	 * Streaming parser for the invites response; it collects invites and settings without touching
	 * app state.
	 */
	public static class InvitesResponse extends JsonResponseHandler
	{
		public InvitesResponse(boolean viewersTracking)
		{
			this.viewersTracking = viewersTracking;

			// Initialize the fields with reasonable defaults.
			invites = new GVector<GInvitePrivate>();
			lastRefreshTime = 0;
			postRate = 0;
			postRateLimit = 0;
            postRateHigh = false;
			refreshHistory = false;
		}

		public boolean startObject(int type)
		{
			// Is this an invite object?
			if ( 4 == type )
			{
				// Allocate a new invite for use.
				currentInvite = new Invite();
				viewerUsersChanges = null;
				viewingUsersChanges = null;
			}

			return true;
		}

		public boolean endObject(int type)
		{
			// Pop the handler when the root object ends.
			if ( 1 == type )
			{
				jsonStack.popHandler();
			}
			else if ( 4 == type )
			{
				// Deltas are attached before the id check; invites without both ticket id and code
				// are then dropped.
				applyInviteChanges(currentInvite, viewerUsersChanges, viewingUsersChanges);
				viewerUsersChanges = null;
				viewingUsersChanges = null;

				if ( (null != currentInvite.getTicketId()) && (null != currentInvite.getCode()) )
				{
					// Add the invite to the vector, since we have the minimum server data.
					// Further processing (e.g.: searching for the invite in history) will take place later.
					invites.addElement(currentInvite);
				}

				// Reset the current invite.
				currentInvite = null;
			}

			return true;
		}

		public boolean startPair(int type, String key)
		{
			// Remember the key during processing.
			currentKey = key;

			// Allocate a new location profile to store the data in.
			if ( 2 == type )
			{
				if ( currentKey.equals("loc_profile") )
				{
					locationProfile = new LocationProfile();
				}
			}
			else if ( (4 == type) && viewersTracking )
			{
				if ( currentKey.equals("viewer_users") )
				{
					// The pushed handler takes over parsing of the nested value, so its primitives
					// never reach this parser.
					viewerUsersChanges = new JsonSerializer.PrimitiveHandler(jsonStack, type);
					jsonStack.pushHandler(viewerUsersChanges);
				}
				else if ( currentKey.equals("viewing_users") )
				{
					viewingUsersChanges = new JsonSerializer.PrimitiveHandler(jsonStack, type);
					jsonStack.pushHandler(viewingUsersChanges);
				}
			}

			return true;
		}

		public boolean primitive(int type, GJsonPrimitive value)
		{
			switch ( type )
			{
				case 1:
					{
						// Check if this is a result.
						if ( currentKey.equals("result") )
						{
							result = value.ownString(true);
						}
					}
					break;

				case 2:
					{
						// Timestamps, post rates, flags and errors.
						if ( currentKey.equals("time") )
						{
							_time = value.getLong();
						}
						else if ( currentKey.equals("last_refresh") )
						{
							lastRefreshTime = value.getLong();
						}
						else if ( currentKey.equals("post_rate") )
						{
							postRate = (int) value.getLong();
						}
						else if ( currentKey.equals("post_rate_limit") )
						{
							postRateLimit = (int) value.getLong();
						}
                        else if ( currentKey.equals("post_rate_is_high") )
                        {
                            postRateHigh = value.getBool();
                        }
                        else if ( currentKey.equals("refresh_history") )
                        {
                            refreshHistory = value.getBool();
                        }
						else if ( currentKey.equals("error") )
						{
							errorCode = value.ownString(true);
						}
						else if ( currentKey.equals("error_detail") )
						{
							errorDetail = value.ownString(true);
						}
					}
					break;

				case 3:
					{
						// Type-3 values count only after "loc_profile" has started a profile.
						if ( null != locationProfile )
						{
							if ( currentKey.equals("profile") )
							{
								int profile = LocationProfile.stringToEnum(value.getString(true));
								locationProfile.setProfile(profile);
							}
							else if ( currentKey.equals("mode") )
							{
								locationProfile.setMode((int) value.getLong());
							}
							else if ( currentKey.equals("dist") )
							{
								locationProfile.setDistance(value.getDouble());
							}
							else if ( currentKey.equals("accuracy") )
							{
								locationProfile.setAccuracy(value.getDouble());
							}
							else if ( currentKey.equals("activity") )
							{
								locationProfile.setActivity((int) value.getLong());
							}
							else if ( currentKey.equals("pause") )
							{
								locationProfile.setAutoPauseEnabled(value.getBool());
							}
							else if ( currentKey.equals("source") )
							{
								locationProfile.setSource((int) value.getLong());
							}
							else if ( currentKey.equals("freq") )
							{
								locationProfile.setFrequency((int) value.getLong());
							}
							else if ( currentKey.equals("priority") )
							{
								locationProfile.setPriority((int) value.getLong());
							}
						}
					}
					break;
				case 4:
					{
						// The "id" field is the invite code (unique for a ticket.)
						if ( currentKey.equals("id") )
						{
							String code = value.ownString(true);
							currentInvite.setCode(TicketCode.cleanupInviteCode(code));
						}
						else if ( currentKey.equals("ticket_id") )
						{
							currentInvite.setTicketId(value.ownString(true));
						}
						else if ( currentKey.equals("status") )
						{
							String state = value.getString(true);
							currentInvite.setState(Invite.parseState(state));
						}
						else if ( value.getType() == 2)
						{
							if ( currentKey.equals("viewers") )
							{
								currentInvite.setViewers((int) value.getLong());
							}
							else if ( currentKey.equals("viewing") )
							{
								currentInvite.setViewing((int) value.getLong());
							}
							else if ( currentKey.equals("last_view") )
							{
								currentInvite.setLastViewTime(value.getLong());
							}
						}
					}
					break;
			}
			return true;
		}

		public GVector<GInvitePrivate> invites;
		public long lastRefreshTime;
		public int postRate;
		public int postRateLimit;
        public boolean postRateHigh;
		public boolean refreshHistory;
		public LocationProfile locationProfile;
		private GInvitePrivate currentInvite;
		private JsonSerializer.PrimitiveHandler viewerUsersChanges;
		private JsonSerializer.PrimitiveHandler viewingUsersChanges;
		private boolean viewersTracking;
	}

	private GBrirotoPrivate _briroto;

	private InvitesResponse response;

	private boolean siblingsAllowed;
	private boolean viewersTracking;
	private long lastRefreshTime;
}
