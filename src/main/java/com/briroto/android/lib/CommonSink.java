package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;

import java.util.Enumeration;

/**
 * The standard event sink body that the SDK objects delegate to: listeners, context objects and
 * delivery of events on the SDK handler.
 */
public class CommonSink implements GEventSink
{
    public CommonSink(String name)
    {
        _name = name;
        _listeners = new GVector<GEventListener>();
        _toAdd = new GVector<GEventListener>();
        _toRemove = new GVector<GEventListener>();
        _contexts = new GHashtable<Long, Object>();
        _spreading = 0;
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        if (null == listener)
        {
            return false;
        }

        // While events are being spread, the change waits until the pass is over
        if (0 != _spreading)
        {
            // The add also undoes a pending remove of the same listener, so within one pass the
            // last call wins.
            _toRemove.removeElement(listener);
            _toAdd.addElement(listener);
            // Reports true even for a listener already present; the duplicate is refused only when
            // the change is applied.
            return true;
        }
        return addListenerCore(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        if (null == listener)
        {
            return false;
        }

        if (0 != _spreading)
        {
            // The remove also undoes a pending add, so an add then a remove within one pass leaves
            // the listener out.
            _toAdd.removeElement(listener);
            _toRemove.addElement(listener);
            // Reports true even when the listener was never added.
            return true;
        }
        return _listeners.removeElement(listener);
    }

    /**
     * Removes every listener of this sink.
     */
    public void removeAllListeners()
    {
        if (0 != _spreading)
        {
            _toAdd.removeAllElements();
            // Only listeners present now are queued for removal; pending adds were dropped just
            // above.
            for (int i = 0, s = _listeners.size(); i < s; ++i)
            {
                _toRemove.addElement(_listeners.elementAt(i));
            }
        }
        else
        {
            _listeners.removeAllElements();
        }
    }

    /**
     * Removes every listener of the given sink, whatever implements it.
     */
    public static void removeAllListeners(GEventSink sink)
    {
        if (null == sink)
        {
            return;
        }

        // Copy first, as removing alters the sink's own list
        GArray<GEventListener> listeners = sink.getListeners().clone();
        for (int i = 0, s = listeners.length(); i < s; ++i)
        {
            sink.removeListener(listeners.at(i));
        }
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        // The live list, not a copy: a caller that removes while iterating must copy it first.
        return _listeners;
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        eventsOccurred(this, briroto, type, code, extra);
    }

    /**
     * Sends the event to the listeners on the SDK handler's thread. Off that thread, or from
     * within a listener of this sink, the event is posted to the handler and sent again through the
     * source, the object the listeners know. Without an SDK object it is sent at once.
     */
    public void eventsOccurred(GEventSink source, GBriroto briroto, int type, int code, Object extra)
    {
        // With no listeners the event is dropped, not posted, so a listener added later never sees
        // it.
        if (0 == _listeners.size())
        {
            return;
        }

        // Inside a pass the event is posted even on the handler thread, so listeners never get a
        // nested call from this sink.
        if ((null != briroto) && (null != briroto.getHandler()) &&
            ((0 != _spreading) || !briroto.getHandler().isMainThread()))
        {
            briroto.getHandler().post(new EventTask(source, briroto, type, code, extra));
            return;
        }

        spread(briroto, type, code, extra);
    }

    @Override
    public boolean hasContext(long key)
    {
        return _contexts.containsKey(Long.valueOf(key));
    }

    @Override
    public void associateContext(long key, Object context)
    {
        // A null context clears the key, so getContext gives null both for a cleared key and for
        // one never set.
        if (null == context)
        {
            _contexts.remove(Long.valueOf(key));
        }
        else
        {
            _contexts.put(Long.valueOf(key), context);
        }
    }

    @Override
    public Object getContext(long key)
    {
        return _contexts.get(Long.valueOf(key));
    }

    @Override
    public void clearContext(long key)
    {
        _contexts.remove(Long.valueOf(key));
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _contexts.keys();
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        if (null == sink)
        {
            return;
        }

        Enumeration<Long> keys = sink.getContextKeys();
        while (keys.hasMoreElements())
        {
            long key = keys.nextElement().longValue();
            // Keys of the other sink overwrite ours; keys only this sink has stay.
            associateContext(key, sink.getContext(key));
        }
    }

    private void spread(GBriroto briroto, int type, int code, Object extra)
    {
        // Adds and removes made by the listeners wait in _toAdd/_toRemove until the pass is over:
        // this event still goes to every listener it started with, and events sent meanwhile are
        // posted, so they reach the listeners as they are after the pass
        ++_spreading;
        Enumeration<GEventListener> iter = _listeners.elements();
        while (iter.hasMoreElements())
        {
            GEventListener listener = iter.nextElement();
            try
            {
                listener.eventsOccurred(briroto, type, code, extra);
            }
            catch (Exception e)
            {
                // A listener throwing an Exception is logged at the error level and the others
                // still get the event.
                Debug.log(5, "[" + _name + "] listener failed: " + e);
            }
        }
        // A pass nested in another (an event without SDK object sent by a listener) leaves the
        // changes to the outer one
        if (0 != --_spreading)
        {
            return;
        }

        // A listener sits in at most one of the two lists, as each queueing call takes it out of
        // the other.
        for (int i = 0, s = _toAdd.size(); i < s; ++i)
        {
            addListenerCore(_toAdd.elementAt(i));
        }
        _toAdd.removeAllElements();
        for (int i = 0, s = _toRemove.size(); i < s; ++i)
        {
            _listeners.removeElement(_toRemove.elementAt(i));
        }
        _toRemove.removeAllElements();
    }

    private boolean addListenerCore(GEventListener listener)
    {
        // A set: a listener equal to one already added is refused
        int hash = listener.hashCode();
        for (int i = 0, s = _listeners.size(); i < s; ++i)
        {
            GEventListener exists = _listeners.elementAt(i);
            // The hash is a cheap first test; equal objects share a hash, so no match is missed.
            if ((exists.hashCode() == hash) && exists.equals(listener))
            {
                return false;
            }
        }
        _listeners.addElement(listener);
        return true;
    }

    /**
     * Sends an event later, on the handler, through its source.
     */
    private static class EventTask implements Runnable
    {
        public EventTask(GEventSink source, GBriroto briroto, int type, int code, Object extra)
        {
            _source = source;
            _briroto = briroto;
            _type = type;
            _code = code;
            _extra = extra;
        }

        @Override
        public void run()
        {
            // Runs later on the handler; by then the source's listeners may have changed.
            _source.eventsOccurred(_briroto, _type, _code, _extra);
        }

        private GEventSink _source;
        private GBriroto _briroto;
        private int _type;
        private int _code;
        private Object _extra;
    }

    private String _name;
    private GVector<GEventListener> _listeners;
    private GVector<GEventListener> _toAdd;
    private GVector<GEventListener> _toRemove;
    private GHashtable<Long, Object> _contexts;
    private int _spreading;
}
