/*
 * Provides a GEventListener whose eventsOccurred does nothing, so subclasses override it only
 * where they need events.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;

public class EventListenerBase implements GEventListener
{
	@Override
	public void eventsOccurred(GBriroto briroto, int type1, int type2, Object target)
	{
        // Intentionally NO-OP
    }
}
