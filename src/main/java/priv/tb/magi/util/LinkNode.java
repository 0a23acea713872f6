/*
 * Bare list cell with public fields and no methods; callers link and unlink nodes themselves.
 */
package priv.tb.magi.util;

/**
 * A node of a singly linked list.
 */
public class LinkNode<T> {
    public T value;
    public LinkNode<T> next;
}
