package com.briroto.android.core;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * A read-only ordered collection.
 */
public interface GArray<T> extends Iterable<T>
{
    /**
     * The number of elements.
     */
    int length();

    /**
     * The element at the given position.
     */
    T at(int index);

    /**
     * Enumerates the elements in order.
     */
    Enumeration<T> elements();

    /**
     * A shallow copy of the collection.
     */
    GArray<T> clone();

    /**
     * Lets a GArray be used in a for-each loop.
     */
    @Override
    Iterator<T> iterator();
}
