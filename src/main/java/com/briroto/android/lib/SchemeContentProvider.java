package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.Helpers;

/**
 * Loads the content of the uris of one scheme for the content resolver.
 */
abstract class SchemeContentProvider
{
    protected SchemeContentProvider()
    {
    }

    /**
     * Subclasses set this before use, as the default isMatches compares against it.
     */
    protected void setScheme(String scheme)
    {
        _scheme = scheme;
    }

    /**
     * Whether this provider loads the given uri; by default, when the schemes are the same.
     */
    public boolean isMatches(GUri uri)
    {
        return Helpers.safeEquals(_scheme, uri.getScheme());
    }

    /**
     * Loads the content of the uri on the caller's thread; null when it cannot be had.
     */
    public abstract GCommon load(GUri uri);

    /**
     * Ends the loads in progress.
     */
    public abstract void stop();

    private String _scheme;
}
