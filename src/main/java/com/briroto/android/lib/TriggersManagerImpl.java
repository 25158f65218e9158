package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GChronoTrigger;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrigger;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Holds the local triggers and fires them: geo triggers on entering or leaving their region, time
 * triggers at their time and ETA triggers when a ticket's ETA crosses their threshold. A firing
 * goes out as TRIGGERS_TRIGGER_ACTIVATED on listener 15; an auto-send trigger then sends its
 * ticket and is removed. The triggers are saved on every change and restored at start.
 */
class TriggersManagerImpl implements GTriggersManagerPrivate
{
    public TriggersManagerImpl()
    {
        _sink = new CommonSink(Helpers.staticString("Triggers"));
        _triggers = new GVector<GTrigger>();
        _timers = new GHashtable<String, Runnable>();
        _inside = new GHashtable<String, Boolean>();
        _store = new FileStorageUnit();
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // A second start while running is ignored; stop must run before the manager can start
        // again.
        if (null != _briroto)
        {
            return;
        }

        _briroto = briroto;
        _listener = new TriggerListener(Helpers.wrapThis(this));
        // The store is opened before load, which reads the list saved under "triggers_v2".
        _store.start(briroto, null, Helpers.staticString("triggers_v2"));
        load();

        // Pending ETA tickets may show up with the history
        _briroto.addListener(_listener);
        // This walks a copy because arming can fire a trigger, and firing can remove it from the
        // live list.
        GArray<GTrigger> triggers = _triggers.clone();
        for (int i = 0, length = triggers.length(); i < length; i++)
        {
            GTrigger trigger = triggers.at(i);
            // This skips a trigger that an earlier arm in this loop already fired and removed.
            if (null != find(trigger.getId()))
            {
                arm(trigger);
            }
        }
    }

    @Override
    public void stop()
    {
        if (null == _briroto)
        {
            return;
        }

        // Each goes before it is disarmed, so the last one on a ticket lets go of it
        while (!_triggers.isEmpty())
        {
            GTrigger trigger = _triggers.at(0);
            _triggers.removeElementAt(0);
            disarm(trigger);
        }
        _briroto.removeListener(_listener);
        if (_regionsWatched)
        {
            _briroto.getLocationManager().removeListener(_listener);
            _regionsWatched = false;
        }
        _triggers.removeAllElements();
        _inside.clear();
        _store.stop();
        _sink.removeAllListeners();
        _listener = null;
        // This is cleared last; once it is null, handleEvent and timerFired return without acting.
        _briroto = null;
    }

    //------------------------------------------------------------------------
    // GTriggersManager
    //------------------------------------------------------------------------

    /**
     * A trigger whose id is already held is ignored.
     */
    @Override
    public void addLocalTrigger(GTrigger trigger)
    {
        // A null trigger, or one whose id is already held, changes nothing.
        if ((null == trigger) || (null != find(trigger.getId())))
        {
            return;
        }

        _triggers.addElement(trigger);
        // Before start, the trigger is only held: start arms it, the next change saves it, and no
        // event goes out.
        if (null != _briroto)
        {
            arm(trigger);
            save();
            eventsOccurred(_briroto, 15, 1, trigger);
        }
    }

    /**
     * The trigger held under the same id is removed.
     */
    @Override
    public void removeLocalTrigger(GTrigger trigger)
    {
        // The match is by id, so a different object with the same id removes the held one, and the
        // held one is disarmed.
        GTrigger held = (null != trigger) ? find(trigger.getId()) : null;
        if (null == held)
        {
            return;
        }

        // The trigger leaves the list before disarm, so isWatched no longer counts it and the last
        // ETA trigger on a ticket releases the listener.
        _triggers.removeElement(held);
        if (null != _briroto)
        {
            disarm(held);
            save();
            eventsOccurred(_briroto, 15, 2, held);
        }
    }

    @Override
    public GArray<GTrigger> getLocalTriggers()
    {
        return _triggers.clone();
    }

    //------------------------------------------------------------------------
    // Arming
    //------------------------------------------------------------------------
    private void arm(GTrigger trigger)
    {
        switch (trigger.getType())
        {
            case 1:
                // A region without a location is never monitored, so that trigger is held but
                // never fires.
                GRegion region = ((RegionTrigger)trigger).getRegion();
                if ((null != region) && region.hasLocation())
                {
                    // The location listener is added with the first monitored region and stays
                    // until stop.
                    if (!_regionsWatched)
                    {
                        _briroto.getLocationManager().addListener(_listener);
                        _regionsWatched = true;
                    }
                    _briroto.getLocationManagerPrivate().startMonitoring(region);
                }
                break;

            case 2:
                // A time already passed, for example while the SDK was stopped, fires at once
                Runnable timer = new TimerTask(Helpers.wrapThis(this), trigger);
                // The timer is kept by trigger id so disarm can cancel it and timerFired can tell
                // it is still pending.
                _timers.put(trigger.getId(), timer);
                // For example, time 10000 and now 12000 give a delay of -2000, which is posted as
                // 0.
                long delay = ((GChronoTrigger)trigger).getTime() - _briroto.getTime();
                _briroto.getHandler().postDelayed(timer, Math.max(0L, delay));
                break;

            case 3:
                GEtaTriggerPrivate etaTrigger = (GEtaTriggerPrivate)trigger;
                // If the ticket cannot be found yet, the trigger stays unarmed until a sync or
                // ticket-added event arms it again.
                GTicket etaTicket = resolveEtaTicket(etaTrigger);
                if (null != etaTicket)
                {
                    etaTicket.addListener(_listener);
                    // The check runs at once, so an ETA already on the firing side fires without
                    // waiting for a change.
                    checkEta(etaTrigger);
                }
                break;
        }
    }

    private void disarm(GTrigger trigger)
    {
        // The last known side is forgotten, so a trigger armed again starts as unknown.
        _inside.remove(trigger.getId());
        switch (trigger.getType())
        {
            case 1:
                GRegion region = ((RegionTrigger)trigger).getRegion();
                if ((null != region) && region.hasLocation())
                {
                    _briroto.getLocationManagerPrivate().stopMonitoring(region);
                }
                break;

            case 2:
                // Removing the entry also makes a run that is already queued do nothing, because
                // timerFired needs the entry.
                Runnable timer = _timers.remove(trigger.getId());
                if (null != timer)
                {
                    _briroto.getHandler().cancel(timer);
                }
                break;

            case 3:
                // The one listener serves every trigger on the ticket
                GTicket etaTicket = ((GEtaTriggerPrivate)trigger).getEtaTicket();
                // This relies on the trigger having left _triggers first; otherwise isWatched
                // would find the trigger itself.
                if ((null != etaTicket) && !isWatched(etaTicket))
                {
                    etaTicket.removeListener(_listener);
                }
                break;
        }
    }

    /**
     * Whether an ETA trigger still held watches the ticket.
     */
    private boolean isWatched(GTicket etaTicket)
    {
        for (int i = 0, length = _triggers.length(); i < length; i++)
        {
            GTrigger trigger = _triggers.at(i);
            // Tickets are compared by reference, not by id.
            if ((3 == trigger.getType()) && (etaTicket == ((GEtaTriggerPrivate)trigger).getEtaTicket()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A restored ETA trigger knows only the id of its ticket, which is looked up in the history.
     */
    private GTicket resolveEtaTicket(GEtaTriggerPrivate trigger)
    {
        GTicket etaTicket = trigger.getEtaTicket();
        if ((null == etaTicket) && !Helpers.isEmpty(trigger.getEtaTicketId()))
        {
            GHistoryManager historyManager = _briroto.getHistoryManager();
            // Without a history manager, or a match in it, the trigger keeps waiting.
            etaTicket = (null != historyManager) ? historyManager.findTicketByTicketId(trigger.getEtaTicketId()) : null;
            if (null != etaTicket)
            {
                // The ticket is kept on the trigger, so later checks and disarm use it without
                // another lookup.
                trigger.setEtaTicket(etaTicket);
            }
        }
        return etaTicket;
    }

    //------------------------------------------------------------------------
    // Firing
    //------------------------------------------------------------------------

    /**
     * Entering fires a trigger on transition 1 unless already inside; leaving fires one on
     * transition 2.
     */
    private void regionChanged(GRegion region, boolean entered)
    {
        // A region event reaches a trigger only when the region's id equals the trigger's id.
        GTrigger trigger = find(region.getId());
        if ((null != trigger) && (1 == trigger.getType()))
        {
            // No recorded side (the first event) counts as a change: a first entry fires
            // transition 1, and a second entry in a row does not.
            Boolean wasInside = _inside.get(trigger.getId());
            // The side is recorded even when nothing fires.
            _inside.put(trigger.getId(), entered);
            int transition = ((RegionTrigger)trigger).getTransition();
            if (entered ? ((1 == transition) && !Boolean.TRUE.equals(wasInside))
                        : ((2 == transition) && !Boolean.FALSE.equals(wasInside)))
            {
                fire(trigger);
            }
        }
    }

    /**
     * Transition 1 fires when the ETA comes down to the threshold, 2 when it goes above it; an
     * unknown ETA (0) changes nothing.
     */
    private void checkEta(GEtaTriggerPrivate trigger)
    {
        GTicket etaTicket = trigger.getEtaTicket();
        long eta = (null != etaTicket) ? etaTicket.getEta() : 0;
        // An ETA of 0 or less leaves the recorded side unchanged.
        if (eta <= 0)
        {
            return;
        }

        // For example, with a threshold of 300, an ETA of 300 is below and 301 is above.
        boolean below = (eta <= trigger.getThreshold());
        Boolean wasBelow = _inside.get(trigger.getId());
        _inside.put(trigger.getId(), below);
        if (below ? ((1 == trigger.getTransition()) && !Boolean.TRUE.equals(wasBelow))
                  : ((2 == trigger.getTransition()) && !Boolean.FALSE.equals(wasBelow)))
        {
            fire(trigger);
        }
    }

    /**
     * An auto-send trigger sends its ticket and goes; so does a time trigger, whose time has
     * passed. The others stay armed.
     */
    private void fire(GTrigger trigger)
    {
        Debug.log(3, "[TriggersManager] Trigger fired: " + trigger.getName());

        // The ticket is sent before the event goes out, so listeners hear of the firing after the
        // send.
        if (trigger.autoSend() && (null != trigger.getTicket()))
        {
            _briroto.sendTicket(trigger.getTicket());
        }

        eventsOccurred(_briroto, 15, 4, trigger);

        // Removal goes through removeLocalTrigger, so the list is saved and a removal event
        // follows the firing event.
        if (trigger.autoSend() || (2 == trigger.getType()))
        {
            // A listener may have removed it already
            removeLocalTrigger(trigger);
        }
    }

    private void timerFired(GTrigger trigger)
    {
        // Taking the entry out means a timer fires at most once, and not at all after disarm or
        // stop.
        if ((null != _briroto) && (null != _timers.remove(trigger.getId())))
        {
            fire(trigger);
        }
    }

    private void handleEvent(int type, int code, Object extra)
    {
        if (null == _briroto)
        {
            return;
        }

        // Bit 0x10 means entered and 0x20 means left. For example, 0x20 is a leaving and 0x30
        // counts as an entering.
        if ((8 == type) && (0 != (code & 0x30)) && (extra instanceof GRegion))
        {
            regionChanged((GRegion)extra, (0 != (code & 0x10)));
        }
        else if ((4 == type) && (0 != (code & 0x100)))
        {
            // The ETA of a watched ticket changed; a trigger whose side did not change stays quiet
            GArray<GTrigger> triggers = _triggers.clone();
            for (int i = 0, length = triggers.length(); i < length; i++)
            {
                GTrigger trigger = triggers.at(i);
                // Triggers fired and removed earlier in this loop are skipped.
                if ((3 == trigger.getType()) && (null != find(trigger.getId())))
                {
                    checkEta((GEtaTriggerPrivate)trigger);
                }
            }
        }
        else if ((1 == type) && (0 != (code & 0x20080)))
        {
            // Synced or ticket added: ETA triggers still waiting for their ticket may find it
            GArray<GTrigger> triggers = _triggers.clone();
            for (int i = 0, length = triggers.length(); i < length; i++)
            {
                GTrigger trigger = triggers.at(i);
                if ((3 == trigger.getType()) && (null != find(trigger.getId()))
                    && (null == ((GEtaTriggerPrivate)trigger).getEtaTicket()))
                {
                    // Arming again looks the ticket up in the history and, once it is found,
                    // checks the ETA at once.
                    arm(trigger);
                }
            }
        }
    }

    private GTrigger find(String id)
    {
        for (int i = 0, length = _triggers.length(); i < length; i++)
        {
            GTrigger trigger = _triggers.at(i);
            if (Helpers.safeEquals(trigger.getId(), id))
            {
                return trigger;
            }
        }
        return null;
    }

    //------------------------------------------------------------------------
    // Storage
    //------------------------------------------------------------------------
    private void save()
    {
        // The whole list is rewritten on every change.
        GPrimitive triggers = CoreFactory.createPrimitive(1);
        for (int i = 0, length = _triggers.length(); i < length; i++)
        {
            GPrimitive trigger = CoreFactory.createPrimitive(2);
            _triggers.at(i).encode(trigger, 0);
            triggers.put(trigger);
        }
        _store.save(triggers);
    }

    private void load()
    {
        GPrimitive triggers = _store.load();
        GArray<GPrimitive> array = (null != triggers) ? triggers.getArray() : null;
        if (null == array)
        {
            return;
        }

        for (int i = 0, length = array.length(); i < length; i++)
        {
            GPrimitive stored = array.at(i);
            GTrigger trigger;
            // Stored entries of an unknown type are skipped.
            switch ((int)stored.getLong(Helpers.staticString("type")))
            {
                case 1:
                    trigger = new RegionTrigger();
                    break;
                case 2:
                    trigger = new CardChronoTrigger();
                    break;
                case 3:
                    trigger = new EtaTrigger();
                    break;
                default:
                    continue;
            }
            trigger.decode(stored);
            // On duplicate ids the first entry wins, and a trigger added before start wins over a
            // stored one.
            if (null == find(trigger.getId()))
            {
                _triggers.addElement(trigger);
            }
        }
    }

    //------------------------------------------------------------------------
    // GEventSink
    //------------------------------------------------------------------------
    @Override
    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        _sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, extra);
    }

    @Override
    public boolean hasContext(long key)
    {
        return _sink.hasContext(key);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        _sink.associateContext(key, context);
    }

    @Override
    public Object getContext(long key)
    {
        return _sink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        _sink.clearContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        _sink.deriveContext(sink);
    }

    /**
     * Hears the platform, the location manager's regions and the ETA tickets; static so it keeps
     * only an explicit reference to the manager.
     */
    private static class TriggerListener implements GEventListener
    {
        public TriggerListener(TriggersManagerImpl owner)
        {
            _owner = owner;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
        {
            _owner.handleEvent(type, code, extra);
        }

        private TriggersManagerImpl _owner;
    }

    /**
     * This holds the trigger itself, and timerFired acts only while the trigger's id is still
     * pending.
     */
    private static class TimerTask implements Runnable
    {
        public TimerTask(TriggersManagerImpl owner, GTrigger trigger)
        {
            _owner = owner;
            _trigger = trigger;
        }

        @Override
        public void run()
        {
            _owner.timerFired(_trigger);
        }

        private TriggersManagerImpl _owner;
        private GTrigger _trigger;
    }

    private GBrirotoPrivate _briroto;
    private CommonSink _sink;
    private GEventListener _listener;
    private GVector<GTrigger> _triggers;
    private FileStorageUnit _store;

    // Pending time triggers by trigger id
    private GHashtable<String, Runnable> _timers;

    // Last known side of each geo or ETA trigger: inside the region or below the threshold
    private GHashtable<String, Boolean> _inside;

    // Whether the location manager's region events are heard
    private boolean _regionsWatched;
}
