/*
 * Builds an organization view from one record in the constructor. Scalar fields are read directly,
 * moderators and the base location become Briroto invite and place objects, and the global and
 * config sub-objects go to GlobalConfig and OrgConfig. The getters only return these stored
 * values, and the raw record stays reachable through asPrimitive.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GGlobalConfig;
import com.briroto.enroute.android.api.GOrgConfig;
import com.briroto.enroute.android.api.GOrganization;

class Organization implements GOrganization
{
    public Organization(GPrimitive org)
    {
        _primitive   = org;
        _id          = org.getLong(StaticStrings.str("_id"));
        _name        = org.getString(StaticStrings.str("name"));
        _adminEmail  = org.getString(StaticStrings.str("admin_email"));
        _brirotoApiServer = org.getString(StaticStrings.str("briroto_api_server"));
        _brirotoApiKey    = org.getString(StaticStrings.str("briroto_api_key"));
        // Starts empty, so getModerators returns an empty list rather than null when moderators is
        // missing.
        _moderators = new GVector<GInvite>();

        GPrimitive modsData = org.get(StaticStrings.str("moderators"));
        if (modsData != null)
        {
            GArray<GPrimitive> mods = modsData.getArray();
            // Each moderator contributes only its address; entries for which createInvite returns
            // null are left out, so the list can be shorter than the input array.
            for (GPrimitive modData : mods)
            {
                String address = modData.getString(StaticStrings.str("address"));
                GInvite invite = BrirotoFactory.createInvite(0, null, address);
                if (invite != null)
                {
                    _moderators.addElement(invite);
                }
            }
        }

        GPrimitive baseLocation = org.get(StaticStrings.str("base_location"));
        // Without base_location the place stays null.
        if (baseLocation != null)
        {
            _baseLocation = BrirotoFactory.createPlace(
                    baseLocation.getDouble(StaticStrings.str("lat")),
                    baseLocation.getDouble(StaticStrings.str("lng")),
                    baseLocation.getString(StaticStrings.str("name")));
        }

        // Either sub-object may be null; OrgConfig then keeps all of its defaults.
        _globalConfig   = new GlobalConfig(org.get(StaticStrings.str("global")));
        _orgConfig      = new OrgConfig(org.get(StaticStrings.str("config")));
    }

    @Override
    public GPrimitive asPrimitive()
    {
        return _primitive;
    }

    @Override
    public long getId()
    {
        return _id;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public String getAdminEmail()
    {
        return _adminEmail;
    }

    @Override
    public String getBrirotoApiServer()
    {
        return _brirotoApiServer;
    }

    @Override
    public String getBrirotoApiKey()
    {
        return _brirotoApiKey;
    }

    @Override
    public GArray<GInvite> getModerators()
    {
        return _moderators;
    }

    @Override
    public GPlace getBaseLocation()
    {
        return _baseLocation;
    }

    @Override
    public GGlobalConfig getGlobalConfig()
    {
        return _globalConfig;
    }

    @Override
    public GOrgConfig getConfig()
    {
        return _orgConfig;
    }

    private GPrimitive      _primitive;
    private long            _id;
    private String          _name;
    private String          _adminEmail;
    private String          _brirotoApiServer;
    private String          _brirotoApiKey;
    private GVector<GInvite> _moderators;
    private GPlace          _baseLocation;
    private GGlobalConfig   _globalConfig;
    private GOrgConfig      _orgConfig;
}
