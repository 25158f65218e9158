package com.briroto.enroute.android.api;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * An organization carries its own settings through getConfig() and the shared settings through
 * getGlobalConfig().
 */
public interface GOrganization extends GCommon
{
    /**
     * Returns a Primitive containing the attributes of this object.
     *
     */
    public GPrimitive asPrimitive();

    /**
     * Returns the administrator's e-mail address.
     *
     */
    public String getAdminEmail();

    /**
     * Returns the base location for the organization.
     *
     */
    public GPlace getBaseLocation();

    /**
     * The per-org settings: phases, geofences, timers and flags.
     */
    public GOrgConfig getConfig();

    /**
     * GGlobalConfig.getMinAppBuild() lives here and can be compared with the app's build number.
     */
    public GGlobalConfig getGlobalConfig();

    /**
     * Returns the API key for the organization.
     *
     */
    public String getBrirotoApiKey();

    /**
     * Returns the API server which the organization should communicate with.
     *
     */
    public String getBrirotoApiServer();

    /**
     * Returns the unique identifier of the organization.
     *
     */
    public long getId();

    /**
     * Returns an Array of Invites for the organization's moderators.
     *
     */
    public GArray<GInvite> getModerators();

    /**
     * Returns the display name of the organization.
     *
     */
    public String getName();
}
