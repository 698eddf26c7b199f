/*
 * Binds a listener to the executor it runs on. dispatch posts a ListenerNotifier, which rechecks
 * the listener under the same lock when it runs.
 */
package tasks.impl;

import java.util.concurrent.Executor;

import tasks.BitmapDescriptors;

final class ListenerRegistration implements Dispatchable {
    private final Executor executor;

    private OnCompleteListener listener;

    private final Object lock = new Object();

    public ListenerRegistration(Executor executor, OnCompleteListener listener) {
        this.executor = executor;
        this.listener = listener;
    }
    /**
     * These static accessors let ListenerNotifier read the private listener and lock.
     */
    static OnCompleteListener getListener(ListenerRegistration registration) {
        return registration.listener;
    }

    static Object getLock(ListenerRegistration registration) {
        return registration.lock;
    }

    public final void dispatch(BitmapDescriptors task) {
        synchronized (this.lock) {
            // No executor work is scheduled once the listener is null.
            if (this.listener == null) {
                return;
            }
        }
        this.executor.execute(new ListenerNotifier(this, task));
    }
}
