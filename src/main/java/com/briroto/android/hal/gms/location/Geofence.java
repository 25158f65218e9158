/*
 * Wraps a Play Services geofence and its builder through reflection, so the SDK compiles and runs
 * without that library. init() must run first: it fills the static method fields that every
 * Geofence and Builder instance shares. Builder setters forward to one wrapped Play Services
 * builder and return the wrapper for chaining, build() wraps the built object in a Geofence, and
 * self() hands that object back out. Every failure is swallowed, so a bad step shows only as a
 * null from build() or getRequestId().
 */
package com.briroto.android.hal.gms.location;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reflection wrapper over a Play Services geofence. Without that library, the builder builds null
 * and getRequestId() returns null.
 */
public class Geofence
{
    /**
     * The guard init() checks; it is non-null only once both classes and every method below were
     * found.
     */
    private static Class<?> geofenceClass = null;

    private static Method getRequestIdMethod = null;

    /**
     * The Play Services geofence object; it is null only if the constructor was given null.
     */
    private Object target = null;

    //=========================================================================
    // Inner Classes
    //=========================================================================
    public static class Builder
    {
        /**
         * These statics are filled by Geofence.init(), not by Builder, so a Builder works only
         * after that call.
         */
        private static Constructor<?> builderConstructor = null;

        private static Method setCircularRegionMethod = null;

        private static Method setRequestIdMethod = null;

        private static Method setExpirationDurationMethod = null;

        private static Method setTransitionTypesMethod = null;

        private static Method buildMethod = null;

        /**
         * Stays null when the constructor lookup failed or newInstance threw; each setter then
         * fails inside its try and does nothing.
         */
        private Object builder = null;

        public Builder()
        {
            try
            {
                builder = builderConstructor.newInstance();
            }
            catch (Throwable e)
            {
            }
        }

        /**
         * The radius is in meters.
         */
        public Builder setCircularRegion(double latitude, double longitude, float radius)
        {
            try
            {
                // The arguments are boxed as Double, Double and Float, which reflection unboxes to
                // match the double, double, float signature looked up in init().
                setCircularRegionMethod.invoke(builder, latitude, longitude, radius);
            }
            catch (Throwable e)
            {
            }

            // Returns the wrapper rather than the Play Services builder's return value, so a chain
            // keeps going after a failed step.
            return this;
        }

        public Builder setRequestId(String requestId)
        {
            try
            {
                setRequestIdMethod.invoke(builder, requestId);
            }
            catch (Throwable e)
            {
            }

            return this;
        }

        /**
         * In milliseconds; -1 never expires.
         */
        public Builder setExpirationDuration(long duration)
        {
            try
            {
                setExpirationDurationMethod.invoke(builder, duration);
            }
            catch (Throwable e)
            {
            }

            return this;
        }

        /**
         * A mask of 1 enter and 2 exit.
         */
        public Builder setTransitionTypes(int transitionTypes)
        {
            try
            {
                setTransitionTypesMethod.invoke(builder, transitionTypes);
            }
            catch (Throwable e)
            {
            }

            return this;
        }

        /**
         * Returns null when the geofence could not be built.
         */
        public Geofence build()
        {
            Geofence returnObj = null;

            try
            {
                // An exception thrown by the library's build() arrives wrapped and is caught
                // below, leaving the result null.
                Object geofence = buildMethod.invoke(builder);
                if (geofence != null)
                {
                    returnObj = new Geofence(geofence);
                }
            }
            catch (Throwable e)
            {
            }

            return returnObj;
        }
    }

    //=========================================================================
    // Constructor
    //=========================================================================
    public Geofence(Object value)
    {
        target = value;
    }

    //=========================================================================
    // Public Methods
    //=========================================================================
    public String getRequestId()
    {
        String returnVal = null;

        try
        {
            // Any failure, including a null target, leaves the result at null.
            returnVal = (String)getRequestIdMethod.invoke(target);
        }
        catch (Throwable e)
        {
        }

        return returnVal;
    }

    /**
     * The wrapped Play Services object.
     */
    public Object self()
    {
        return target;
    }

    //=========================================================================
    // Init
    //=========================================================================
    public static void init()
    {
        // Only complete this if it has not been done before
        if (geofenceClass == null)
        {
            try
            {
                Class<?> fenceClass = Class.forName("com.google.android.gms.location.Geofence");
                getRequestIdMethod = fenceClass.getMethod("getRequestId");

                // Class.forName needs the binary name of the nested class, with '$' before the
                // inner name.
                Class<?> builderClass = Class.forName("com.google.android.gms.location.Geofence$Builder");
                // If any lookup from here on throws, the fields set before it keep their values
                // while geofenceClass stays null, so the next init() repeats every lookup.
                Builder.builderConstructor = builderClass.getConstructor();
                Builder.setCircularRegionMethod = builderClass.getMethod("setCircularRegion", double.class, double.class, float.class);
                Builder.setRequestIdMethod = builderClass.getMethod("setRequestId", String.class);
                Builder.setExpirationDurationMethod = builderClass.getMethod("setExpirationDuration", long.class);
                Builder.setTransitionTypesMethod = builderClass.getMethod("setTransitionTypes", int.class);
                Builder.buildMethod = builderClass.getMethod("build");

                // Set last, so a failed lookup is retried on the next init().
                geofenceClass = fenceClass;
            }
            catch (Throwable e)
            {
            }
        }
    }
}
