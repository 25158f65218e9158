package com.briroto.android.hal;

/**
 * Hears calendar changes and sets the window of events to read.
 */
public interface GCalendarListener
{
    /**
     * Gets the provider whose events changed, so getEvents can be read from it.
     */
    void calendarChanged(GCalendarProvider provider);

    /**
     * How far back from now to read, in milliseconds.
     */
    long getSnapshotLookback();

    /**
     * How far ahead of now to read, in milliseconds.
     */
    long getSnapshotDuration();
}
