/*
 * Adds package-internal mutators to the public session: merging another session into this one and
 * setting its state, task list and completion reason.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GSession;
import com.briroto.enroute.android.api.GTask;

interface GSessionPrivate extends GSession
{
	/**
     * Merges the provided session into this session
     */
	public void merge(GSession session);

	public void setState(int state);

    public void setTasks(GVector<GTask> tasks);

    public void setCompletionReason(int reason);
}
