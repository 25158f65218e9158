package com.briroto.enroute.android.lib;

import com.briroto.enroute.android.api.GAgent;

/**
 * Adds merging and device login details to an agent.
 */
interface GAgentPrivate extends GAgent
{
	/*
     * Merges the provided agent into this agent
     */
	void merge(GAgent agent);

	String getBrirotoDeviceId();

	String getBrirotoPassword();

    /**
     * Sets the briroto_avatar_url for this agent to the url provided.
     */
    public void setBrirotoAvatarUrl(String url);
}
