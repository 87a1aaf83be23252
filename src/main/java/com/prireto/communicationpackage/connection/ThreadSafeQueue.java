/*
 * Thin wrapper over ConcurrentLinkedQueue so that reader and writer threads can share it without
 * locking; poll() returns null when the queue is empty or on any exception, so null always means
 * no item.
 */
package com.prireto.communicationpackage.connection;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ThreadSafeQueue<E> {

    private Queue<E> items = new ConcurrentLinkedQueue<>();

    public void clear() {
        items.clear();
    }

    public void add(E item) {
        items.offer(item);
    }

    public E poll() {
        if (items.isEmpty()) return null;

        try {
            return items.poll();
        }
        catch(Exception e) {
            return null;
        }
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int size() {
        return items.size();
    }
}
