/*
 * Adds lifecycle and update calls to the public task manager: start and stop, loading tasks,
 * replacing the whole task list, and notices of ticket phase changes and spread-task changes.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GTask;
import com.briroto.enroute.android.api.GTaskManager;

public interface GTaskManagerPrivate extends GTaskManager
{
	boolean start(GEnRouteManager trackingManager);
	void stop();
	void loadTasks();

	void replaceTasks(GArray<GTask> tasks);
	void ticketPhaseChanged(GTicket ticket);
	void spreadTasksChanged();
    boolean isStarted();
}
