package com.briroto.enroute.android.lib;

import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.enroute.android.api.GOrganization;

class Validator
{
    /**
     * Check whether an org config is compatible with this build
     * 
     * @param organization The organization object
     * 
     * @return Whether the compatibility check passed/failed
     */
    public static boolean checkAppCompat(GOrganization organization, GContextHolder ch)
    {
        // Check version number, if below, we're not compatible
        String buildStr = Platform.getAppBuildNumber(ch.getContext());
        // The app build string is parsed to a number and then narrowed to int for comparison.
        int build = (int)Helpers.toLong(buildStr);
        // A build is compatible when it is equal to or above the minimum in the global config.
        if (build < organization.getGlobalConfig().getMinAppBuild()) {
            return false;
        }

        return true;
    }
}
