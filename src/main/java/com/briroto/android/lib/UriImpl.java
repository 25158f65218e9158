package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * The address of a resource, with its scheme (the text before the first ':', in lower case).
 */
class UriImpl implements GUri
{
    public UriImpl(String uri)
    {
        _uri = uri;

        // A uri without a scheme has none
        int pos = (null == uri) ? -1 : uri.indexOf(':');
        _scheme = (pos > 0) ? Helpers.substrlen(uri, 0, pos).toLowerCase() : null;
    }

    @Override
    public String getScheme()
    {
        return _scheme;
    }

    @Override
    public String getUriString()
    {
        return _uri;
    }

    private String _uri;
    private String _scheme;
}
