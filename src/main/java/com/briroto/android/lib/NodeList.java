/*
 * List built from TreeNode links, with head and tail access, node insertion, append and prepend
 * that return the new node, removal by head or by item, and a size count.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/* package private */ interface NodeList<T> extends GCommon {
    public TreeNode<T> getHead();
    public TreeNode<T> getTail();
    public void insertNode(final TreeNode<T> inserted);
    public TreeNode<T> appendItem(final T item);
    public TreeNode<T> prependItem(final T item);
    public void removeHead();
    public boolean remove(final T item);
    public void clearNodes();
    public void removeAll();
    public int size();
}
