/*
 * Geographic trigger. Shared trigger fields (id, name, auto-send flag, ticket, time constraint)
 * come from a ChronoTriggerBase created with type 1, and this class adds a circular region and a
 * transition value. encode writes the base fields, the region under "rgn" as a nested primitive,
 * and the transition under "trns"; decode reads the same keys back.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GGeoTrigger;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.Helpers;

/* package private */ class RegionTrigger implements GGeoTrigger {
    public RegionTrigger()
    {
        // Empty form for decoding: region stays null until decode finds an "rgn" entry, and
        // transition defaults to 2.
        baseTrigger = new ChronoTriggerBase(1);
        transition = 2;
    }

    public RegionTrigger(final String name, final boolean autoSend, final GTicket ticket, final GLatLng center, final double radius, final int transition)
    {
        baseTrigger = new ChronoTriggerBase(1, name, autoSend, ticket);
        // The region takes the trigger's own id, so both share one identifier.
        region = CoreFactory.createRegion(center.getLatitude(), center.getLongitude(), radius, baseTrigger.getId());
        this.transition = transition;
    }

    public String getId()
    {
        return baseTrigger.getId();
    }

    public String getName()
    {
        return baseTrigger.getName();
    }

    public int getType()
    {
        return baseTrigger.getType();
    }

    public GTimeConstraint getTimeConstraint()
    {
        return baseTrigger.getTimeConstraint();
    }

    public boolean autoSend()
    {
        return baseTrigger.autoSend();
    }

    public GTicket getTicket()
    {
        return baseTrigger.getTicket();
    }

    public GRegion getRegion()
    {
        return region;
    }

    public int getTransition()
    {
        return transition;
    }

    public void encode(final GPrimitive primitive, final int flags)
    {
        baseTrigger.encode(primitive, flags);
        // The region is written only when set, while "trns" is always written.
        if (region != null) {
            final GPrimitive rgn = CoreFactory.createPrimitive(2);
            region.encode(rgn, flags);
            primitive.put(Helpers.staticString("rgn"), rgn);
        }
        primitive.put(Helpers.staticString("trns"), transition);
    }

    public void decode(final GPrimitive primitive)
    {
        baseTrigger.decode(primitive);
        final GPrimitive rgn = primitive.get(Helpers.staticString("rgn"));
        // When "rgn" is absent the current region is kept, which is null for an object built by
        // the default constructor.
        if (rgn != null) {
            // Created with NaN coordinates and radius and no id; region.decode then supplies the
            // stored values.
            region = CoreFactory.createRegion(Double.NaN, Double.NaN, Double.NaN, null);
            region.decode(rgn);
        }
        // Stored as a long and narrowed back to int.
        transition = (int)primitive.getLong(Helpers.staticString("trns"));
    }

    private ChronoTriggerBase baseTrigger;
    private GRegion region;
    private int transition;
}
