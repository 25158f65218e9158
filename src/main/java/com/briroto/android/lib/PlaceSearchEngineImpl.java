package com.briroto.android.lib;

/**
 * The place search engine; the SDK only starts and stops it, and it offers no search of its own.
 */
class PlaceSearchEngineImpl implements GPlaceSearchEnginePrivate
{
    public PlaceSearchEngineImpl()
    {
    }

    /**
     * Only keeps the SDK while started; stop clears it again.
     */
    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
    }

    @Override
    public void stop()
    {
        _briroto = null;
    }

    private GBrirotoPrivate _briroto;
}
