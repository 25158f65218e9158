package com.briroto.android.hal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Tells whether this process holds a permission now, runtime grants included.
 */
public class PermissionHelper
{
    /**
     * False when the permission is not granted or the check itself fails.
     */
    public static boolean HasPermission(Context context, String permission)
    {
        try
        {
            // Passing this process's own pid and uid asks about this app itself, not about whoever
            // called in.
            return (PackageManager.PERMISSION_GRANTED == context.checkPermission(permission, Process.myPid(), Process.myUid()));
        }
        catch (Throwable t)
        {
            return false;
        }
    }
}
