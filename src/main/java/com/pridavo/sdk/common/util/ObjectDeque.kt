/*
 * Keeps a double-ended queue as a doubly linked chain of nodes. Every add and remove updates head,
 * tail and a size counter together. Items go in and come out at either end, and toList or drainAll
 * copy them in head-to-tail order. Nothing is synchronized, so callers that share one deque across
 * threads must lock around it.
 */
package com.pridavo.sdk.common.util

class ObjectDeque<T> {
    private var head: Node<T>? = null
    private var tail: Node<T>? = null
    /**
     * Counts live nodes. removeFirst and removeLast pick their relinking case from it, so it must
     * always match the chain.
     */
    private var size = 0

    fun size(): Int {
        return size
    }

    fun isEmpty(): Boolean {
        return size == 0
    }

    fun isNotEmpty(): Boolean {
        return size > 0
    }

    fun addFirst(value: T) {
        val node = Node(value)
        // In an empty deque head and tail are both null, so the new node becomes both ends.
        if (head != null) {
            head!!.prev = node
            node.next = head
        } else if (tail == null) {
            tail = node
        }
        size++
        head = node
    }

    fun addLast(value: T) {
        val node = Node(value)
        if (tail != null) {
            tail!!.next = node
            node.prev = tail
        } else if (head == null) {
            head = node
        }
        size++
        tail = node
    }

    fun removeFirst(): T? {
        val n = head ?: return null
        val value = n.value
        // Size 1 empties both ends, and size 2 leaves the old tail as the only node.
        when (size) {
            1 -> {
                head = null
                tail = null
            }
            2 -> {
                tail!!.prev = null
                head = tail
            }
            else -> {
                head = n.next
                head?.prev = null
            }
        }
        size--
        return value
    }

    fun removeLast(): T? {
        val n = tail ?: return null
        val value = n.value
        when (size) {
            1 -> {
                head = null
                tail = null
            }
            2 -> {
                head!!.next = null
                tail = head
            }
            else -> {
                tail = n.prev
                tail?.next = null
            }
        }
        size--
        return value
    }

    /** Non-destructive snapshot, head → tail.  */
    fun toList(): List<T> {
        val out = ArrayList<T>(size)
        var cursor = head
        while (cursor != null) {
            out.add(cursor.value)
            cursor = cursor.next
        }
        return out
    }

    /** Takes a snapshot and resets the deque in O(1).  */
    fun drainAll(): List<T> {
        val copy = toList()
        clear()
        return copy
    }

    fun clear() {
        size = 0
        head = null
        tail = null
    }

    private class Node<T>(val value: T) {
        var prev: Node<T>? = null
        var next: Node<T>? = null
    }
}
