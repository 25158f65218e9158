package com.briroto.android.core;

import java.util.Map;

/**
 * A map of keys to values.
 */
public interface GMap<K, V> extends Map<K, V>
{
}
