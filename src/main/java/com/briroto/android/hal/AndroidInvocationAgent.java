package com.briroto.android.hal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.briroto.android.lib.Debug;

/**
 * Checks for, installs and invokes other apps through the package manager and intents.
 */
class AndroidInvocationAgent implements GInvocationAgent
{
    public AndroidInvocationAgent(Context context)
    {
        _context = context;
    }

    /**
     * An app is installed when its package is, or, given no package, when an activity handles its
     * URI scheme.
     */
    @Override
    public boolean isInstalled(GIntent intent)
    {
        // Only AndroidIntent is accepted; any other GIntent throws ClassCastException, which this
        // method does not catch.
        AndroidIntent test = (AndroidIntent)intent;
        PackageManager pm = _context.getPackageManager();
        if (!Helpers.isEmpty(test.getPackage()))
        {
            try
            {
                // Flags 0 only asks whether the package exists; nothing more is read.
                pm.getPackageInfo(test.getPackage(), 0);
                return true;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                return false;
            }
        }
        // Only reached when no package is set.
        if (!Helpers.isEmpty(test.getData()))
        {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(test.getData()));
            // resolveActivity returns null when no activity handles the URI.
            return (null != view.resolveActivity(pm));
        }
        return false;
    }

    /**
     * Opens the install URI, or else the store page of the package.
     */
    @Override
    public boolean install(GIntent intent)
    {
        AndroidIntent install = (AndroidIntent)intent;
        String uri = install.getData();
        if (Helpers.isEmpty(uri))
        {
            if (Helpers.isEmpty(install.getPackage()))
            {
                return false;
            }
            // The store link is used only when no install URI is given and a package is.
            uri = Helpers.staticString("market://details?id=") + install.getPackage();
        }
        AndroidIntent view = new AndroidIntent();
        view.setAction(Intent.ACTION_VIEW);
        view.setData(uri);
        return startActivity(view);
    }

    @Override
    public boolean startActivity(GIntent intent)
    {
        try
        {
            Intent activity = ((AndroidIntent)intent).toIntent();
            // Outside an activity a new task is needed to start one.
            if (!(_context instanceof Activity))
            {
                // Added after toIntent so the flags set there are kept.
                activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            _context.startActivity(activity);
            return true;
        }
        catch (Throwable tr)
        {
            // Any failure, including no activity to handle the intent, is logged and reported as
            // false.
            Debug.ex(tr, false);
            return false;
        }
    }

    @Override
    public boolean sendBroadcast(GIntent intent)
    {
        try
        {
            _context.sendBroadcast(((AndroidIntent)intent).toIntent());
            return true;
        }
        catch (Throwable tr)
        {
            Debug.ex(tr, false);
            return false;
        }
    }

    private Context _context;
}
