/*
 * Keeps a doubly linked chain of nodes with head, tail and a running count. Every change goes
 * through the private link and unlink helpers, which rewire neighbours through attach (sets next)
 * and detach (sets previous) and adjust count. prependItem and appendItem return the new node, so
 * a caller can hold it and later pass it to insertNode to unlink it in constant time. Unlinked
 * nodes have their item cleared, and removeAll clears every node as it walks.
 */
package com.briroto.android.lib;

/**
 * Generic double-link list implementation of NodeList interface.
 *
 * @param <T>  the type of elements held in this list
 */
class LinkedNodeList<T> implements NodeList<T>
{
    public LinkedNodeList()
    {
        // An empty list has null head and tail; count must always equal the number of linked
        // nodes.
        count = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TreeNode<T> prependItem(T nodeItem)
    {
        return linkFirst(nodeItem);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TreeNode<T> appendItem(T nodeItem)
    {
        return linkLast(nodeItem);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TreeNode<T> getHead()
    {
        return head;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TreeNode<T> getTail()
    {
        return tail;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void insertNode(TreeNode<T> newNode)
    {
        // unlinks the given node from the list
        unlinkNode(newNode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeHead()
    {
        // On an empty list nothing is unlinked and count stays at 0.
        if (head != null)
        {
            unlinkFirst(head);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearNodes()
    {
        // removes the tail node
        if (tail != null)
        {
            // Only the last node is unlinked per call, so a three-node list drops to two nodes.
            unlinkLast(tail);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean remove(T value)
    {
        // A null value is matched by identity, because calling equals on it would throw. Only the
        // first match from the head is unlinked, so later duplicates stay in the list.
        if (value == null)
        {
            for (TreeNode<T> point = head; point != null; point = point.getNext())
            {
                if (point.getItem() == null)
                {
                    unlinkNode(point);
                    return true;
                }
            }
        }
        else
        {
            for (TreeNode<T> point = head; point != null; point = point.getNext())
            {
                if (value.equals(point.getItem()))
                {
                    unlinkNode(point);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeAll()
    {
        for (TreeNode<T> point = head; null != point;)
        {
            // next must be read before the links are cleared, because attach(null) wipes the
            // pointer the loop follows.
            TreeNode<T> next = point.getNext();
            point.setItem(null);
            point.attach(null);
            point.detach(null);
            point = next;
        }
        head = tail = null;
        count = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size()
    {
        return count;
    }

    /**
     * For an empty list the new node becomes both head and tail; otherwise the old head's previous
     * pointer is set to it. Example: prepending X to [A] gives X.next = A and A.prev = X.
     */
    private TreeNode<T> linkFirst(T nodeItem)
    {
        final TreeNode<T> nextHead = head;
        final TreeNode<T> newNode = new ListNodeImpl<T>(null, nodeItem, nextHead);
        head = newNode;
        if (nextHead == null)
        {
            tail = newNode;
        }
        else
        {
            nextHead.detach(newNode);
        }
        ++count;
        return newNode;
    }

    /**
     * Mirror of linkFirst: the old tail's next pointer is set to the new node, and on an empty
     * list the new node is also the head.
     */
    private TreeNode<T> linkLast(T nodeItem)
    {
        final TreeNode<T> nextTail = tail;
        final TreeNode<T> newNode = new ListNodeImpl<T>(nextTail, nodeItem, null);
        tail = newNode;
        if (nextTail == null)
        {
            head = newNode;
        }
        else
        {
            nextTail.attach(newNode);
        }
        ++count;
        return newNode;
    }

    /**
     * The item is read before it is cleared so that it can be returned. Removing the only node
     * leaves both head and tail null.
     */
    private T unlinkFirst(TreeNode<T> removedNode)
    {
        final T value = removedNode.getItem();
        final TreeNode<T> nextNode = removedNode.getNext();
        removedNode.setItem(null);
        removedNode.attach(null);
        head = nextNode;
        if (nextNode == null)
        {
            tail = null;
        }
        else
        {
            nextNode.detach(null);
        }
        --count;
        return value;
    }

    /**
     * The new tail's next pointer is cleared, and when no node is left the head is cleared as
     * well.
     */
    private T unlinkLast(TreeNode<T> removedNode)
    {
        final T value = removedNode.getItem();
        final TreeNode<T> prevNode = removedNode.getPrevious();
        removedNode.setItem(null);
        removedNode.detach(null);
        tail = prevNode;
        if (prevNode == null)
        {
            head = null;
        }
        else
        {
            prevNode.attach(null);
        }
        --count;
        return value;
    }

    /**
     * Handles any position by relinking the neighbours. Example: for A, B, C, removing B sets
     * A.next = C and C.prev = A. The node must belong to this list, because head and tail are
     * rewritten from its neighbours.
     */
    private T unlinkNode(TreeNode<T> removedNode)
    {
        final T value = removedNode.getItem();
        final TreeNode<T> nextNode = removedNode.getNext();
        final TreeNode<T> prevNode = removedNode.getPrevious();
        if (prevNode == null)
        {
            head = nextNode;
        }
        else
        {
            prevNode.attach(nextNode);
            removedNode.detach(null);
        }
        if (nextNode == null)
        {
            tail = prevNode;
        }
        else
        {
            nextNode.detach(prevNode);
            removedNode.attach(null);
        }
        removedNode.setItem(null);
        --count;
        return value;
    }

    private int count;
    private TreeNode<T> head;
    private TreeNode<T> tail;

    /**
     * Plain list node; attach writes the next link and detach writes the previous link.
     */
    private static class ListNodeImpl<Y> implements TreeNode<Y>
    {
        public ListNodeImpl(TreeNode<Y> pred, Y item, TreeNode<Y> next)
        {
            this.value = item;
            this.next = next;
            this.prev = pred;
        }

        @Override
        public Y getItem()
        {
            return value;
        }

        @Override
        public TreeNode<Y> getNext()
        {
            return next;
        }

        @Override
        public TreeNode<Y> getPrevious()
        {
            return prev;
        }

        @Override
        public void setItem(Y value)
        {
            this.value = value;
        }

        @Override
        public void attach(TreeNode<Y> node)
        {
            this.next = node;
        }

        @Override
        public void detach(TreeNode<Y> node)
        {
            this.prev = node;
        }

        private Y value;
        private TreeNode<Y> next;
        private TreeNode<Y> prev;
    }
}
