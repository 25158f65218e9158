/*
 * Ties the place search engine's life cycle to the SDK instance.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPlaceSearchEngine;

interface GPlaceSearchEnginePrivate extends GPlaceSearchEngine
{
    void start(GBrirotoPrivate briroto);

    void stop();
}
