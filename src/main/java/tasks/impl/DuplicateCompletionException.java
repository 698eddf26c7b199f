/*
 * Builds the error raised when a task is completed a second time, with a message describing how it
 * first completed.
 */
package tasks.impl;

import tasks.BitmapDescriptors;

public final class DuplicateCompletionException extends IllegalStateException {
    private DuplicateCompletionException(String seconds, Exception format) {
        super(seconds, format);
    }

    public static IllegalStateException createFromTask(BitmapDescriptors task) {
        if (!task.isComplete()) {
            // This is returned, not thrown, so the caller gets a plain IllegalStateException when
            // the task is still pending.
            return new IllegalStateException("DuplicateTaskCompletionException can only be created from completed Task.");
        }
        Exception format = task.getException();
        String sb;
        if (format != null) {
            sb = "failure";
        } else if (task.isSuccessful()) {
            // Example: a task completed with true gives "Complete with: result true".
            sb = "result ".concat(String.valueOf(task.getResult()));
        } else {
            task.ensureNotCancelled();
            sb = "unknown issue";
        }
        return new DuplicateCompletionException("Complete with: ".concat(sb), format);
    }
}
