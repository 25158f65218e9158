/*
 * Decides whether the platform should monitor a ticket for XoA by reading its phase property. A
 * ticket with no phase property is monitored, and a ticket with one is monitored only when the
 * phase equals the ETA or live value.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GXoAListener;
import com.briroto.android.core.GPrimitive;
import com.briroto.enroute.android.api.EnRouteConstants;

class XoAListener
    implements GXoAListener
{
    @Override
    public boolean shouldMonitorTicket(GTicket ticket)
    {
        // Determine whether ticket should be monitored for XoA
        boolean ret = true;
        GPrimitive prop = ticket.getProperty(0L, EnRouteConstants.PHASE_PROPERTY_KEY());
        if (null != prop) {
            String str = prop.getString();
            if (str.equals(EnRouteConstants.PHASE_PROPERTY_ETA())
                || str.equals(EnRouteConstants.PHASE_PROPERTY_LIVE())) {
                ret = true;
            } else {
                // Any other phase value turns monitoring off.
                ret = false;
            }
        }
        return ret;
    }
}
