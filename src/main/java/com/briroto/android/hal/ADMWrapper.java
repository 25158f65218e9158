package com.briroto.android.hal;

import android.content.Context;

import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;

import java.lang.reflect.Method;

/**
 * Push registration with Amazon Device Messaging, reached by reflection so that the library is
 * needed only on Amazon devices. Where it is absent, registration reports "not supported".
 */
class ADMWrapper
{
    /**
     * Registers the app with ADM. A registration id already held goes to the running SDK; a new
     * one is delivered later to the app's ADM message handler, which passes it on to
     * GBriroto.registerDeviceToken.
     */
    public void register(Context context)
    {
        Class<?> admClass;
        try
        {
            // Looked up by name so the app runs without the ADM library. A missing class only logs
            // and returns.
            admClass = Class.forName("com.amazon.device.messaging.ADM");
        }
        catch (ClassNotFoundException e)
        {
            Debug.log(1, "[ADMWrapper.register] Amazon Device Messaging is not supported");
            return;
        }

        try
        {
            // A failing reflective call, or an exception thrown inside ADM, lands in the catch
            // below and is only logged.
            Object adm = admClass.getConstructor(Context.class).newInstance(context);
            Method isSupported = admClass.getMethod("isSupported");
            if (!(Boolean)isSupported.invoke(adm))
            {
                Debug.log(1, "[ADMWrapper.register] Amazon Device Messaging is not supported on this device");
                return;
            }

            String registrationId = (String)admClass.getMethod("getRegistrationId").invoke(adm);
            // When this is null, an id already held is not passed on.
            GBrirotoPrivate briroto = BrirotoService._briroto;
            // An empty id means the device is not registered yet. startRegister delivers the id
            // later to the app's ADM handler.
            if (Helpers.isEmpty(registrationId))
            {
                admClass.getMethod("startRegister").invoke(adm);
            }
            else if (null != briroto)
            {
                briroto.registerDeviceToken(registrationId);
            }
        }
        catch (Throwable tr)
        {
            // Catching Throwable keeps errors from the reflective calls, not just exceptions, from
            // reaching the caller.
            Debug.ex(tr, false);
        }
    }
}
