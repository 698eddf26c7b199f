/*
 * Task whose completion flag, result and exception are guarded by lock and set once. Each
 * completion method updates state under the lock, then drains the listener queue outside it.
 * Adding a listener enqueues it first and drains only if the task is already complete, so a
 * listener added before or after completion is still dispatched.
 */
package tasks.impl;

import androidx.fragment.app.v_2;

import executors.Scheduler;

import common.Preconditions;

import java.util.concurrent.Executor;

import tasks.BitmapDescriptors;

final class TaskImpl extends BitmapDescriptors {
    /**
     * Becomes true once; result and exception are fixed after that.
     */
    private boolean completed;

    private Object result;
    private Exception exception;

    private final Object lock = new Object();
    private final ListenerQueue listeners = new ListenerQueue();

    @Override
    public final boolean isSuccessful() {
        synchronized (this.lock) {
            // Successful means completed with no failure; a null result still counts.
            return this.completed && this.exception == null;
        }
    }

    @Override
    public final BitmapDescriptors addOnCompleteListener(OnCompleteListener listener) {
        Executor executor = TaskExecutors.mainExecutor;
        ListenerRegistration registration = new ListenerRegistration(executor, listener);
        // The enqueue comes before the completed check. If completion lands between them, the
        // completing thread's drain picks the registration up.
        listeners.enqueue(registration);
        synchronized (this.lock) {
            boolean done = this.completed;
            if (!done) {
                return this;
            }
        }
        this.listeners.drain(this);
        return this;
    }

    @Override
    public final BitmapDescriptors addOnCompleteListener(Scheduler executor, OnCompleteListener listener) {
        ListenerRegistration registration = new ListenerRegistration(executor, listener);
        this.listeners.enqueue(registration);
        synchronized (this.lock) {
            boolean done = this.completed;
            if (!done) {
                return this;
            }
        }
        this.listeners.drain(this);
        return this;
    }

    public final void setEmptyResult() {
        synchronized (this.lock) {
            if (this.completed) {
                // A second completion here is an error, unlike the trySet methods, which return
                // false.
                throw DuplicateCompletionException.createFromTask(this);
            }
            this.completed = true;
            this.result = null;
        }
        // Draining outside the lock keeps listener dispatch from holding the task state locked.
        this.listeners.drain(this);
    }

    public final boolean trySetException(Exception failure) {
        if (failure != null) {
            synchronized (this.lock) {
                if (this.completed) {
                    return false;
                } else {
                    this.completed = true;
                    this.exception = failure;
                }
            }
            this.listeners.drain(this);
            return true;
        }
        // A null failure is rejected before any state changes.
        throw new NullPointerException("Exception must not be null");
    }

    public final boolean trySetBooleanResult(Boolean seconds) {
        synchronized (this.lock) {
            if (this.completed) {
                return false;
            }
            this.completed = true;
            this.result = seconds;
        }
        this.listeners.drain(this);
        return true;
    }

    @Override
    public final Exception getException() {
        synchronized (this.lock) {
            return this.exception;
        }
    }

    @Override
    public final Object getResult() {
        synchronized (this.lock) {
            // Requires completion; a stored failure is rethrown wrapped in v_2 rather than
            // returned.
            Preconditions.checkState("Task is not yet complete", this.completed);
            Exception format = this.exception;
            if (format != null) {
                throw new v_2(format);
            }
            return this.result;
        }
    }

    @Override
    public final void ensureNotCancelled() {
    }

    @Override
    public final boolean isComplete() {
        synchronized (this.lock) {
            return this.completed;
        }
    }
}
