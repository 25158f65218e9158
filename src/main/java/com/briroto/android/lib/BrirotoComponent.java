package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * Holds a reference to the briroto instance and adds no behavior of its own.
 */
class BrirotoComponent implements GCommon
{
    public BrirotoComponent(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
    }

    private GBrirotoPrivate _briroto;
}
