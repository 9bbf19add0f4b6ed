/*
 * Same header-and-element doubly linked list as IntListNode, carrying Bubble values, with public
 * fields and public insert methods so callers can place a node beside any anchor. findNode
 * searches by reference identity along prev, and clear wipes a single node's own fields.
 */
package FenneVex;

public final class ListNode {
    public ListNode owner;
    public ListNode first;
    public ListNode last;
    public ListNode next;
    public ListNode prev;
    public Bubble value;
    public int size = 0;

    ListNode() {
    }

    /**
     * Clears only the header; former nodes keep their links and owner.
     */
    public static final void reset(ListNode list) {
        list.first = null;
        list.last = null;
        list.size = 0;
    }

    /**
     * On an empty list unlink receives null and does nothing, so null is returned.
     */
    public static final ListNode pollFirst(ListNode list) {
        ListNode node;
        unlink(node = list.first);
        return node;
    }

    public static final void addFirst(ListNode list, ListNode node, Bubble value) {
        insertAfter(list, list.first, node, value);
    }

    /**
     * Puts node just ahead of anchor in first-to-last order, making it first when anchor was
     * first; a null anchor puts it at the front, and it also becomes last when the list was empty.
     */
    public static final void insertAfter(ListNode list, ListNode anchor, ListNode node, Bubble value) {
        node.value = value;
        if (anchor != null) {
            node.prev = anchor;
            node.next = anchor.next;
            if (node.next != null) {
                node.next.prev = node;
            }

            if (list.first == anchor) {
                list.first = node;
            }
        } else {
            node.prev = list.first;
            node.next = null;
            list.first = node;
        }

        if (node.prev != null) {
            node.prev.next = node;
        }

        if (list.last == null) {
            list.last = node;
        }

        ++list.size;
        node.owner = list;
    }

    /**
     * Puts node just after anchor in iteration order, making it last when anchor was last; a null
     * anchor appends it, and it also becomes first when the list was empty.
     */
    public static final void insertBefore(ListNode list, ListNode anchor, ListNode node, Bubble value) {
        node.value = value;
        if (anchor != null) {
            node.next = anchor;
            node.prev = anchor.prev;
            if (node.prev != null) {
                node.prev.next = node;
            }

            if (list.last == anchor) {
                list.last = node;
            }
        } else {
            node.next = list.last;
            node.prev = null;
            list.last = node;
        }

        if (node.next != null) {
            node.next.prev = node;
        }

        if (list.first == null) {
            list.first = node;
        }

        ++list.size;
        node.owner = list;
    }

    public static final void addLast(ListNode list, ListNode node, Bubble value) {
        insertBefore(list, list.last, node, value);
    }

    public static final void unlink(ListNode node) {
        if (node != null) {
            ListNode list;
            if ((list = node.owner) != null) {
                --list.size;
                if (node == list.first) {
                    list.first = node.prev;
                }

                if (node == list.last) {
                    list.last = node.next;
                }

                if (node.prev != null) {
                    node.prev.next = node.next;
                }

                if (node.next != null) {
                    node.next.prev = node.prev;
                }

                node.owner = null;
            }

            node.next = null;
            node.prev = null;
        }
    }

    /**
     * Walks along prev from start, or from first when start is null, comparing values by
     * reference; the start node is itself checked, and null is returned when nothing matches.
     */
    public static final ListNode findNode(ListNode list, ListNode start, Bubble value) {
        ListNode current;
        if (start != null) {
            current = start;
        } else {
            current = list.first;
        }

        while(current != null && value != current.value) {
            current = current.prev;
        }

        return current;
    }

    /**
     * Resets only the node's own fields; the list header, its size and the neighbouring nodes are
     * left unchanged.
     */
    public static final void clear(ListNode node) {
        node.owner = null;
        node.value = null;
        node.next = null;
        node.prev = null;
    }
}
