package com.briroto.android.lib;

/**
 * An event read from the device calendar, with the invites of its attendees.
 */
public interface GCalendarEvent
{
}
