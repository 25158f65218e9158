/*
 * Implements the event-sink interface by forwarding every listener and context call to a single
 * CommonSink built in the constructor. Event dispatch is the only call that changes its arguments:
 * when a core is given, the wrapped form of this object is passed ahead of it to the sink's
 * five-argument eventsOccurred.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class DelegatingEventSink implements GEventSink
{
	/**
	 * GEventSink implementation
	 */

	@Override
	public boolean addListener(GEventListener listener)
	{
		return sink.addListener(listener);
	}

	@Override
	public boolean removeListener(GEventListener listener)
	{
		return sink.removeListener(listener);
	}

	@Override
	public GArray<GEventListener> getListeners()
	{
		return sink.getListeners();
	}

	@Override
	public void eventsOccurred(GBriroto briroto, int type, int code, Object object)
	{
		// A null core goes to the four-argument overload unchanged, so the wrapped sender is added
		// only when a core is present.
		if (briroto != null)
		{
			sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, object);
		}
		else
		{
			sink.eventsOccurred(briroto, type, code, object);
		}
	}

	@Override
	public boolean hasContext(long id)
	{
		return sink.hasContext(id);
	}

	@Override
	public void associateContext(long id, Object context)
	{
		sink.associateContext(id, context);
	}

	@Override
	public Object getContext(long id)
	{
		return sink.getContext(id);
	}

	@Override
	public void clearContext(long id)
	{
		sink.clearContext(id);
	}

	@Override
	public Enumeration<Long> getContextKeys()
	{
		return sink.getContextKeys();
	}

	@Override
	public void deriveContext(GEventSink parent)
	{
		sink.deriveContext(parent);
	}

	/**
	 * Constructors
	 */

	public DelegatingEventSink()
	{
		// The no-argument form names the sink with the fixed identifier "Event"; the other
		// constructor lets the caller choose it.
		sink = new CommonSink(Helpers.staticString("Event"));
	}

	public DelegatingEventSink(String eventSourceId)
	{
		sink = new CommonSink(eventSourceId);
	}

	/**
	 * Set once in a constructor and read by every interface method, so it is non-null after
	 * construction.
	 */
	private CommonSink sink;
}
