/*
 * Default executor for addOnCompleteListener when no Scheduler is given.
 */
package tasks.impl;

import java.util.concurrent.Executor;

public abstract class TaskExecutors {
    public static final Executor mainExecutor = new MainThreadExecutor();
}
