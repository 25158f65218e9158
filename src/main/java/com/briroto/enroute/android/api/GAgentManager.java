package com.briroto.enroute.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.toolbox.listener.GSource;

/**
 * Agent changes are requested here and reported through the AGENTS_* event values, so callers
 * should wait for those events rather than expect results on return.
 */
public interface GAgentManager extends GSource
{
    /**
     * Creates an agent with the specified display name, e-mail, and roles.
     *
     */
    public void createAgent(String name, String email, String rolejson);

    /**
     * Deletes the given agent.
     *
     */
    public void deleteAgent(GAgent agent);

    /**
     * Finds by the id that GAgent.getId() returns.
     */
    public GAgent findAgentById(long id);

    /**
     * Returns an array type; treat it as a view and make changes through the update methods
     * instead.
     */
    public GArray<GAgent> getAgents();

    /**
     * Lets callers check whether the manager is running before calling refresh() or the update
     * methods.
     */
    public boolean isStarted();

    /**
     * Returns nothing, so any new results have to be picked up from events.
     */
    public void refresh();

    /**
     * Submits feedback on behalf of the agent.
     *
     */
    public void submitAgentFeedback(GPrimitive payload);

    /**
     * Updates an agent's avatar to the provided image.
     *
     */
    public void updateAgentAvatar(GAgent agent, GDrawable image);

    /**
     * Updates an agent with a new display name.
     *
     */
    public void updateAgentName(GAgent agent, String name);

    /**
     * Updates an agent with a new password.
     *
     */
    public void updateAgentPassword(GAgent agent, String password);

    /**
     * Updates an agent with a new array of roles.
     *
     */
    public void updateAgentRoles(GAgent agent, GArray<String> rolearray);

    /**
     * Updates an agent with a new array of tags.
     *
     */
    public void updateAgentTags(GAgent agent, GArray<String> taglist);
}
