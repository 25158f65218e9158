package com.briroto.android.hal;

import com.briroto.android.core.GList;

import java.util.LinkedList;

/**
 * A linked list that reports its length as GArray does.
 */
public class GLinkedList<T> extends LinkedList<T> implements GList<T>
{
    public GLinkedList()
    {
        super();
    }

    /**
     * The element count, the same as size, under GList's name.
     */
    public int length()
    {
        return size();
    }
}
