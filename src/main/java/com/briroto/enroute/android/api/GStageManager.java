/*
 * Declares a listener source that walks a session's tasks as numbered stages, with a stage count
 * per task. Callers set the session, move between stages by index, next or previous, and begin or
 * end tasks.
 */
package com.briroto.enroute.android.api;

import com.briroto.android.toolbox.listener.GSource;

public interface GStageManager extends GSource
{
    public boolean beginTask(GTask task);

    public boolean endTask(GTask task);

    public int getCurrentStage();

    public int getCurrentTaskIndex();

    public int getCurrentTaskSubstage();

    public int getStageCount();

    public int getStagesPerTask();

    public GTask getTask(int index);

    public int getTaskCount();

    public int goToStage(int index);

    public int nextStage();

    public void nextTask();

    public int previousStage();

    public void setSession(GSession session);
}
