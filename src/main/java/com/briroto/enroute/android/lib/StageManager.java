/*
 * Runs an en-route session as a fixed sequence of stages and keeps geofence and timer triggers,
 * operation phases and notifications in step with the current stage. start connects it to the
 * tracking manager, the session manager and the triggers manager. setSession and session-manager
 * events call refreshSession, which works out the starting stage from task and operation state and
 * passes it to goToStage. goToStage makes every move to a real stage: it updates the active task,
 * the active trigger and task phases, then reports each change to listeners through the common
 * source. When the one active trigger fires, handleTrigger posts notifications and then either
 * advances the stage or completes the session.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrigger;
import com.briroto.android.api.GTriggersManager;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.toolbox.listener.CommonSource;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GOrgConfig;
import com.briroto.enroute.android.api.GOrganization;
import com.briroto.enroute.android.api.GSession;
import com.briroto.enroute.android.api.GSessionManager;
import com.briroto.enroute.android.api.GTask;

import java.util.Iterator;

class StageManager implements GStageManagerPrivate
{
    public StageManager()
    {
    }

    @Override
    public boolean start(GEnRouteManager trackingManager, GSessionManager sessionManager)
    {
        // start must run before any other method, because goToStage, the trigger helpers and
        // clearNotifications use the fields set here without null checks.
        _trackingManager = (GTrackingManagerPrivate)trackingManager;
        _sessionManager = sessionManager;
        _commonSource = new CommonSource(StaticStrings.str("StageManager"), _trackingManager.getHandler());

        // Both listeners are kept in fields so that stop can unregister the same instances.
        _sessionManagerListener = new SessionManagerListener(Helpers.wrapThis(this));
        _sessionManager.addListener(_sessionManagerListener);

        _triggersManager = _trackingManager.getBriroto().getTriggersManager();
        _triggerListener = new TriggerListener(Helpers.wrapThis(this));
        _triggersManager.addListener(_triggerListener);

        // Removes any local trigger whose name starts with "enroute" that is left from an earlier
        // run, before any session trigger is set.
        clearAllTriggers();

        GOrgConfig config = _trackingManager.getOrganization().getConfig();
        // The ETA calculator exists only when the organization enables routing, and every later
        // use checks it for null.
        if (config.isRoutingEnabled())
        {
            _etaCalculator = new EtaCalculator();
            _etaCalculator.start(_trackingManager);
        }

        _started = true;
        return true;
    }

    @Override
    public void stop()
    {
        _started = false;

        if (_etaCalculator != null)
        {
            _etaCalculator.stop();
            _etaCalculator = null;
        }

        _sessionManager.removeListener(_sessionManagerListener);
        _sessionManager = null;
        _sessionManagerListener = null;

        // The active trigger and notifications are cleared while _triggersManager and
        // _trackingManager are still set, because both helpers need them.
        clearActiveTrigger();
        clearAllTriggers();

        clearNotifications();

        _triggersManager.removeListener(_triggerListener);
        _triggerListener = null;

        _activeTrigger = null;
        _session = null;

        _trackingManager = null;

        _commonSource = null;
    }

    @Override
    public void operationTicketChanged()
    {
        // Only the ETA calculation uses ticket changes, so without routing this does nothing.
        if (_etaCalculator != null)
        {
            _etaCalculator.ticketsChanged();
        }
    }

    @Override
    public void setSession(GSession session)
    {
        // Clears the old session's trigger and notifications, then sets _currentStage to the -3
        // sentinel. This stops the goToStage call inside refreshSession from returning early, even
        // when the new session starts at the same stage index as the old one.
        clearActiveTrigger();
        clearNotifications();
        _session = session;
        _currentStage = -3;
        refreshSession();
        currentSessionChanged();
        tasksChanged();
    }

    @Override
    public int getStageCount()
    {
        // Only refreshSession recomputes _stageCount.
        return _stageCount;
    }

    @Override
    public int getCurrentStage()
    {
        return _currentStage;
    }

    @Override
    public int getTaskCount()
    {
        return _session != null ?
                _session.getTasks().length() :
                0;
    }

    @Override
    public int getStagesPerTask()
    {
        // There are two substages per task, Live (0) and Arrived (1), and every mapping from stage
        // to task divides by this value or takes the remainder.
        return 2;
    }

    @Override
    public GTask getTask(int stageIndex)
    {
        // The base stages map to -2 (departure) and -1 (return), which have no task, so null is
        // returned for them.
        int taskIndex = taskIndexForStage(stageIndex);
        return -2 == taskIndex || -1 == taskIndex ?
                null :
                _session.getTasks().at(taskIndex);
    }

    @Override
    public int getCurrentTaskIndex()
    {
        return _activeTaskIndex;
    }

    @Override
    public int getCurrentTaskSubstage()
    {
        // Gives -2 or -1 while the current stage is a base stage, and 0 or 1 inside a task.
        return getTaskSubstage(_activeTaskIndex, _currentStage);
    }

    @Override
    public boolean beginTask(GTask task)
    {
        return false;
    }

    @Override
    public boolean endTask(GTask task)
    {
        return false;
    }

    @Override
    public void nextTask()
    {
        // Jumps to the Live substage of the following task and skips any unfinished Arrived
        // substage; from departure (-2) the next task is the first one. Example: active task 1 in
        // a 4-task session gives 2 * 2 + 1 = stage 5. From the last task it jumps to the return
        // stage.
        if (_activeTaskIndex < getTaskCount() - 1)
        {
            int nextTaskIndex = -2 == _activeTaskIndex ? 0 : _activeTaskIndex + 1;
            int newStage = getStagesPerTask() * nextTaskIndex + 1;
            goToStage(newStage);
        }
        else
        {
            goToStage(getStageCount() - 1);
        }
    }

    @Override
    public int nextStage()
    {
        // goToStage clamps the index, so at the return stage this does nothing and returns the
        // current stage.
        return goToStage(_currentStage + 1);
    }

    @Override
    public int previousStage()
    {
        // Because of the clamp, at the departure stage this stays at stage 0.
        return goToStage(_currentStage - 1);
    }

    @Override
    public int goToStage(int stageIndex)
    {
        // Out-of-range indexes are clamped, not rejected. With _stageCount at 0, the first clamp
        // gives -1 and the second gives 0.
        if (stageIndex >= _stageCount)
        {
            stageIndex = _stageCount - 1;
        }
        if (stageIndex < 0)
        {
            stageIndex = 0;
        }

        // When the stage does not change, no events fire and the current trigger stays.
        if (_currentStage == stageIndex)
        {
            return _currentStage;
        }

        // _clearNotifications is false only for the one move made right after the arrived
        // notification, so that notification survives the move into Arrived. It is reset to true
        // for every later move.
        if (_clearNotifications)
        {
            clearNotifications();
        }
        _clearNotifications = true;
        // The old stage's trigger is removed before the new stage's trigger is added, so the two
        // are never active together.
        clearActiveTrigger();

        _currentStage = stageIndex;

        int taskIndex = taskIndexForStage(stageIndex);
        // The active-task event fires only when the task index really changes. Moving from Live to
        // Arrived within the same task does not fire it.
        if (_activeTaskIndex != taskIndex)
        {
            _activeTaskIndex = taskIndex;
            activeTaskChanged(_activeTaskIndex);
        }
        
        if (-2 != _activeTaskIndex && -1 != _activeTaskIndex)
        {
            // if we are in the middle of a task, handle the trigger for the current substage
            GArray<GTask> tasks = _session.getTasks();
            // The stage lies inside the active task here, so the substage is 0 or 1.
            int activeSubstage = getTaskSubstage(_activeTaskIndex, _currentStage);
            if (-2 != activeSubstage && -1 != activeSubstage)
            {
                GTask task = tasks.at(_activeTaskIndex);
                // Live gives an arrival geofence and Arrived an optional auto-finish timer. A null
                // trigger leaves no trigger active.
                GTrigger trigger = getTriggerForTask(task, activeSubstage);
                setActiveTrigger(trigger);
            }

            // set the phase for all tasks
            int taskCount = tasks.length();
            for (int i = 0; i < taskCount; i++)
            {
                // The substage is measured against the current stage: tasks before the active one
                // give -1, the active one gives 0 or 1, and later ones give -2. Example: with 3
                // tasks at stage 4 (task 1 Arrived), the phases become none, ARRIVED and ETA.
                int substage = getTaskSubstage(i, stageIndex);
                phaseForFirstStage();
                String phase;
                if (-1 == _activeTaskIndex)
                {
                    phase = phaseForLastStage();
                }
                else 
                {
                    phase = phaseForTaskSubstage(substage);
                }

                // A null phase, given for tasks already passed, leaves that operation's phase as
                // it is.
                if (phase != null)
                {
                    // The task is looked up in the task manager by id, and the phase is written
                    // there only when it differs from the current one.
                    GTask task = _trackingManager.getTaskManager().findTaskById(tasks.at(i).getId());
                    if (task != null)
                    {
                        GOperationPrivate operation = (GOperationPrivate) task.getOperation();
                        if (operation != null)
                        {
                            String currentPhase = operation.getTicketPhase();
                            if (!phase.equals(currentPhase))
                            {
                                _trackingManager.getTaskManager().setOperationPhase(operation, phase);
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // The departure and return stages use base-location geofences instead, and no
            // operation phases change at these stages.
            GTrigger trigger = getTriggerForStage(_currentStage);
            setActiveTrigger(trigger);
        }
        
        
        if (_etaCalculator != null)
        {
            _etaCalculator.setActiveTaskIndex(_activeTaskIndex);
        }
        // The stage event is sent last, after the trigger and phases already match the new stage.
        stageIndexChanged(_currentStage);

        return _currentStage;
    }

    //
    // There is one stage for each substage of each task, plus one for leaving
    // the base, and one for arriving at the base (after all tasks are complete).
    //
    // The substages of each task are: Live, and Arrived.
    //
    // Leaving base and Live have geo-triggers for their respective events, Arrived
    // may have a chrono trigger for auto-finishing, and arriving back at base has a
    // geo-trigger that completes the session.
    //

    // manage triggers
    // when clearing triggers, clear the triggers with Names starting with "enroute"

    public void setActiveTrigger(GTrigger trigger)
    {
        // A null trigger is ignored, so callers clear the previous trigger before calling this.
        if (trigger != null)
        {
            _activeTrigger = trigger;
            _triggersManager.addLocalTrigger(trigger);
        }
    }

    public void clearActiveTrigger()
    {
        if (_activeTrigger != null)
        {
            _triggersManager.removeLocalTrigger(_activeTrigger);
            _activeTrigger = null;
        }
    }

    public void clearAllTriggers()
    {
        // Matches are collected first and removed in a second pass, so the trigger array is not
        // changed while it is being iterated.
        GVector<GTrigger> toRemove = new GVector<GTrigger>();
        GArray<GTrigger> triggers = _triggersManager.getLocalTriggers();

        for (GTrigger trigger : triggers)
        {
            // The "enroute" prefix covers every trigger name this class builds: departure,
            // arrived, auto-finished and return.
            if (trigger.getName().startsWith("enroute"))
            {
                toRemove.addElement(trigger);
            }
        }

        for (Iterator<GTrigger> iterator = toRemove.iterator(); iterator.hasNext();)
        {
            GTrigger trigger = iterator.next();
            _triggersManager.removeLocalTrigger(trigger);
        }
    }

    public void triggerFired(GTrigger trigger)
    {
        // The fired trigger is removed before it is handled, because handling may advance the
        // stage and install the next trigger.
        clearActiveTrigger();
        handleTrigger(trigger);
    }

    //#region Session and task state tracking

    public void refreshSession()
    {
        // Two stages per task plus departure and return. Example: 3 tasks give 8 stages, with 0
        // for departure, 1 to 6 for the tasks and 7 for the return.
        _stageCount = getTaskCount() * getStagesPerTask() + 2;
        if (_session != null) 
        {
            if (_etaCalculator != null)
            {
                _etaCalculator.setSession(_session);
            }

            GArray<GTask> tasks = _session.getTasks();
            int startStage = 0;
            // In state 3, the count moves past passed tasks and into the first unfinished one.
            // Example: tasks with substages -1, 1 and -2 give 1 + 2 + 1 = 4, the Arrived stage of
            // task 1, and the loop stops at the third task.
            if (3 == _session.getState())
            {
                startStage = 1;
                for (GTask task : tasks)
                {
                    int substage = substageForTask(task);
                    if (substage == -2)
                    {
                        break;
                    }
                    else if (substage == -1)
                    {
                        startStage += getStagesPerTask();
                    }
                    else 
                    {
                        startStage += substage;
                    }
                }
            }
            else if (5 == _session.getState()) 
            {
                startStage = _stageCount - 1;
            }

            goToStage(startStage);
        }

        tasksChanged();
    }

    public int taskIndexForStage(int stageIndex)
    {
        // Example with 3 tasks (8 stages): stage 0 gives -2, stage 7 gives -1, and stage 4 gives
        // (4 - 1) / 2 = 1. With no tasks, stage 1 is already the return stage.
        if (stageIndex == 0)
        {
            return -2;
        }
        if (stageIndex == getStageCount() - 1)
        {
            return -1;
        }
        return (stageIndex - 1) / getStagesPerTask();
    }

    public int getTaskSubstage(int taskIndex, int stageIndex)
    {
        // Stages before the task's own stages, departure included, give -2 (not yet reached).
        // Stages after them, return included, give -1 (passed).
        int stageTaskIndex = taskIndexForStage(stageIndex);
        if (-2 == stageTaskIndex)
        {
            return -2;
        }
        else if (-1 == stageTaskIndex)
        {
            return -1;
        }
        else if (stageTaskIndex < taskIndex)
        {
            return -2;
        }
        else if (stageTaskIndex > taskIndex)
        {
            return -1;
        }
        else 
        {
            // Inside the task, (stage - 1) % 2 gives 0 for Live and 1 for Arrived; for example,
            // stage 4 gives 1.
            return (stageIndex - 1) % getStagesPerTask();
        }
    }

    public String phaseForFirstStage()
    {
        return null;
    }

    public String phaseForLastStage()
    {
        return null;
    }

    public String phaseForTaskSubstage(int taskSubstage)
    {
        // Tasks not yet reached (-2) show ETA. Passed tasks (-1) get null, so goToStage leaves
        // their phase alone.
        switch (taskSubstage)
        {
            case 0:
                return EnRouteConstants.PHASE_PROPERTY_LIVE();

            case 1:
                return EnRouteConstants.PHASE_PROPERTY_ARRIVED();

            case -2:
                return EnRouteConstants.PHASE_PROPERTY_ETA();
        }
        return null;
    }

    public int substageForTask(GTask task)
    {
        // Reverses the stage layout for refreshSession: state 1 counts as not reached and state 5
        // as passed, and otherwise the operation's ticket phase decides.
        if (1 == task.getState())
        {
            return -2;
        }
        else if (5 == task.getState())
        {
            return -1;
        }
        else 
        {
            GOperation operation = task.getOperation();
            if (operation != null)
            {
                String phase = operation.getTicketPhase();
                // No phase, or UNKNOWN, PRE or ETA, means not yet reached. Any phase other than
                // LIVE or ARRIVED, such as a final phase set on auto-finish, counts as passed.
                if (phase == null ||
                    phase.equals(EnRouteConstants.PHASE_PROPERTY_UNKNOWN()) ||
                    phase.equals(EnRouteConstants.PHASE_PROPERTY_PRE()) ||
                    phase.equals(EnRouteConstants.PHASE_PROPERTY_ETA())
                   )
                {
                    return -2;
                }
                else if (phase.equals(EnRouteConstants.PHASE_PROPERTY_LIVE()))
                {
                    return 0;
                }
                else if (phase.equals(EnRouteConstants.PHASE_PROPERTY_ARRIVED()))
                {
                    return 1;
                }
                else
                {
                    return -1;
                }
            }
        }
        // A task that is in neither state 1 nor state 5 and has no operation counts as not yet
        // reached.
        return -2;
    }

    /**
     * Live gets an arrival geofence at the ticket destination, 200 by default or the org's task
     * radius. Arrived gets an optional auto-finish chrono trigger, firing duration after the
     * current Briroto time.
     */
    public GTrigger getTriggerForTask(GTask task, int substage)
    {
        if (task == null) 
        {
            return null;
        }

        if (substage == 0)
        {
            GTicket ticket = task.getTicket();
            if (ticket == null) 
            {
                return null;
            }
            GPlace destination = ticket.getDestination();
            if (destination == null) 
            {
                return null;
            }

            long radius = 200L;
            GOrganization org = _trackingManager.getOrganization();
            if (org != null)
            {
                radius =org.getConfig().getTaskGeofenceRadius();
            }

            // The id suffix makes each task's trigger name unique, and handleTrigger dispatches on
            // the enroute_arrived prefix.
            String name = StaticStrings.str("enroute_arrived_") + Helpers.toString(task.getId());
            return BrirotoFactory.createGeoTrigger(name, false, null, destination, radius, 1);
        }
        else if (substage == 1)
        {
            GOrganization org = _trackingManager.getOrganization();
            if (org == null)
            {
                return null;
            }

            if (org.getConfig().shouldAutoFinish())
            {
                long duration = org.getConfig().getAutoFinishDuration();
                String name = StaticStrings.str("enroute_auto_finished_") + Helpers.toString(task.getId());

		        // The fire time is computed each time the Arrived stage is entered through
		        // goToStage.
		        long firetime = _trackingManager.getBriroto().getTime() + duration;
                return BrirotoFactory.createChronoTrigger(name, false, null, firetime);
            }
        }

        // Any other substage, or auto-finish turned off, gives no trigger.
        return null;
    }

    public GTrigger getTriggerForStage(int stage)
    {
        // Departure and return both use a geofence around the organization's base location with
        // the base radius from the config. They differ only in name prefix and in the final
        // argument, which is 2 here and 1 for return, the same value the task arrival geofence
        // uses.
        if (stage == 0)
        {
            GOrganization org = _trackingManager.getOrganization();
            GPlace destination = org.getBaseLocation();
            if (destination != null)
            {
                long radius = 200L;
                if (org != null)
                {
                    radius =org.getConfig().getBaseGeofenceRadius();
                }
                String name = StaticStrings.str("enroute_departure_") + Helpers.toString(org.getId());
                return BrirotoFactory.createGeoTrigger(name, false, null, destination, radius, 2);
            }
        }
        else if (stage == getStageCount() - 1)
        {
            GOrganization org = _trackingManager.getOrganization();
            GPlace destination = org.getBaseLocation();
            if (destination != null)
            {
                long radius = 200L;
                if (org != null)
                {
                    radius =org.getConfig().getBaseGeofenceRadius();
                }
                String name = StaticStrings.str("enroute_return_") + Helpers.toString(org.getId());
                return BrirotoFactory.createGeoTrigger(name, false, null, destination, radius, 1);
            }
        }

        // Stages in the middle, or an organization without a base location, give no trigger.
        return null;
    }

    public void handleTrigger(GTrigger trigger)
    {
        // Dispatch is by name prefix, matching the names built by getTriggerForTask and
        // getTriggerForStage.
        String name = trigger.getName();
        if (name.startsWith("enroute_departure"))
        {
            // Leaving base only posts a notification; the stage does not advance here.
            GPrimitive notification = CoreFactory.createPrimitive(2);
            notification.put(StaticStrings.str("name"), StaticStrings.str("left_base_location"));
            notification.put(StaticStrings.str("session_id"), Helpers.toString(_session.getId()));
            _trackingManager.postNotification(notification);
        }
        else if (name.startsWith("enroute_arrived"))
        {
            GPrimitive arrivedNotification = CoreFactory.createPrimitive(2);
            arrivedNotification.put(StaticStrings.str("name"), StaticStrings.str("arrived_at_destination"));
            arrivedNotification.put(StaticStrings.str("session_id"), Helpers.toString(_session.getId()));
            _trackingManager.postNotification(arrivedNotification);
            // Keeps the arrived notification through the next goToStage, which would otherwise
            // clear it.
            _clearNotifications = false;
            // Moves from Live to Arrived within the same task, which installs the auto-finish
            // timer when it is configured.
            nextStage();
        }
        else if (name.startsWith("enroute_auto_finished_"))
        {
            GOrganization org = _trackingManager.getOrganization();
            if (org != null)
            {
                // The current task index is a real task here, because the auto-finish trigger is
                // installed only in an Arrived stage and only the active trigger is handled.
                GTask task = _session.getTasks().at(getCurrentTaskIndex());
                GOperation operation = task.getOperation();
                if (operation != null)
                {
                    // The operation gets the organization's final phase, and then nextStage moves
                    // on to the next task's Live stage or to the return stage.
                    _trackingManager.getTaskManager().setOperationPhase(operation, org.getConfig().getFinalPhase());
                }
            }
            nextStage();
        }
        else if (name.startsWith("enroute_return"))
        {
            // Returning to base ends the session through the session manager instead of moving the
            // stage.
            _sessionManager.completeSession(_session, 1);
        }
    }

    public void clearNotifications()
    {
        // Posts a notification named "clear" through the tracking manager, so start must have run
        // first.
        GPrimitive clear = CoreFactory.createPrimitive(2);
        clear.put(StaticStrings.str("name"), StaticStrings.str("clear"));
        _trackingManager.postNotification(clear);
    }

    //#endregion
    
    @Override
    public boolean addListener(GListener listener)
    {
        return _commonSource.addListener(listener);
    }

    @Override
    public boolean removeListener(GListener listener)
    {
        return _commonSource.removeListener(listener);
    }

    @Override
    public GArray<GListener> getListeners()
    {
        return _commonSource.getListeners();
    }

    @Override
    public void eventsOccurred(GSource source, int type, int events, Object arg1, Object arg2)
    {
        // Forwards events to the common source, which passes them on to the registered listeners.
        _commonSource.eventsOccurred(source, type, events, arg1, arg2);
    }

    public void currentSessionChanged()
    {
        // The outgoing events use type 5 with one bit each: 8 for session changed, 1 for tasks
        // changed, 2 for stage index and 4 for active task. For the last two, the index goes in
        // arg1 as a long.
        eventsOccurred(Helpers.wrapThis(this), 5, 8, null, null);
    }

    public void tasksChanged()
    {
        eventsOccurred(Helpers.wrapThis(this), 5, 1, null, null);
    }

    public void stageIndexChanged(int stageIndex)
    {
        eventsOccurred(Helpers.wrapThis(this), 5, 2, (long)stageIndex, null);
    }

    public void activeTaskChanged(int taskIndex)
    {
        eventsOccurred(Helpers.wrapThis(this), 5, 4, (long)taskIndex, null);

    }

    //
    // Nested classes for listeners
    //

    private class SessionManagerListener implements GListener
    {
        public SessionManagerListener(StageManager stageManager)
        {
            _stageManager = stageManager;
        }

       @Override
       public void eventsOccurred(GSource source, int type, int events, Object arg1, Object arg2)
       {
            // Only type 4 events matter. The bits are checked in the order 1, 2, 8, so one
            // combined event can refresh, jump to the first task and reset.
            if (4 == type)
            {
                if ((events & 1) != 0)
                {
                    _stageManager.refreshSession();
                }
                if ((events & 2) != 0)
                {
                    // Jumps to stage 1, the Live substage of the first task, or the return stage
                    // when there are no tasks.
                    _stageManager.goToStage(1);
                }
                if ((events & 8) != 0)
                {
                    _stageManager.clearNotifications();
                    _stageManager.clearActiveTrigger();
                    _stageManager.clearAllTriggers();
                    // As in setSession, the -3 sentinel makes the following refreshSession go
                    // fully through goToStage.
                    _stageManager._currentStage = -3;
                    _stageManager.refreshSession();
                }
            }
        }

        private StageManager _stageManager;
    }
    
    private class TriggerListener extends EventListenerBase
    {
        public TriggerListener(StageManager stageManager)
        {
            _stageManager = stageManager; 
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type, int events, Object target)
        {
            // Handles only type 15 events with bit 4 set, and only for the trigger this manager
            // installed, compared by identity. Other triggers and stale triggers are ignored.
            if (15 == type && (events & 4) != 0)
            {
                GTrigger trigger = (GTrigger)target;
                if (_stageManager._activeTrigger == trigger)
                {
                    _stageManager.triggerFired(trigger);
                }
            }
       }

       private StageManager _stageManager;
    }

    //
    // Private variables...
    //

    private GTrackingManagerPrivate _trackingManager;
    private GSessionManager _sessionManager;

    private GSource _commonSource;
    private GListener _sessionManagerListener;
    private GTriggersManager _triggersManager;
    private GEventListener _triggerListener;
    private GTrigger _activeTrigger;

    private EtaCalculator _etaCalculator;

    private int _stageCount = 0;
    /**
     * -3 means no stage yet; it differs from every real stage, so the first goToStage never
     * returns early.
     */
    private int _currentStage = -3;
    /**
     * -3 before any stage, -2 at departure, -1 at return, and otherwise the index of the session
     * task.
     */
    private int _activeTaskIndex = -3;
    private boolean _clearNotifications = true;

    private GSession _session;

    private boolean _started = false;
}
