/*
 * Extends the public application with setters for its subtype, name and icon, plus the details for
 * installing it (package, scheme, uri) and for launching it (mode, package, action, MIME type,
 * class name, flags, uris and arguments). The launch uri has a second, direct form for invites
 * that name a person.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GApplication;
import com.briroto.android.api.GImage;
import com.briroto.android.core.GArray;

/**
 * How an app is found, installed and launched.
 */
interface GApplicationPrivate extends GApplication
{
    void setSubtype(String subtype);

    void setName(String name);

    void setIcon(GImage icon);

    String getInstallPackage();

    void setInstallPackage(String installPackage);

    String getInstallScheme();

    void setInstallScheme(String scheme);

    String getInstallUri();

    void setInstallUri(String uri);

    /**
     * "activity", "broadcast", "uri" or "none".
     */
    String getLaunchMode();

    void setLaunchMode(String launchMode);

    String getLaunchPackage();

    void setLaunchPackage(String launchPackage);

    String getLaunchAction();

    void setLaunchAction(String launchAction);

    String getLaunchMimeType();

    void setLaunchMimeType(String launchMimeType);

    String getLaunchClassName();

    void setLaunchClassName(String launchClassName);

    int getLaunchFlags();

    void setLaunchFlags(int launchFlags);

    String getLaunchUri();

    void setLaunchUri(String uri);

    /**
     * The launch URI used when the invite names a person (%PERSON_ID%).
     */
    String getLaunchUriDirect();

    void setLaunchUriDirect(String uri);

    /**
     * valueMode as in GMethodArgument.getType().
     */
    void addLaunchArgument(int valueMode, String name, String value);

    GArray<GMethodArgument> getLaunchArguments();
}
