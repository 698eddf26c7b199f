/*
 * Last-resort handler for uncaught exceptions. It prints the stack trace to standard error and
 * logs the message. It then resets and drops the shared service, cancels notification id 1 and
 * ends the process. The Context passed in must be able to supply the notification service.
 */
package app.comm;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;

import logging.Logger;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final String tag = CrashHandler.class.getName();

    Context context;

    public CrashHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

        throwable.printStackTrace(printWriter);
        System.err.println(stringWriter);

        Logger.log(tag, "Uncaught exception: " + throwable.getMessage(), new Object[0]);

        // clean

        try {
            // Any exception from reset, including a null service, is swallowed so teardown goes
            // on. The finally block clears the static reference in every case.
            ServiceHelper.service.reset();
        }
        catch (Exception ex) {
        }
        finally {
            ServiceHelper.service = null;
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);

        // Killing the process first means System.exit is reached only if the kill returns.
        Process.killProcess(Process.myPid());
        System.exit(10);
    }
}
