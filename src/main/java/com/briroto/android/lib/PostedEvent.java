/*
 * Defers delivery of one event to a listener by posting it to the core's handler. postEvent
 * captures the listener, type, code and object in a PostedEvent and wraps it in a
 * StartedEventRunner. That runner sends the event only if the core is still started when the
 * handler runs it, so events still queued after a stop are dropped.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GCommon;

class PostedEvent implements GEvent
{
	public static void postEvent(GBriroto briroto, GEventListener listener, int type, int code, GCommon object)
	{
		PostedEvent event = new PostedEvent(listener, type, code, object);
		briroto.getHandler().post(new StartedEventRunner(briroto, event));
	}

	public PostedEvent(GEventListener listener, int type, int code, GCommon object)
	{
		m_listener = listener;
		m_type = type;
		m_code = code;
		m_object = object;
	}

	@Override
	public void send(GBriroto briroto)
	{
		m_listener.eventsOccurred(briroto, m_type, m_code, m_object);
	}

	private GEventListener m_listener;
	private int m_type;
	private int m_code;
	private GCommon m_object;

	private static class StartedEventRunner implements Runnable
	{
		public StartedEventRunner(GBriroto briroto, GEvent event)
		{
			m_briroto = briroto;
			m_event = event;
		}

		@Override
		public void run()
		{
			// Checked when the handler runs the task, not when the event is posted.
			if (m_briroto.isStarted())
			{
				m_event.send(m_briroto);
			}
		}

		private GBriroto m_briroto;
		private GEvent m_event;
	}
}
