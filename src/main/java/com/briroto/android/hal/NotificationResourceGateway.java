/*
 * Maps positions to fixed drawable resource ids for notification icons and reports no string
 * resources.
 */
package com.briroto.android.hal;

import com.briroto.android.api.R;

class NotificationResourceGateway implements GResourceGateway
{
    private static final int[] NOTIFICATION_ICONS = new int[]
    {
        R.drawable.notification_00,
        R.drawable.notification_01,
        R.drawable.notification_02,
        R.drawable.notification_03,
        R.drawable.notification_04,
        R.drawable.notification_05,
        R.drawable.notification_06,
        R.drawable.notification_07,
        R.drawable.notification_08,
        R.drawable.notification_09,
        R.drawable.notification_arrived,
        R.drawable.notification_low_battery,
        R.drawable.notification_received,
        R.drawable.notification_warning
    };
    
    /**
     * pos indexes the 14-entry table directly, so values outside 0 to 13 throw
     * ArrayIndexOutOfBoundsException.
     */
    public int getDrawable(int pos)
    {
        return NOTIFICATION_ICONS[pos];
    }

    public int getString(int pos)
    {
        // Returns -1 for every position.
        return -1;
    }
}
