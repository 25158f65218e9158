package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.hal.GVector;

/**
 * An event read from the device calendar: title, all-day flag, start, location, and the invites of
 * its organizer and attendees.
 */
public class CalendarEvent implements GCalendarEvent
{
    /**
     * @param start     Start in milliseconds, shifted into the device's time zone.
     * @param organizer Null when the organizer is not a person to invite.
     * @param attendees Null when the attendees could not be read.
     */
    public CalendarEvent(String title, boolean allDay, long start, String location, GInvite organizer, GVector<GInvite> attendees)
    {
        _title = title;
        _allDay = allDay;
        _start = start;
        _location = location;
        _organizer = organizer;
        _attendees = attendees;
    }

    public String getTitle()
    {
        return _title;
    }

    public boolean isAllDay()
    {
        return _allDay;
    }

    public long getStart()
    {
        // Already in the device's time zone; no further shift is needed.
        return _start;
    }

    public String getLocation()
    {
        return _location;
    }

    public GInvite getOrganizer()
    {
        // Null when the organizer is not a person to invite.
        return _organizer;
    }

    public GVector<GInvite> getAttendees()
    {
        // May be null when the attendees could not be read; check before iterating.
        return _attendees;
    }

    private String _title;
    private boolean _allDay;
    private long _start;
    private String _location;
    private GInvite _organizer;
    private GVector<GInvite> _attendees;
}
