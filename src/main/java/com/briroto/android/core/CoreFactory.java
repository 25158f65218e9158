package com.briroto.android.core;

import android.content.Context;

import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.FileStorageUnit;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.lib.LocationProfile;
import com.briroto.android.lib.Primitive;

/**
 * Creates the core values.
 */
public class CoreFactory
{
    /**
     * An empty value of the given type: 1 array, 2 object, 64 null.
     */
    public static GPrimitive createPrimitive(int type)
    {
        return new Primitive(type);
    }

    public static GPrimitive createPrimitive(boolean value)
    {
        return new Primitive(value);
    }

    /**
     * A string value; a null string gives the null value.
     */
    public static GPrimitive createPrimitive(String value)
    {
        // A bare null argument resolves to this overload, since the other overloads take primitive
        // types.
        return new Primitive(value);
    }

    /**
     * An int literal picks createPrimitive(int), which takes a type code, so pass 5L to store the
     * number 5.
     */
    public static GPrimitive createPrimitive(long value)
    {
        return new Primitive(value);
    }

    public static GPrimitive createPrimitive(double value)
    {
        return new Primitive(value);
    }

    /**
     * Returns the string itself.
     */
    public static String createString(String value)
    {
        return value;
    }

    public static StringBuilder createStringBuilder(int capacity)
    {
        return new StringBuilder(capacity);
    }

    /**
     * Turns the catching and reporting of crash signals on or off.
     */
    public static void enableSignalHandlers(boolean enable)
    {
        Debug.setSignalHandlersEnabled(enable);
    }

    /**
     * An empty drawable, to be filled with setBuffer and decompress.
     */
    public static GDrawablePrivate createDrawable()
    {
        return HalFactory.createDrawable();
    }

    /**
     * The platform's location provider for the holder's context.
     */
    public static GLocationProvider createLocationProvider(GContextHolder contextHolder)
    {
        // Only the Android Context of the holder is passed on.
        return HalFactory.createLocationProvider(contextHolder.getContext());
    }

    /**
     * A builder that starts from the built-in settings of profile 0 to 3; null for other ids.
     */
    public static GLocationProfileBuilder createLocationProfileBuilder(int profileId)
    {
        // A null for an unknown id passes through the cast unchanged.
        return (LocationProfile)HalFactory.createLocationProfile(profileId);
    }

    /**
     * A circular region; the radius is in meters.
     */
    public static GRegion createRegion(double latitude, double longitude, double radius, String id)
    {
        return LibFactory.createRegion(latitude, longitude, radius, id);
    }

    /**
     * A unit of storage kept in the file {name}.dat of the SDK's directory.
     */
    public static GStorageUnit createStorage(Context context, String name)
    {
        FileStorageUnit storage = new FileStorageUnit();
        // The unit is opened before it is returned. Each call makes a new unit, so two units with
        // the same name use one file.
        storage.openStorage(HalFactory.createContextHolder(context), null, null, name);
        return storage;
    }
}
