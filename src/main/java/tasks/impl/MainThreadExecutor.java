/*
 * Executor that passes each command to MainHandler.post, on a handler built over the main looper.
 */
package tasks.impl;

import android.os.Looper;

import java.util.concurrent.Executor;

import handlers.MainHandler;

final class MainThreadExecutor implements Executor {
    private final MainHandler handler = new MainHandler(Looper.getMainLooper());

    public MainThreadExecutor() {}

    @Override
    public final void execute(Runnable cmd) {
        this.handler.post(cmd);
    }
}
