/*
 * Interface: start gives the listener that hears calendar changes and sets how far to read.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GHandler;
import com.briroto.android.lib.GCalendarEvent;

/**
 * Reads the calendar events around now.
 */
public interface GCalendarProvider
{
    void start(GCalendarListener listener, GHandler handler);

    void stop();

    void refresh();

    GVector<GCalendarEvent> getEvents();
}
