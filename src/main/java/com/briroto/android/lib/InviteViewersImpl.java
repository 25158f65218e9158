/*
 * Keeps the invite viewers twice, as a vector in insertion order and as a hashtable keyed by user
 * id, and every add, remove and clear changes both together. Changes emit events of type 30
 * through a CommonSink, with code 1 for an added viewer, 2 for a removed one and 4 for a clear,
 * but only when a briroto is passed. merge() lays another viewer list on top, either adding only
 * or, with deltas, also removing viewers the new list lacks. Listener and context calls go
 * straight to the sink.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInviteViewer;
import com.briroto.android.api.GInviteViewers;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GMap;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class InviteViewersImpl implements GInviteViewersPrivate
{
    public InviteViewersImpl()
    {
        _viewers = new GVector<GInviteViewer>();
        _viewersIndex = new GHashtable<String, GInviteViewer>();
        _sink = new CommonSink(Helpers.staticString("InviteViewers"));
    }

    @Override
    public GArray<GInviteViewer> getViewers() { return _viewers; }

    @Override
    public GMap<String, GInviteViewer> getViewersIndex() { return _viewersIndex; }

    /**
     * The changes primitive is only stored and returned here.
     */
    @Override
    public void setChanges(GPrimitive changes) { _changes = changes; }

    @Override
    public GPrimitive getChanges() { return _changes; }

    @Override
    public boolean addViewer(GBriroto briroto, GInviteViewer viewer)
    {
        // Anything to add?
        String userId = viewer.getUserId();
        // A known user id never adds a second entry: the stored viewer only takes a later view
        // time, and returning false tells merge() the viewer was updated rather than added.
        GInviteViewerPrivate def = (GInviteViewerPrivate)_viewersIndex.get(userId);
        if (null != def) {
            // Already exists, so just set new view time, if there is one
            def.setLastViewedTime(viewer.getLastViewedTime());
            return false;
        }

        // Nope, so add viewer
        _viewers.addElement(viewer);
        _viewersIndex.put(userId, viewer);

        // Emit event
        if (null != briroto) {
            // Events go out only when a briroto is given, so callers can pass null to change the
            // list silently.
            eventsOccurred(briroto, 30, 1, viewer);
        }

        return true;
    }

    @Override
    public void removeViewer(GBriroto briroto, GInviteViewer viewer)
    {
        String inviteViewerId = viewer.getUserId();
        GInviteViewerPrivate existingInviteViewer = (GInviteViewerPrivate)_viewersIndex.get(inviteViewerId);

        // The stored viewer is removed only if the given view time is at least the stored one, so
        // with 200 stored and 150 given it stays. The stored instance, not the argument, is
        // removed and sent with the event.
        if ((null != existingInviteViewer) && (viewer.getLastViewedTime() >= existingInviteViewer.getLastViewedTime())) {
            _viewers.removeElement(existingInviteViewer);
            _viewersIndex.remove(inviteViewerId);

            // Emit event
            if (null != briroto) {
                eventsOccurred(briroto, 30, 2, existingInviteViewer);
            }
        }
    }

    @Override
    public void clearViewers(GBriroto briroto)
    {
        // Clear all viewers
        _viewers.removeAllElements();
        _viewersIndex.clear();

        // Emit event
        if (null != briroto) {
            // A clear sends a single event with no info object.
            eventsOccurred(briroto, 30, 4, null);
        }
    }

    @Override
    public void merge(GBriroto briroto, GInviteViewers viewers, boolean deltas)
    {
        // Start with a map of the current list
        // In deltas, start with a copy of the current list
        GHashtable<String, GInviteViewer> map = _viewersIndex;
        // Without deltas the live index is used but only read, so the merge just adds or updates.
        // With deltas a separate copy lists the current viewers, and each incoming viewer that
        // already existed is taken off it, so whatever remains was absent from the new list.
        // Example: with a and b current and b and c incoming, c is added, b is updated and a is
        // removed.
        if (deltas) {
            map = new GHashtable<String, GInviteViewer>();
            int total = _viewers.size();
            for (int i = 0; i < total; ++i) {
                GInviteViewer viewer = _viewers.elementAt(i);
                map.put(viewer.getUserId(), viewer);
            }
        }

        // Add all the viewers
        // If used deltas, remove from the map
        GArray<GInviteViewer> newViewers = viewers.getViewers();
        int num = newViewers.length();
        for (int i=0; i<num; ++i) {
            GInviteViewer newViewer = newViewers.at(i);
            boolean isNew = addViewer(briroto, newViewer);

            if (deltas && !isNew) {
                // Merely updated, so they should not be marked for deletion
                map.remove(newViewer.getUserId());
            }
        }

        // If deltas, remove any existing viewers not found in the new mapping
        if (deltas) {
            // The loop walks the copy while removeViewer changes the live vector and index, so the
            // enumeration is not disturbed. Each leftover is passed as its own stored instance, so
            // the view time check in removeViewer passes.
            Enumeration keys = map.keys();
            while (keys.hasMoreElements()) {
                String userId = (String)keys.nextElement();
                removeViewer(briroto, map.get(userId));
            }
        }
    }

    @Override
    public boolean addListener(GEventListener listener) { return _sink.addListener(listener); }

    @Override
    public boolean removeListener(GEventListener listener) { return _sink.removeListener(listener); }

    @Override
    public GArray<GEventListener> getListeners() { return _sink.getListeners(); }

    @Override
    public void eventsOccurred(GBriroto briroto, int eventType, int eventCode, Object info)
    {
        // The wrapped viewers object is passed as the event source, ahead of the briroto.
        _sink.eventsOccurred(Helpers.wrapThis(this), briroto, eventType, eventCode, info);
    }

    @Override
    public boolean hasContext(long context) { return _sink.hasContext(context); }

    @Override
    public void associateContext(long context, Object object) { _sink.associateContext(context, object); }

    @Override
    public Object getContext(long context) { return _sink.getContext(context); }

    @Override
    public void clearContext(long context) { _sink.clearContext(context); }

    @Override
    public Enumeration<Long> getContextKeys() { return _sink.getContextKeys(); }

    @Override
    public void deriveContext(GEventSink parent) { _sink.deriveContext(parent); }

    private GVector<GInviteViewer> _viewers;
    private GHashtable<String, GInviteViewer> _viewersIndex;
    private GPrimitive _changes;
    private CommonSink _sink;
}
