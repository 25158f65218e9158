package com.briroto.android.hal;

import com.briroto.android.core.GMap;

import java.util.Hashtable;

/**
 * A synchronized hash table that is also a GMap.
 */
public class GHashtable<K, V> extends Hashtable<K, V> implements GMap<K, V>
{
    /**
     * Neither keys nor values may be null, as for any Hashtable.
     */
    public GHashtable()
    {
        super();
    }
}
