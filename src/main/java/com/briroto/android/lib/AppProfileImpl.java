/*
 * Describes an application profile as an id, a name and an icon image identified by a URL, and
 * converts it to and from a keyed primitive under "id", "name" and "icon". Both constructors
 * create the icon object, so encode and decode can use it without a null check.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAppProfile;
import com.briroto.android.api.GImage;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class AppProfileImpl implements GAppProfile
{
    /**
     * Leaves id and name null, but the icon object still exists, which decode relies on when it
     * sets the URL.
     */
    public AppProfileImpl()
    {
        _icon = new AppIconImage();
    }

    public AppProfileImpl(String id, String name, String iconUrl)
    {
        _id = id;
        _name = name;
        _icon = new AppIconImage(iconUrl, null);
    }

    //------------------------------------------------------------------------
    // gappprofile implementation
    //------------------------------------------------------------------------

    @Override
    public String getId()
    {
        return _id;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public GImage getIcon()
    {
        return _icon;
    }

    //------------------------------------------------------------------------
    // gcommon implementation
    //------------------------------------------------------------------------
    @Override
    public boolean isEqual(GCommon obj)
    {
        // Two profiles are equal when ids, names and icon URLs all match by safeEquals, with two
        // missing icons also counting as equal; a null argument gives false.
        boolean result = false;

        AppProfileImpl profile = (AppProfileImpl)obj;
        if (null != profile)
        {
            result = true;
            result = result && Helpers.safeEquals(_id, profile._id);
            result = result && Helpers.safeEquals(_name, profile._name);
            if (null == _icon)
            {
                result = result && (null == profile._icon);
            }
            else
            {
                result = result && (null != profile._icon) && Helpers.safeEquals(_icon.getUrl(), profile._icon.getUrl());
            }
        }

        return result;
    }

    @Override
    public void encode(GPrimitive p, int detail)
    {
        // Empty values are left out, so decoding this output gives whatever getString returns for
        // an absent key rather than the original empty string.
        if (!Helpers.isEmpty(_id))
        {
            p.put(Helpers.staticString("id"), _id);
        }

        if (!Helpers.isEmpty(_name))
        {
            p.put(Helpers.staticString("name"), _name);
        }

        String icon = _icon.getUrl();
        if (!Helpers.isEmpty(icon))
        {
            p.put(Helpers.staticString("icon"), icon);
        }
    }

    @Override
    public void decode(GPrimitive p)
    {
        _id = p.getString(Helpers.staticString("id"));
        _name = p.getString(Helpers.staticString("name"));
        _icon.setUrl(p.getString(Helpers.staticString("icon")));
    }

    private String _id;
    private String _name;
    private GImagePrivate _icon;
}
