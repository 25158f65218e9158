package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GGroup;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;

/**
 * Builds the list of sinks that a single listener is registered on, walking every object reachable
 * from one platform instance.
 */
class EventSinkCollector
{
    /**
     * Collect all sinks that listening for events from given listener and are owned by the given platform.
     *
     * @param briroto  The briroto to collect owner sinks from.
     * @param listener The listener that used for making selection.
     * @return Array of matching sinks.
     */
    public static GArray<GEventSink> collectSinks(GBrirotoPrivate briroto, GEventListener listener)
    {
        // Create target vector
        GVector<GEventSink> sinks = new GVector<GEventSink>();

        // Collect all sinks registered to given target listener
        addSinkIfListening(sinks, briroto, listener);

        // Collect sinks for all 'main' components this manager manages
        addSinkIfListening(sinks, briroto.getBatteryManager(), listener);
        // Getters that return null are tolerated here because addSinkIfListening skips null sinks.
        addSinkIfListening(sinks, briroto.getNetworkManager(), listener);
        addSinkIfListening(sinks, briroto.getLocationManager(), listener);
        addSinkIfListening(sinks, briroto.getConfig(), listener);

        // Collect all of the user information
        GArray<GUser> users = briroto.getUserManager().getUsers();
        // Length is read once, so items added to the array during the walk are not visited.
        int count = users.length();
        for (int i=0; i<count; ++i)
        {
            // Add user sink
            GUser user = users.at(i);
            addSinkIfListening(sinks, user, listener);

            // Add user's avatar
            addSinkIfListening(sinks, user.getAvatar(), listener);

            // Now collect all ticket related sinks associated with this platform
            GArray<GTicket> mine = user.getTickets();
            int tickCount = mine.length();
            for (int j = 0; j < tickCount; ++j)
            {
                // A ticket that also appears in history is added again below, so the result can
                // hold the same sink twice.
                addSinkIfListening(sinks, mine.at(j), listener);
            }
        }

        // Collect all of the ticket information
        GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
        int ticketCount = tickets.length();
        for (int i=0; i<ticketCount; ++i)
        {
            GTicket ticket = tickets.at(i);
            addSinkIfListening(sinks, ticket, listener);
        }

        // Collect all of the group information
        addSinkIfListening(sinks, briroto.getGroupManager(), listener);

        // Collect all of the pending group information
        GArray<GGroup> pendingGroups = briroto.getGroupManager().getPendingGroups();
        int pendingGroupsCount = pendingGroups.length();
        for (int i=0; i<pendingGroupsCount; ++i)
        {
            GGroup group = pendingGroups.at(i);
            addSinkIfListening(sinks, group, listener);
            addSinkIfListening(sinks, group.getAvatar(), listener);
        }

        // Collect all of the group information
        GArray<GGroup> groups = briroto.getGroupManager().getGroups();
        int groupCount = groups.length();
        for (int i=0; i<groupCount; ++i)
        {
            GGroup group = groups.at(i);
            addSinkIfListening(sinks, group, listener);
            addSinkIfListening(sinks, group.getAvatar(), listener);
        }

        // Returns an empty vector, never null, when the listener is registered nowhere.
        return sinks;
    }

    /**
     * Add the sink to the vector if the given listener is registered on it.
     */
    public static void addSinkIfListening(GVector<GEventSink> sinks, GEventSink sink, GEventListener listener)
    {
        if (sink != null)
        {
            // The hash is compared first as a cheap filter, and equals confirms the match, so a
            // listener that overrides equals must keep hashCode consistent with it.
            int hash = listener.hashCode();
            GArray<GEventListener> listeners = sink.getListeners();
            int lcount = listeners.length();
            for (int k=0; k<lcount; ++k)
            {
                GEventListener l = listeners.at(k);
                if (l.hashCode() == hash)
                {
                    if (l.equals(listener))
                    {
                        sinks.addElement(sink);
                        // Stops after the first match, so a sink where the listener is registered
                        // more than once is still added only once per call.
                        break;
                    }
                }
            }
        }
    }
}
