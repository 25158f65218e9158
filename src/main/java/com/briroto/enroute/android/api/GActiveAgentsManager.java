/*
 * Declares a listener source for active agents: lookup by agent id, listing, refresh and
 * registration, plus per-agent calls that start or stop tracking.
 */
package com.briroto.enroute.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.toolbox.listener.GSource;

public interface GActiveAgentsManager extends GSource
{
    public GActiveAgent findActiveAgentByAgentId(long id);

    public GArray<GActiveAgent> getActiveAgents();

    public boolean isStarted();

    public void refresh();

    public void registerActiveAgent(GActiveAgent active_agent);

    public void startTracking(GActiveAgent active_agent);

    public void stopTracking(GActiveAgent active_agent);
}
