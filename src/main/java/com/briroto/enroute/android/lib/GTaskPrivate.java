package com.briroto.enroute.android.lib;

import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GTask;

interface GTaskPrivate extends GTask
{
	/*
     * Merges the provided task into this task
     */
	public void merge(GTask task);

	public void setOperation(GOperation operation);

    public void setState(int state);
}
