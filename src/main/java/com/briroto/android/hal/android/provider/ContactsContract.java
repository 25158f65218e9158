/*
 * Copies the Profile and DisplayPhoto content URIs from the platform contacts provider into these
 * static fields by reflection. Callers read the fields after init(), and a field stays null if its
 * lookup never succeeds.
 */
package com.briroto.android.hal.android.provider;

import android.net.Uri;
import android.os.Build;

public class ContactsContract
{
    public static class DisplayPhoto
    {
        public static Uri CONTENT_URI = null;
    }

    public static class Profile
    {
        public static Uri CONTENT_URI = null;
    }

    public static void init()
    {
        // Any reflection failure is swallowed, so the fields keep whatever values they held before
        // the call.
        try
        {
            // New fields for 14+ devices
            if (Build.VERSION.SDK_INT >= 14 || Profile.CONTENT_URI != null)
            {
                Class<?> profile = Class.forName("android.provider.ContactsContract$Profile");
                Class<?> displayPhoto = Class.forName("android.provider.ContactsContract$DisplayPhoto");
                // Profile is assigned before DisplayPhoto, so if the second lookup throws,
                // Profile.CONTENT_URI can be set while DisplayPhoto.CONTENT_URI stays null.
                Profile.CONTENT_URI = (Uri)profile.getField("CONTENT_URI").get(null);
                DisplayPhoto.CONTENT_URI = (Uri)displayPhoto.getField("CONTENT_URI").get(null);
            }
        }
        catch (Throwable e)
        {
        }
    }
}
