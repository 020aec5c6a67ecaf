/*
 * First-in, first-out queue whose operations each lock on the queue instance.
 */
package com.valvovik.sye.syeClient.util

import java.util.LinkedList

class SyncQueue<T> {
    private var queue: LinkedList<T?> = LinkedList<T?>()

    fun enqueue(o: T?) {
        synchronized(this) {
            // Null elements are accepted.
            queue.offer(o)
        }
    }

    fun setQueue(list: LinkedList<T?>) {
        synchronized(this) {
            // Later calls work on the list passed in here.
            this.queue = list
        }
    }

    fun isEmpty(): Boolean {
        synchronized(this) {
            return queue.isEmpty()
        }
    }

    fun dequeue(): T? {
        synchronized(this) {
            // Returns null both when the queue is empty and when the element at its head is null.
            return queue.poll()
        }
    }
}
