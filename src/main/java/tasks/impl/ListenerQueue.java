/*
 * FIFO of listener registrations. drain removes each one and dispatches the task to it, so every
 * queued registration is dispatched once.
 */
package tasks.impl;

import java.util.ArrayDeque;

import tasks.BitmapDescriptors;

final class ListenerQueue {
    private ArrayDeque queue;

    private boolean running;

    private final Object lock = new Object();

    public final void enqueue(ListenerRegistration registration) {
        synchronized (this.lock) {
            if (this.queue == null) {
                this.queue = new ArrayDeque();
            }
            this.queue.add(registration);
        }
    }

    public final void drain(BitmapDescriptors task) {
        synchronized (this.lock) {
            // The running flag lets only one thread drain at a time. A second caller returns at
            // once, and the active loop picks up its entries.
            if (this.queue != null && !this.running) {
                this.running = true;
            } else {
                return;
            }
        }
        // Each poll takes the lock, but dispatch happens outside it, so enqueue is not blocked
        // meanwhile.
        Dispatchable dispatchable;
        while (true) {
            synchronized (this.lock) {
                dispatchable = (Dispatchable)this.queue.poll();
                if (dispatchable == null) {
                    this.running = false;
                    return;
                }
            }
            ((ListenerRegistration) dispatchable).dispatch(task);
        }
    }
}
