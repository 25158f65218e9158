/*
 * Builds the fixed list of applications that invites can be sent through, choosing entries by the
 * OS name reported by Platform. buildApplications creates an empty vector and fills it through the
 * iOS or Android helper, and any other OS name yields an empty list. Each entry is an AppInfoImpl.
 * ApplicationsManager.send later reads its launch mode and launch URI template. Its icon comes
 * from createImage, which ties the image to the caller's image cache.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GApplication;
import com.briroto.android.api.GImage;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Platform;

class ApplicationCatalog implements GCommon
{
    public static final int FLAG_ACTIVITY_NEW_TASK = 268435456;

    public static GVector<GApplication> buildApplications(GBrirotoPrivate briroto)
    {
        GVector<GApplication> applications = new GVector();
        String os_name = Platform.getOsName();
        // The comparison is exact and case-sensitive, so an OS name such as "iOS" matches neither
        // branch.
        if (os_name.equals(str("ios"))) {
            addIosApplications(briroto, applications);
        } else if (os_name.equals(str("android"))) {
            addAndroidApplications(briroto, applications);
        }

        return applications;
    }

    private static void addIosApplications(GBrirotoPrivate briroto, GVector<GApplication> applications)
    {
        GApplicationPrivate glym_im = new AppInfoImpl();
        glym_im.setSubtype(str("messagext"));
        glym_im.setName(str("iMessage App Extension"));
        glym_im.setIcon(createImage(briroto, str("http://cdn.share-location.example/icons/imessage.png")));
        glym_im.setInstallScheme(null);
        glym_im.setInstallUri(null);
        glym_im.setLaunchMode(str("none"));
        glym_im.setLaunchUri(null);
        applications.addElement(glym_im);

        GApplicationPrivate wa_msg = new AppInfoImpl();
        wa_msg.setSubtype(str("whatsapp"));
        wa_msg.setName(str("WhatsApp Messenger"));
        wa_msg.setIcon(createImage(briroto, str("https://www.whatsappbrand.com/apple-icon-180x180.png")));
        wa_msg.setInstallScheme(str("whatsapp:"));
        wa_msg.setInstallUri(null);
        wa_msg.setLaunchMode(str("uri"));
        // ApplicationsManager.fillTemplate replaces %TEXT% with the URL-encoded invite text. The
        // "uri" launch mode makes send build an intent whose data is this filled string.
        wa_msg.setLaunchUri(str("whatsapp://send?text=%TEXT%"));
        applications.addElement(wa_msg);
    }

    private static void addAndroidApplications(GBrirotoPrivate briroto, GVector<GApplication> applications)
    {
        GApplicationPrivate glym_im = new AppInfoImpl();
        glym_im.setSubtype(str("messagext"));
        glym_im.setName(str("iMessage App Extension"));
        glym_im.setIcon(createImage(briroto, str("http://cdn.share-location.example/icons/imessage.png")));
        glym_im.setInstallScheme(null);
        glym_im.setInstallUri(null);
        glym_im.setLaunchMode(str("none"));
        glym_im.setLaunchUri(null);
        applications.addElement(glym_im);
    }

    public static GImage createImage(GBrirotoPrivate briroto, String web_path) {
        // The second constructor argument is null. Attaching the cache dereferences briroto, so it
        // must be non-null.
        GImagePrivate image = new AppIconImage(web_path, null);
        image.attachCache(briroto.getImageCache());
        return image;
    }

    public static String str(String text) {
        return text;
    }

}	// end ApplicationCatalog
