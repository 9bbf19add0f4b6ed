/*
 * Doubly linked list in which one class plays both roles: a header object holds first, last and
 * size, and an element object holds its int[] payload, its links and the header that owns it.
 * Walking from first along prev visits elements in the order addLast added them, ending at last,
 * while addFirst puts a node ahead of first. unlink uses the owner link to repair the header, so a
 * node can be removed without knowing its list.
 */
package FenneVex;

public final class IntListNode {
    private IntListNode owner;
    public IntListNode first;
    private IntListNode last;
    private IntListNode next;
    public IntListNode prev;
    public int[] data;
    private int size = 0;

    IntListNode() {
    }

    /**
     * Only the header is cleared; nodes that were in the list keep their links and owner.
     */
    public static final void reset(IntListNode list) {
        list.first = null;
        list.last = null;
        list.size = 0;
    }

    /**
     * On an empty list first is null, unlink ignores it, and null is returned.
     */
    public static final IntListNode pollFirst(IntListNode list) {
        IntListNode node;
        unlink(node = list.first);
        return node;
    }

    public static final void addFirst(IntListNode list, IntListNode node, int[] data) {
        insertAfter(list, list.first, node, data);
    }

    /**
     * Puts node just ahead of anchor in first-to-last order, making it first when anchor was
     * first; a null anchor puts it at the front.
     */
    private static final void insertAfter(IntListNode list, IntListNode anchor, IntListNode node, int[] data) {
        node.data = data;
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
     * Puts node just after anchor, so adding A then B through addLast gives first A, A.prev B and
     * last B.
     */
    private static final void insertBefore(IntListNode list, IntListNode anchor, IntListNode node, int[] data) {
        node.data = data;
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

    public static final void addLast(IntListNode list, IntListNode node, int[] data) {
        insertBefore(list, list.last, node, data);
    }

    /**
     * A node without an owner only has its links cleared; otherwise first moves to node.prev and
     * last to node.next before the neighbours are joined.
     */
    public static final void unlink(IntListNode node) {
        if (node != null) {
            IntListNode list;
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
}
