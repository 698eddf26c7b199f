/*
 * Runnable posted by ListenerRegistration that delivers the finished task to its listener.
 */
package tasks.impl;

import tasks.BitmapDescriptors;

final class ListenerNotifier implements Runnable {
    final ListenerRegistration owner;

    final BitmapDescriptors task;

    ListenerNotifier(ListenerRegistration registration, BitmapDescriptors result) {
        this.owner = registration;
        this.task = result;
    }

    @Override
    public final void run() {
        // Reads the listener under the registration's own lock and skips delivery if it is null at
        // run time.
        synchronized (this.owner.getLock(owner)) {
            ListenerRegistration registration = this.owner;
            if (registration.getListener(owner) != null) {
                this.owner.getListener(owner).onComplete(this.task);
            }
        }
    }
}
