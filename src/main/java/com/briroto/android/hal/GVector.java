/*
 * Vector-backed GArray; length and at forward to size and elementAt, so Vector's locking applies.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GArray;

import java.util.Collection;
import java.util.Vector;

/**
 * A growable array that is also a GArray.
 */
public class GVector<T> extends Vector<T> implements GArray<T>
{
    public GVector()
    {
        super();
    }

    public GVector(int capacity)
    {
        super(capacity);
    }

    public GVector(Collection<? extends T> source)
    {
        super(source);
    }

    @Override
    public int length()
    {
        return size();
    }

    @Override
    public T at(int index)
    {
        // An index out of range throws, as elementAt does.
        return elementAt(index);
    }

    @Override
    @SuppressWarnings("unchecked")
    public GVector<T> clone()
    {
        // Shallow: the elements themselves are shared with the copy.
        return (GVector<T>)super.clone();
    }

    /**
     * Removes the elements from fromIndex, inclusive, to toIndex, exclusive.
     */
    @Override
    public void removeRange(int fromIndex, int toIndex)
    {
        // Made public from Vector's protected method; removeRange(1, 3) on five elements leaves
        // three.
        super.removeRange(fromIndex, toIndex);
    }
}
