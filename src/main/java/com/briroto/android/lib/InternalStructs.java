package com.briroto.android.lib;

import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;

/**
 * Plain data carried between the server requests and the managers.
 */
class InternalStructs
{
    /**
     * What a users/self/tickets call brought back, for GHistoryManagerPrivate.syncedWithServer.
     */
    public static class SyncResult
    {
        public SyncResult()
        {
            tickets = new GVector<GTicketPrivate>();
            // Both hold the same ticket objects; filling only one of them breaks the lookups by
            // id.
            ticketsById = new GHashtable<String, GTicketPrivate>();
            latestViewTime = 0;
            minEndTime = 0;
            // Taken when the result object is made, so it must be made before the call is sent for
            // what the call missed to be judged right.
            askedAt = Concurrent.getTime();
        }

        /**
         * The tickets in the order the server sent them, and the same tickets by id.
         */
        public GVector<GTicketPrivate> tickets;
        public GHashtable<String, GTicketPrivate> ticketsById;

        /**
         * The latest time one of my invites was viewed.
         */
        public long latestViewTime;

        /**
         * The min_end_time the request was made with: tickets that ended before it were not asked
         * for (0: no limit).
         */
        public long minEndTime;

        /**
         * When the call was made (the device's clock; the result is made with it): what joined
         * the history later may be missing from it.
         */
        public long askedAt;
    }
}
