/*
 * Gives callers one static entry point for getting a GEnRouteManager bound to an Android Context.
 */
package com.briroto.enroute.android.api;

import android.content.Context;

import com.briroto.enroute.android.lib.PrivateFactory;

///////////////////////////////////////////////////////////////////
//
//  EnRouteFactory class
//
///////////////////////////////////////////////////////////////////
public class EnRouteFactory
{
    /**
     * Creates a new EnRouteManager object.
     *
     */
    public static GEnRouteManager createEnRouteManager(Context context)
    {
        // Each call simply delegates to PrivateFactory; nothing is cached here.
        return (PrivateFactory.createTrackingManager(context));
    }
}
