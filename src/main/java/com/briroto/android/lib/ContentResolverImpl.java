package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GVector;

/**
 * Loads content by uri through the first of its scheme content providers that matches the uri.
 */
class ContentResolverImpl implements GContentResolver
{
    public ContentResolverImpl()
    {
        _providers = new GVector<SchemeContentProvider>();
    }

    /**
     * Providers are tried in the order added, so the first added wins when several match;
     * duplicates are not checked.
     */
    public void addProvider(SchemeContentProvider provider)
    {
        _providers.addElement(provider);
    }

    /**
     * Loads the content on the caller's thread; null when no provider matches or the load fails.
     */
    public GCommon load(GUri uri)
    {
        for (int i = 0, s = _providers.size(); i < s; ++i)
        {
            SchemeContentProvider provider = _providers.elementAt(i);
            if (provider.isMatches(uri))
            {
                // The first match decides: if its load gives null, later providers are not tried.
                return provider.load(uri);
            }
        }
        return null;
    }

    /**
     * Ends the loads in progress in every provider.
     */
    public void stop()
    {
        for (int i = 0, s = _providers.size(); i < s; ++i)
        {
            _providers.elementAt(i).stop();
        }
    }

    private GVector<SchemeContentProvider> _providers;
}
