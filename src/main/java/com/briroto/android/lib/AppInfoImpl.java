/*
 * Holds the settings that describe another application: its identity (subtype, name, icon), how to
 * install it (package, scheme, URI) and how to launch it (mode, package, action, MIME type, class
 * name, flags, URIs and a growing list of named arguments). Plain setters store each value as
 * given and getters read it back, with no validation. The subtype and name feed invite creation,
 * and a non-empty direct launch URI decides whether the application can address a person.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class AppInfoImpl implements GApplicationPrivate
{
    /**
     * Starts with launch flags at zero and an empty argument list, so getLaunchArguments never
     * returns null; every string field and the icon begin as null.
     */
    public AppInfoImpl()
    {
        _launchFlags = 0;
        _launchArguments = new GVector<GMethodArgument>();
    }

    /**
     * Builds an invite from the subtype and name as they are at call time, together with the fixed
     * value 11 and a null last argument; if setSubtype or setName were never called, both are
     * passed as null.
     */
    @Override
    public GInvite createInvite()
    {
        return BrirotoFactory.createInvite(11, _subtype, _name, null);
    }

    /**
     * True only when a direct launch URI has been set to a non-empty value; the plain launch URI
     * set by setLaunchUri plays no part in this check.
     */
    @Override
    public boolean canAddressPerson()
    {
        return (!Helpers.isEmpty(_launchUriDirect));
    }

    //------------------------------------------------------------------------
    // gapplication implementation
    //------------------------------------------------------------------------
    @Override
    public String getId()
    {
        return _subtype;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public GImage getIcon()
    {
        return _iconImage;
    }

    /**
     * The id is stored in the subtype field, so the value set here is what both getId and
     * createInvite read.
     */
    @Override
    public void setSubtype(String id)
    {
        _subtype = id;
    }

    @Override
    public void setName(String name)
    {
        _name = name;
    }

    @Override
    public void setIcon(GImage icon)
    {
        _iconImage = icon;
    }

    @Override
    public String getInstallPackage()
    {
        return _installPackage;
    }

    @Override
    public void setInstallPackage(String installPackage)
    {
        _installPackage = installPackage;
    }

    @Override
    public void setInstallScheme(String scheme)
    {
        _installScheme = scheme;
    }

    @Override
    public String getInstallScheme()
    {
        return _installScheme;
    }

    @Override
    public void setInstallUri(String uri)
    {
        _installUri = uri;
    }

    @Override
    public String getInstallUri()
    {
        return _installUri;
    }

    @Override
    public void setLaunchMode(String launchMode)
    {
        _launchMode = launchMode;
    }

    @Override
    public String getLaunchMode()
    {
        return _launchMode;
    }

    @Override
    public void setLaunchPackage(String launchPackage)
    {
        _launchPackage = launchPackage;
    }

    @Override
    public String getLaunchPackage()
    {
        return _launchPackage;
    }

    @Override
    public void setLaunchAction(String launchAction)
    {
        _launchAction = launchAction;
    }

    @Override
    public String getLaunchAction()
    {
        return _launchAction;
    }

    @Override
    public void setLaunchMimeType(String launchMimeType)
    {
        _launchMimeType = launchMimeType;
    }

    @Override
    public String getLaunchMimeType()
    {
        return _launchMimeType;
    }

    @Override
    public void setLaunchClassName(String launchClassName)
    {
        _launchClassName = launchClassName;
    }

    @Override
    public String getLaunchClassName()
    {
        return _launchClassName;
    }

    @Override
    public void setLaunchFlags(int launchFlags)
    {
        _launchFlags = launchFlags;
    }

    @Override
    public int getLaunchFlags()
    {
        return _launchFlags;
    }

    @Override
    public void setLaunchUri(String uri)
    {
        _launchUri = uri;
    }

    @Override
    public String getLaunchUri()
    {
        return _launchUri;
    }

    @Override
    public void setLaunchUriDirect(String uri)
    {
        _launchUriDirect = uri;
    }

    @Override
    public String getLaunchUriDirect()
    {
        return _launchUriDirect;
    }

    /**
     * Appends a new argument on each call and keeps call order; adding the same name twice gives
     * two entries rather than replacing the first.
     */
    @Override
    public void addLaunchArgument(int valueMode, String name, String value)
    {
        _launchArguments.addElement(new LaunchArgument(valueMode, name, value));
    }

    /**
     * Returns the internal list itself, so arguments added later also appear through a reference
     * obtained earlier.
     */
    @Override
    public GArray<GMethodArgument> getLaunchArguments()
    {
        return _launchArguments;
    }

    //------------------------------------------------------------------------
    // gcommon implementation
    //------------------------------------------------------------------------
    @Override
    public boolean isEqual(GCommon obj)
    {
        return false;
    }

    @Override
    public void encode(GPrimitive p, int detail)
    {
    }

    @Override
    public void decode(GPrimitive p)
    {
    }
    
    private String _subtype;
    private String _name;
    private GImage _iconImage;

    private String _installPackage;
    private String _installScheme;
    private String _installUri;

    private String _launchMode;
    private String _launchPackage;
    private String _launchAction;
    private String _launchMimeType;
    private String _launchClassName;
    private int _launchFlags;
    private String _launchUri;
    private String _launchUriDirect;
    private GVector<GMethodArgument> _launchArguments;
}
