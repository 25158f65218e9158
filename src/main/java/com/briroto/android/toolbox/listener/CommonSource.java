package com.briroto.android.toolbox.listener;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.GVector;

import java.util.Enumeration;

/**
 * Base event source.
 *
 */
public class CommonSource implements GSource {
    /**
     * Construct a source capable of sending events to different listeners.
     *
     * @param source Name of the event source.
     * @param handler Handler for dispatching events on the main thread.
     */
    public CommonSource(final String source, final GHandler handler) {
        _source = source;
        _handler = handler;
        _listeners = new GVector<GListener>();
        _spreading = false;
        _toAdd = new GVector<GListener>();
        _toRemove = new GVector<GListener>();
    }

    @Override
    public boolean addListener(final GListener eventListener) {
        boolean result = false;

        // Add the listener.
        if (null == eventListener) {
            return false;
        }

        // Queued additions return true even if the listener turns out to be a duplicate when
        // applied.
        if (_spreading) {
            // In case we are spreading events to all of the listeners, then delay until spreading will be completed in order to prevent ConcurrentModificationExteption.
            _toAdd.addElement(eventListener);
            // A later add cancels any removal queued earlier in this pass.
            while (_toRemove.removeElement(eventListener)) {
            }
            result = true;
        }
        else {
            // Avoid adding duplicates, going to treat it as a set.
            result = addListenerCore(eventListener);
        }

        return result;
    }

    @Override
    public boolean removeListener(final GListener eventListener) {
        // Remove the listener.
        if (null == eventListener) {
            return false;
        }

        boolean result = false;
        // Queued removals return true even if the listener was never registered.
        if (_spreading) {
            // In case we are spreading events to all of the listeners, then delay until spreading will be completed in order to prevent ConcurrentModificationExteption.
            _toRemove.addElement(eventListener);
            result = true;
        }
        else  {
            result = _listeners.removeElement(eventListener);
        }

        return result;
    }

    /**
     * Removes all event listeners.
     *
     * @return always true
     */
    public boolean removeAllListeners() {
        boolean result = true;
        if (_spreading) {
            // In case we are spreading events to all of the listeners, then delay until spreading will be completed in order to prevent ConcurrentModificationExteption.
            int i, s;
            // Every current listener is queued for removal; listeners queued in _toAdd during this
            // pass are still added afterwards because additions are applied first.
            for (i = 0, s = _listeners.size(); i < s; ++i) {
                // Keep things simple and have that reference still in the _listeners.
                final GListener eventListener = _listeners.elementAt(i);
                _toRemove.addElement(eventListener);
            }
        }
        else {
            _listeners.removeAllElements();
        }

        return result;
    }

    @Override
    public GArray<GListener> getListeners() {
        // Returns the live vector, so callers that modify while iterating must copy first, as
        // removeAllListeners(GSource) does.
        return _listeners;
    }

    public void eventsOccurredCommon(final GSource source, final int listener, final int events, final Object param1, final Object param2) {
        // With no listeners nothing is posted or delivered, even off the main thread.
        if (_listeners.size() != 0) {
            if (!_handler.isMainThread()) {
                // All event delivery to the API user is supposed to happen on the main thread.
                // This allows receivers to update UI components directly and helps prevent any
                // undesired race conditions.
                EventWrapper wrapper = new EventWrapper(source, listener, events, param1, param2);
                _handler.post(wrapper);
            }
            else {
                // A nested call from inside a listener is re-posted rather than run, so it is
                // delivered only after the current pass finishes and never re-enters the
                // enumeration.
                if (_spreading) {
                    // In case we are spreading events to all of the listeners, then delay until spreading will be completed in order to prevent ConcurrentModificationExteption.
                    EventWrapper wrapper = new EventWrapper(source, listener, events, param1, param2);
                    _handler.post(wrapper);
                }
                else {
                    eventsOccurred(source, listener, events, param1, param2);
                }
            }
        }
    }

    @Override
    public void eventsOccurred(final GSource source, final int listener, final int events, final Object param1, final Object param2) {
        // While this flag is set, add and remove calls are queued instead of touching _listeners,
        // so the enumeration below never sees the vector change.
        _spreading = true;
        Enumeration<GListener> iter = _listeners.elements();
        while (iter.hasMoreElements()) {
            final GListener eventListener = iter.nextElement();
            try {
                // Each listener is isolated: one that throws does not stop delivery to the rest,
                // and the exception is dropped.
                eventListener.eventsOccurred(source, listener, events, param1, param2);
            }
            catch(Exception ex) {
                // Catch all exceptions in the listeners.
            }
        }

        // Cleared before the queues are applied so that addListenerCore and the removals act on
        // _listeners directly.
        _spreading = false;

        // Apply listener additions and removals deferred while spreading.
        if (_toAdd.size() > 0) {
            iter = _toAdd.elements();
            while (iter.hasMoreElements()) {
                final GListener eventListener = iter.nextElement();
                addListenerCore(eventListener);
            }
            _toAdd.removeAllElements();
        }

        // Additions are applied before removals, so a listener added and then removed during the
        // same pass ends up absent, while one removed and re-added stays present.
        if (_toRemove.size() > 0) {
            iter = _toRemove.elements();
            while (iter.hasMoreElements()) {
                final GListener eventListener = iter.nextElement();
                _listeners.removeElement(eventListener);
            }
            _toRemove.removeAllElements();
        }
    }

    public static void removeAllListeners(final GSource source) {
        // Must copy because the removeListener alters the constant set of listeners within the source.
        // Otherwise that alteration would break the predetermined for-loop.
        GArray<GListener> listeners = source.getListeners().clone();
        for (int i = 0, s = listeners.length(); i < s; ++i) {
            GListener listener = listeners.at(i);
            source.removeListener(listener);
        }
    }

    private boolean addListenerCore(final GListener eventListener) {
        // Comparing hash codes first skips most equals calls; listeners equal by equals count as
        // duplicates and are rejected with false.
        final int hash = eventListener.hashCode();
        for (int j = 0, t = _listeners.size(); j < t; ++j) {
            final GListener exists = _listeners.elementAt(j);
            if ((exists.hashCode() == hash) &&
                exists.equals(eventListener)) {
                return false;
            }
        }

        _listeners.addElement(eventListener);

        return true;
    }

    /**
     * Delivers an event to the source later through the handler.
     *
     */
    private static class EventWrapper implements Runnable {
        public EventWrapper(final GSource source, final int listener, final int events, final Object param1, final Object param2) {
            _source = source;
            _listener = listener;
            _events = events;
            _param1 = param1;
            _param2 = param2;
        }

        @Override
        public void run() {
            // Runs on the handler's thread and always delivers directly, without the main-thread
            // or spreading checks in eventsOccurredCommon.
            _source.eventsOccurred(_source, _listener, _events, _param1, _param2);
        }

        private GSource _source;
        private int     _listener;
        private int     _events;
        private Object  _param1;
        private Object  _param2;
    }

    private String          _source;
    private GHandler        _handler;
    private GVector<GListener>  _listeners;
    private boolean         _spreading;
    private GVector<GListener>  _toAdd;
    private GVector<GListener>  _toRemove;
}
