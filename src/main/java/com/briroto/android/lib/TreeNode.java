/*
 * Node of a linked list holding one item, with next and previous links and calls to attach or
 * detach neighbours.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/* package private */ interface TreeNode<T> extends GCommon {
    public void setItem(final T item);
    public T getItem();
    public TreeNode<T> getNext();
    public TreeNode<T> getPrevious();
    public void attach(final TreeNode<T> next);
    public void detach(final TreeNode<T> prev);
}
