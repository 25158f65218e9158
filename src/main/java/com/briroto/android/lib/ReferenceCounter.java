/*
 * Counts how many times each key has been retained, and keeps a key in the table only while its
 * count is above zero. retain adds one and returns the new count; release subtracts one and
 * returns the new count, or -1 for an unknown key. As a result, keys() enumerates only keys that
 * are currently retained.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GHashtable;

import java.util.Enumeration;

class ReferenceCounter<T> implements GCommon
{
    public ReferenceCounter()
    {
        // Initialize data
        _refCounts = new GHashtable<T, Long>();
    }

    /**
     * Each element is retained once per occurrence, so an array that holds the same key twice adds
     * two.
     */
    public void retainAll(GArray<T> items)
    {
        int size = items.length();
        for (int ii = 0; ii < size; ++ii)
        {
            retain(items.at(ii));
        }
    }

    public void releaseAll(GArray<T> items)
    {
        int size = items.length();
        for (int ii = 0; ii < size; ++ii)
        {
            release(items.at(ii));
        }
    }

    public void reset()
    {
        _refCounts.clear();
    }

    public int retain(T key)
    {
        // Retain the object
        Long refCount = _refCounts.get(key);
        // For example, a first retain stores 1 and a second stores 2; releasing twice then returns
        // 1 and then 0 and removes the key, and a third release returns -1.
        long newCount = (null == refCount) ? 1 : refCount + 1;
        _refCounts.put(key, newCount);

        // Return the new ref count
        return (int)newCount;
    }

    public int release(T key)
    {
        // Release the object
        int newCount = -1;
        Long refCount = _refCounts.get(key);
        if (null == refCount)
        {
            // Not found
        }
        else
        {
            // Decrement and remove if necessary
            long decremented = refCount - 1;
            // Removing the key at zero keeps count() at 0 for released keys and stops keys() from
            // listing them.
            if (0 == decremented)
            {
                _refCounts.remove(key);
            }
            else
            {
                _refCounts.put(key, decremented);
            }

            newCount = (int)decremented;
        }

        // Return the new ref count
        return newCount;
    }

    public int count(T key)
    {
        int count = 0;

        // Get the count
        Long refCount = _refCounts.get(key);
        if (null != refCount)
        {
            count = (int)((long)refCount);
        }

        // Return the count
        return count;
    }

    public Enumeration<T> keys()
    {
        return _refCounts.keys();
    }

    private GHashtable<T, Long> _refCounts;
}
