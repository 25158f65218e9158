package com.briroto.android.hal;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.briroto.android.api.GInvite;
import com.briroto.android.core.GHandler;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GCalendarEvent;
import com.briroto.android.lib.LibFactory;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Future;

/**
 * Reads calendar instances for a time window around now on a pool thread and hands the result back
 * through the listener's handler. Only one query runs at a time; the latest finished result is
 * what getEvents returns.
 */
class AndroidCalendarProvider implements GCalendarProvider
{
    /**
     * Constant defining the index of the event ID column.
     */
    private static final int COL_ID = 0;

    /**
     * Constant defining the index of the event title column.
     */
    private static final int COL_TITLE = 1;

    /**
     * Constant defining the index of the begin date column.
     */
    private static final int COL_BEGIN = 2;

    /**
     * Constant defining the index of the event timezone column.
     */
    private static final int COL_TIMEZONE = 3;

    /**
     * Constant defining the index of the event location column.
     */
    private static final int COL_LOCATION = 4;

    /**
     * Constant defining the index of the allDay column.
     */
    private static final int COL_ALL_DAY = 5;

    /**
     * Constant defining the index of the event organizer column.
     */
    private static final int COL_ORGANIZER = 6;

    /**
     * Constant defining the index of the event attendee name column.
     */
    private static final int COL_ATTENDEE_NAME = 0;

    /**
     * Constant defining the index of the event attendee email column.
     */
    private static final int COL_ATTENDEE_EMAIL = 1;

    /**
     * Constant defining which columns to retrieve from the calendar database.
     * Note that it is important these columns align with the column constants
     * defined above.
     */
    @SuppressLint("InlinedApi")
    private static final String[] EVENT_PROJECTION =
    {
        "event_id",
        "title",
        "begin",
        "eventTimezone",
        "eventLocation",
        "allDay",
        "organizer"
    };

    /**
     * Constant defining which columns to retrieve from the attendee database.
     * Note that it is important these columns align with the column constants
     * defined above.
     */
    @SuppressLint("InlinedApi")
    private static final String[] ATTENDEE_PROJECTION =
    {
        "attendeeName",
        "attendeeEmail",
    };

    /**
     * Class which queries the calendar for a list of events on a background
     * thread. Users of the calendar provider must provide an asynchronous
     * GHandler, which will receive the asychronous event delivery callbacks.
     */
    private static class EventQueryTask implements Runnable
    {
        /**
         * Constructs a new event query task.
         *
         * @param owner  The owning AndroidCalendarProvider.
         * @param listener  The listener for provider callback events.
         * @param context  The application context.
         */
        public EventQueryTask(AndroidCalendarProvider owner, GCalendarListener listener, Context context)
        {
            // Save parameters
            this.owner = owner;
            // The listener is captured here, so a later stop() that clears the provider's listener
            // does not change the window this task reads.
            this.listener = listener;
            this.context = context;
            // The handler is copied at construction because stop() nulls the owner's field;
            // delivery still goes to the handler that was current when the task was created.
            _handler = owner._handler;
            events = new GVector<GCalendarEvent>();
        }

        @Override
        public void run()
        {
            try
            {
                // Any exception, including one from reflection or the content resolver, is
                // swallowed and a null result is delivered, so complete() still clears loadTask
                // and a later refresh() can run again.
                this.queryEvents();

                // Delivery is posted rather than made directly so complete() and the listener
                // callback run on the handler's thread, not the pool thread.
                _handler.post(new EventDeliveryTask(owner, this, events));
            }
            catch (Exception e)
            {
                _handler.post(new EventDeliveryTask(owner, this, null));
            }
        }

        /**
         * Queries the user's calendars for a list of events.
         */
        private void queryEvents()
        {
            // Query the calendar
            Cursor cursor = null;
            ContentResolver cr = context.getContentResolver();
            // Account names are read once per query and used below to drop attendees who are the
            // device's own accounts.
            ArrayList<String> accountNames = Reflection._CalendarContract.GetAccountNames(cr);
            long local = System.currentTimeMillis();
            // The window is [now - lookback, now + duration] in milliseconds. For example, a
            // lookback of 3600000 and a duration of 86400000 cover one hour back and one day
            // ahead.
            long start = (local - listener.getSnapshotLookback());
            long end = (local + listener.getSnapshotDuration());
            // Thread.interrupted() is checked at each step so that cancel(true) from stop() ends
            // the work early. It also clears the interrupt flag, so each check only sees a new
            // interrupt.
            if (!Thread.interrupted())
            {
                cursor = Reflection._Instances.query(
                        cr,
                        EVENT_PROJECTION,
                        start,
                        end);
            }

            // Read all the events and convert them into local event objects,
            // querying for the attendees on a per-event basis.
            if (cursor != null)
            {
                // Allocate an event vector as large as the cursor
                events = new GVector<GCalendarEvent>(cursor.getCount());

                // Read events from the cursor
                for (boolean mayContinue = cursor.moveToFirst(); mayContinue && !Thread.interrupted(); mayContinue = cursor.moveToNext())
                {
                    // Read top-level properties
                    long id = cursor.getLong(COL_ID);
                    // The begin value is shifted into the default time zone by toLocalTime below,
                    // so the stored value is not the raw UTC instant.
                    long begin = cursor.getLong(COL_BEGIN);
                    String header = Helpers.safeTrim(cursor.getString(COL_TITLE));
                    String location = Helpers.safeTrim(cursor.getString(COL_LOCATION));
                    // Only the value 1 counts as all-day. Any other value, including 0, is treated
                    // as a timed event.
                    boolean allDay = (cursor.getInt(COL_ALL_DAY) == 1);
                    String organizerAddress = Helpers.safeTrim(cursor.getString(COL_ORGANIZER));
                    String tzone = Helpers.safeTrim(cursor.getString(COL_TIMEZONE));
                    begin = toLocalTime(begin, tzone);

                    // Read organizer properties
                    GInvite organizer = null;
                    // Organizers whose address ends in calendar.google.com are dropped and leave
                    // the organizer null. The lowercasing here uses the default locale, unlike the
                    // attendee check.
                    if (!organizerAddress.toLowerCase().endsWith("calendar.google.com"))
                    {
                        String name = organizerAddress;
                        // Both the id and the name of the organizer invite are the address,
                        // because no display name column is read for the organizer.
                        int idType = LibFactory.guessInviteType(organizerAddress);
                        organizer = LibFactory.createInvite(idType, organizerAddress, name);
                    }

                    // Read attendees
                    Cursor attendees = null;
                    GVector<GInvite> attendeeInviteList = null;
                    if (!Thread.interrupted())
                    {
                        // Attendees are fetched with one extra query per event, so the cost grows
                        // with the number of events in the window.
                        attendees = Reflection._Attendees.query(cr, id, ATTENDEE_PROJECTION);
                    }

                    if (attendees != null)
                    {
                        attendeeInviteList = new GVector<GInvite>(attendees.getCount());
                        // This reuses the outer mayContinue flag. The outer loop then assigns it
                        // from cursor.moveToNext() again, so the attendee loop does not end the
                        // event loop.
                        for (mayContinue = attendees.moveToFirst(); mayContinue && !Thread.interrupted(); mayContinue = attendees.moveToNext())
                        {
                            String name = Helpers.safeTrim(attendees.getString(COL_ATTENDEE_NAME));
                            String address = Helpers.safeTrim(attendees.getString(COL_ATTENDEE_EMAIL));

                            // Guess invite type.
                            int idType = LibFactory.guessInviteType(address);

                            // Get lowercase locale.
                            Locale locale = context.getResources().getConfiguration().locale;

                            // Validate the attendee is valid.
                            if (((2 == idType) || (3 == idType)) && (!address.toLowerCase(locale).endsWith("calendar.google.com")))
                            {
                                // Make sure event is not for your own account
                                // (we know these are already accepted anyways).
                                boolean enabled = false;
                                // The comparison ignores case. A match against any device account
                                // drops the attendee, because that attendee is the user.
                                for (String accountName : accountNames)
                                {
                                    if (address.equalsIgnoreCase(accountName))
                                    {
                                        enabled = true;
                                    }
                                }

                                if (!enabled)
                                {
                                    // The argument order is (type, name, address) here, while the
                                    // organizer call above passes (type, address, name).
                                    GInvite invite = LibFactory.createInvite(idType, name, address);
                                    attendeeInviteList.add(invite);
                                }
                            }
                        }

                        // The attendee cursor is closed on the normal path only. An exception in
                        // the loop leaves it open and ends the whole query in run().
                        attendees.close();
                    }

                    // Translate into abstract format and add to vector
                    GCalendarEvent ev = LibFactory.createCalendarEvent(
                            header,
                            allDay,
                            begin,
                            location,
                            organizer,
                            attendeeInviteList);
                    // The event is added even when attendeeInviteList is null, which happens when
                    // the attendee query was skipped or returned null.
                    events.add(ev);
                }

                // Close the cursor
                cursor.close();
            }
            else
            {
                // The query returned nothing, so deliver no event vector.
                events = null;
            }
        }

        /**
         * The owning calendar provider.
         */
        private AndroidCalendarProvider owner = null;

        /**
         * The listener for calendar provider callback events.
         */
        private GCalendarListener listener = null;

        /**
         * The application context.
         */
        private Context context = null;

        /**
         * The handler thread.
         */
        private GHandler _handler = null;

        /**
         * The vector of calendar events currently known to the provider. If
         * null, the provider has not completed its query yet.
         */
        private GVector<GCalendarEvent> events = null;
    }

    /**
     * Class which tasks the Android UI thread with delivering new calendar
     * events to the provider.
     */
    private static class EventDeliveryTask implements Runnable
    {
        /**
         * Constructs a new event delivery task with the specified event data.
         *
         * @param owner  The owning calendar provider.
         * @param task  The query that found the events.
         * @param events  The newly queried events.
         */
        public EventDeliveryTask(AndroidCalendarProvider owner, EventQueryTask task, GVector<GCalendarEvent> events)
        {
            // Save parameters
            this.owner = owner;
            this.task = task;
            // A null vector means the event query returned no cursor. It is passed on as is and
            // replaces any earlier result.
            this.events = events;
        }

        @Override
        public void run()
        {
            // This runs on the handler thread. complete() clears loadTask, which allows the next
            // refresh(). A query that stop() cancelled delivers nothing.
            if (owner.loadTask == task)
            {
                owner.complete(events);
            }
        }

        /**
         * The query that found the events.
         */
        private EventQueryTask task = null;

        /**
         * The owning calendar provider.
         */
        private AndroidCalendarProvider owner = null;

        /**
         * The vector of calendar events currently known to the provider. If
         * null, the provider has not completed its query yet.
         */
        private GVector<GCalendarEvent> events = null;
    }

    /**
     * Constructs a standard calendar provider.
     */
    public AndroidCalendarProvider(Context context)
    {
        // Save context
        this.context = context;
    }

    /**
     * start() always triggers a query right away.
     */
    @Override
    public void start(GCalendarListener calendarProviderListener, GHandler handler)
    {
        // Save parameters
        listener = calendarProviderListener;
        this._handler = handler;

        refresh();
    }

    @Override
    public void stop()
    {
        // loadTask guards both fields: they are set and cleared together here and in refresh().
        // complete() clears only loadTask and leaves the future.
        if (loadTask != null)
        {
            try {
                // Passing true interrupts the pool thread, which the Thread.interrupted() checks
                // in the query observe. A delivery that is already posted finds loadTask cleared.
                loadFuture.cancel(true);
            }
            catch (Throwable error)
            {
                // Just in case...
            }
            loadTask = null;
            loadFuture = null;
        }

        // Kill delivery information
        listener = null;
        // A delivery already posted finds loadTask cleared and stores nothing.
        _handler = null;
    }

    @Override
    public void refresh()
    {
        // Protect ourselves from multiple loads running at once
        if (loadTask == null)
        {
            // Without the permission, complete() is called at once on the caller's thread with an
            // empty vector, not null, so the listener sees a finished, empty result.
            if (!AndroidContextHolder.hasPermission(context, android.Manifest.permission.READ_CALENDAR))
            {
                complete(new GVector<GCalendarEvent>());
            }
            else
            {
                loadTask = new EventQueryTask(this, listener, context);
                // The future is kept only so that stop() can cancel the task.
                loadFuture = BrirotoThreadPool.instance().submit(loadTask);
            }
        }
    }

    /**
     * Stores the result and notifies the listener if there is one. A null vector is stored as is,
     * so getEvents() may return null after a finished query.
     */
    public void complete(GVector<GCalendarEvent> events)
    {
        this.events = events;
        loadTask = null;
        if (listener != null)
        {
            listener.calendarChanged(this);
        }
    }

    /**
     * Return a list of GCalendarEvents from provider.
     *
     * @return  a list of GCalendarEvents.
     */
    @Override
    public GVector<GCalendarEvent> getEvents()
    {
        // Returns null until the first query finishes and again after a query with no cursor.
        return events;
    }

    /**
     * Shifts a UTC instant by the event zone's offset minus the device zone's offset. For example,
     * an event zone of UTC+2 and a device at UTC-5 at that instant add 7 hours (25200000 ms). On
     * any error the input comes back unchanged.
     */
    private static long toLocalTime(long utcTime, String timeZoneStr)
    {
        long ret = utcTime;
        try {
            // TimeZone.getTimeZone falls back to GMT for an unknown or empty id, so a blank time
            // zone column counts as UTC.
            TimeZone tzEvent = TimeZone.getTimeZone(timeZoneStr);
            if (tzEvent != null) {
                TimeZone tzDefault = TimeZone.getDefault();
                if (tzDefault != null) {
                    ret = utcTime + tzEvent.getOffset(utcTime) - tzDefault.getOffset(utcTime);
                }
            }
        } catch (Throwable t) {
            Debug.ex(t, false);
        }
        return ret;
    }

    /**
     * The calendar event query task.
     */
    private EventQueryTask loadTask;

    /**
     * The future of the calendar event query task.
     */
    private Future loadFuture;

    /**
     * The vector of calendar events currently known to the provider. If
     * null, the provider has not completed its query yet.
     */
    private GVector<GCalendarEvent> events = null;

    /**
     * The application context.
     */
    protected Context context = null;

    /**
     * The callback listener.
     */
    protected GCalendarListener listener;

    /**
     * The handler thread.
     */
    protected GHandler _handler;
}
