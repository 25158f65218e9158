package com.briroto.android.hal.gms.common;

/**
 * Permission names defined by Play Services.
 */
public final class Permission
{
    public static final String ACTIVITY_RECOGNITION = "com.google.android.gms.permission.ACTIVITY_RECOGNITION";

    /**
     * The class only holds constants, so it is never instantiated.
     */
    private Permission()
    {
    }
}
