package com.briroto.enroute.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * Read-only view of an agent; changes go through GAgentManager, not through this interface.
 */
public interface GAgent extends GCommon
{
    /**
     * Returns a Primitive containing the attributes of this object.
     *
     */
    public GPrimitive asPrimitive();

    /**
     * Returns the agent's e-mail address.
     *
     */
    public String getEmail();

    /**
     * Returns a URL to the avatar of the account linked to this agent.
     *
     */
    public String getBrirotoAvatarUrl();

    /**
     * Returns the username of the account linked to this agent.
     *
     */
    public String getBrirotoUsername();

    /**
     * Returns the agent's unique identifier.
     *
     */
    public long getId();

    /**
     * Returns the agent's display name.
     *
     */
    public String getName();

    /**
     * Returns an Array of Strings containing all of the agent's roles within the organization.
     *
     */
    public GArray<String> getRoles();

    /**
     * Returns an Array of Strings containing all of the agent's tags within the organization.
     *
     */
    public GArray<String> getTags();
}
