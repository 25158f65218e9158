/*
 * A circular region with an id, a center and a radius. CoreFactory.createRegion builds one, and
 * encode and decode move it to and from a GPrimitive.
 */
package com.briroto.android.core;

/**
 * A circular geographic region.
 */
public interface GRegion extends GCommon
{
    String getId();

    boolean hasLocation();

    double getLatitude();

    double getLongitude();

    /**
     * The coordinates in millionths of a degree, as in GLatLng.
     */
    int getLatitudeE6();

    int getLongitudeE6();

    /**
     * The radius in meters.
     */
    double getRadius();

    double getAccuracy();

    boolean isEqual(GCommon other);

    void encode(GPrimitive primitive, int extra);

    void decode(GPrimitive primitive);
}
