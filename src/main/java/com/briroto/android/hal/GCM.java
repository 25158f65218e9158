package com.briroto.android.hal;

import android.content.Context;

import com.briroto.android.hal.gms.common.GoogleCloudMessaging;
import com.briroto.android.hal.gms.common.GooglePlayServicesUtil;
import com.briroto.android.hal.gms.common.InstanceId;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;

/**
 * Push registration with Play services messaging, reached by reflection through hal.gms. Where
 * Play services or its messaging library is absent, registration reports "not supported".
 */
class GCM
{
    /**
     * Starts fetching a push token for the app context when Play services messaging is there.
     */
    public static void register()
    {
        // Without an app context there is nothing to register with, so this quietly does nothing.
        Context context = AndroidContextHolder.getAppContext();
        if (null == context)
        {
            return;
        }
        // The messaging scope and the instance id class are loaded by GooglePlayServicesUtil.init().
        if (!GooglePlayServicesUtil.isSupported(context)
            || (null == GoogleCloudMessaging.INSTANCE_ID_SCOPE())
            || (null == InstanceId.getInstance(context)))
        {
            Debug.log(1, "[GCM.register] Play services messaging is not supported");
            return;
        }
        // Reached only when Play services, the messaging scope and an instance id are all present.
        PushRegistrar.create(context);
    }

    /**
     * Hands a fetched token to the running SDK, which registers it with the server. Returns false
     * when there is no token or no running SDK to take it.
     */
    public static boolean handleRegistration(Context context, String token)
    {
        // Read once into a local so the null check and the call use the same instance.
        GBrirotoPrivate briroto = BrirotoService._briroto;
        if (Helpers.isEmpty(token) || (null == briroto))
        {
            Debug.log(1, "[GCM.handleRegistration] No push token registered");
            return false;
        }
        // The token is only handed on here; registering it with the server is the SDK's work.
        briroto.registerDeviceToken(token);
        return true;
    }
}
