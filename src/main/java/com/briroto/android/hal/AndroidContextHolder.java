package com.briroto.android.hal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.briroto.android.api.GBriroto;
import com.briroto.android.hal.gms.common.GooglePlayServicesUtil;
import com.briroto.android.lib.GBrirotoPrivate;

import java.util.Iterator;
import java.util.List;

/**
 * Holds the context that callbacks use, plus a process-wide app context that only the first holder
 * or setAppContext sets. It also checks the manifest for declarations the library needs.
 */
class AndroidContextHolder implements GContextHolder
{
    /**
     * Constructs a context holder with the given Android context.
     */
    public AndroidContextHolder(Context context)
    {
        // Save context
        this.context = context;
        // A default gateway is always present. setResourceGateway only replaces it with a non-null
        // value.
        this.resourceGateway = new NotificationResourceGateway();

        // Store as the app context
        appContext = context;

        // Initialize Google Play Services
        GooglePlayServicesUtil.init();
    }

    @Override
    public void setContext(Context context)
    {
        // Set context
        if (context != null)
        {
            // A null context is ignored, so getContext() keeps returning the last non-null one.
            this.context = context;
        }
    }

    @Override
    public Context getContext()
    {
        // Retrieve context
        return context;
    }

    /* (non-Javadoc)
     * @see com.briroto.android.hal.GContextHolder#setResourceGateway(com.briroto.android.hal.GResourceGateway)
     */
    @Override
    public void setResourceGateway(GResourceGateway gateway)
    {
        if (gateway != null)
        {
            this.resourceGateway = gateway;
        }
    }

    /* (non-Javadoc)
     * @see com.briroto.android.hal.GContextHolder#getResourceGateway()
     */
    @Override
    public GResourceGateway getResourceGateway()
    {
        return resourceGateway;
    }

    @Override
    public void verifyFullConfiguration(GBriroto briroto)
    {
        // Verify we can do general communication
        requirePermission(android.Manifest.permission.INTERNET);

        // The receiver is required only when account sharing is on, and the cast assumes this
        // GBriroto also implements GBrirotoPrivate.
        if (((GBrirotoPrivate)briroto).isAccountSharingEnabled())
        {
            // We use an account authenticator
            requireReceiver("com.briroto.android.hal.auth.REQUEST", AuthReceiver.class.getName());
        }
    }

    @Override
    public void verifyLiteConfiguration(GBriroto briroto)
    {
        // Lite configuration checks only for the service declaration. It does not check for the
        // internet permission.
        requireService(BrirotoService.class);
    }

    /**
     * Gets the application context, if it has been registered
     */
    public static Context getAppContext()
    {
        // Retrieve context
        return appContext;
    }

    /**
     * Allows the app-wide context to be set if it hasn't been set yet
     */
    public static Context setAppContext(Context context)
    {
        // Set context
        if (context != null)
        {
            // The first non-null context wins. Later calls do not replace it but still return the
            // context they were given.
            if (appContext == null)
            {
                appContext = context;
            }
        }
        else
        {
            // A null argument returns the stored app context, which may also be null.
            context = appContext;
        }
        return context;
    }

    /**
     * Requires that a service be declared within a manifest.
     *
     * @param serviceClass   The class of the service to require
     *
     * @throws BrirotoException   The requested service was not declared
     */
    private void requireService(Class<?> serviceClass)
    {
        if (!hasService(context, serviceClass))
        {
            throw new BrirotoException("Missing required manifest service: " + serviceClass.getName());
        }
    }

    /**
     * Requires that a permission be declared within a manifest.
     *
     * @param permission  The permission to require
     *
     * @throws BrirotoException   The requested permission was not declared
     */
    private void requirePermission(String permission)
    {
        if (!hasPermission(context, permission))
        {
            throw new BrirotoException("Missing required manifest permission: " + permission);
        }
    }

    /**
     * Requires that a specific receiver is set to receive a specific intent.
     *
     * @param action        The intent to receive
     * @param receiverName  The class of the receiver to require
     *
     * @throws BrirotoException   The requested receiver mappings were not found
     */
    private void requireReceiver(String action, String receiverName)
    {
        if (!hasReceiver(context, action, receiverName))
        {
            throw new BrirotoException("Missing required manifest receiver: " + receiverName + " for intent " + action);
        }
    }

    /**
     * Do we have an Android permission for this app?
     */
    public static boolean hasPermission(Context context, String permissionToCheck)
    {
        // This checks this package's grant through the PackageManager, so callers pass no pid or
        // uid.
        return (PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(permissionToCheck, context.getPackageName()));
    }


    /**
     * Gets a list of all broadcast receivers registered for the given message.
     *
     * @param context  The context to look up this information in
     * @param action   The intent to get receivers for
     *
     * @return  A list of receivers for this intent, if any
     */
    public static List<ResolveInfo> queryReceivers(Context context, String action)
    {
        // The intent is limited to this package, so only this app's own receivers are listed.
        Intent intent = new Intent(action, null);
        intent.setPackage(context.getPackageName());
        return context.getPackageManager().queryBroadcastReceivers(intent, 0);
    }

    /**
     * Gets whether there are any receivers registered for the given action.
     *
     * @param context  The context to look up this information in
     * @param action   The intent to get receivers for
     *
     * @return  Whether there are any receivers for this action
     */
    public static boolean hasReceivers(Context context, String action)
    {
        boolean enabled = false;
        List<ResolveInfo> receivers = queryReceivers(context, action);
        if ((receivers != null) && (receivers.size() != 0))
        {
            enabled = true;
        }
        return enabled;
    }

    /**
     * Gets whether the first receiver registered for a specific action is of
     * the given class.
     *
     * @param context       The context to look up this information in
     * @param action        The intent to get receivers for
     * @param receiverName  The class of the receiver to check for
     *
     * @return  Whether a receiver of the given class is registered for this action
     */
    public static boolean hasReceiver(Context context, String action, String receiverName)
    {
        boolean enabled = false;
        List<ResolveInfo> receivers = queryReceivers(context, action);
        if (receivers != null)
        {
            Iterator<ResolveInfo> iterator = receivers.iterator();
            // Only the first receiver returned is compared. A matching receiver listed later is
            // not found.
            if (iterator.hasNext())
            {
                ResolveInfo info = iterator.next();
                ActivityInfo activityInfo = info.activityInfo;
                if (activityInfo != null)
                {
                    String name = activityInfo.name;
                    // The class name must match exactly, as returned by Class.getName().
                    if ((name != null) && (name.equals(receiverName)))
                    {
                        enabled = true;
                    }
                }
            }
        }
        return enabled;
    }

    /**
     * Returns whether the given service class has been declared on the
     * manifest.
     *
     * @param context  Context to look up this information in
     * @param clazz    The class to look up 
     *
     * @return  whether the given class is a service declared on the manifest
     */
    public static boolean hasService(final Context context, final Class<?> clazz)
    {
        boolean enabled = false;
        if (clazz != null)
        {
            // The explicit component intent makes a match depend on the service being declared in
            // the manifest.
            Intent packageIntent = new Intent(context, clazz);
            packageIntent.setPackage(context.getPackageName());
            final List<ResolveInfo> resolves = context.getPackageManager().queryIntentServices(
                packageIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // This assumes queryIntentServices returns a list, not null.
            if (resolves.size() > 0)
            {
                enabled = true;
            }
        }
        return enabled;
    }

    /**
     * Callback Android context
     */
    private Context context;

    /**
     * Resource gateway for grabbing resources out via indices.
     */
    private GResourceGateway resourceGateway;

    /**
     * Global context (same as context if alive, null if app is force-killed and receives late intents)
     */
    private static Context appContext;
}
