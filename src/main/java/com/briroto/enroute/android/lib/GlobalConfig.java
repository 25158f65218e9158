/*
 * Wraps the global config primitive and reads the minimum app build for the current platform from
 * it.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Platform;
import com.briroto.enroute.android.api.GGlobalConfig;

class GlobalConfig implements GGlobalConfig
{
	public GlobalConfig(GPrimitive arrData)
	{
		// Hang onto config data
		_primitive = arrData;

        // The value stays 1 when the data, its client_app entry, the platform's entry or that
        // entry's min_build key is missing.
        _minAppBuild = 1;
        if ( arrData != null ) {
            GPrimitive client_app = arrData.get(StaticStrings.str("client_app"));
            if ( client_app != null ) {
                // The entry is keyed by the platform's OS name, so each platform reads its own
                // min_build.
                GPrimitive os = client_app.get(Platform.getOsName());
                if ( os != null ) {
                    if ( os.hasKey( StaticStrings.str("min_build") ) ) {
                        _minAppBuild = (int)os.getLong(StaticStrings.str("min_build"));
                    }
                }
            }
        }
	}

	/**
	 * Returns the primitive exactly as it was given to the constructor, which may be null.
	 */
	@Override
	public GPrimitive asPrimitive()
	{
		// Hand back primitive
		return _primitive;
	}

    @Override
    public int getMinAppBuild() {
        return _minAppBuild;
    }

	// Members
	private GPrimitive _primitive;
    private int _minAppBuild;
}
