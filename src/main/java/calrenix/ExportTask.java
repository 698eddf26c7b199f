/*
 * Exports tests as one HTML report through the storage access framework. start builds the file
 * name, creates the file in the picked folder tree, and writes a heading and a describe()
 * paragraph for each test. It always ends by sending exactly one Message to the handler. All of
 * this runs on the calling thread.
 */
package calrenix;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import androidx.documentfile.provider.DocumentFile;

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.sqlite.Test;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;

import app.comm.ServiceHelper;

/**
 * Writes the report of the given tests into the picked folder: one HTML file holding each test's
 * name and summary (Test.describe), named after the app and the current date. The handler gets a
 * Message whose obj is the file name and whose arg1 is 1 on success, 0 on failure.
 */
public final class ExportTask {
    private final ArrayList tests;
    private final Uri folderUri;
    private final Context context;

    public ExportTask(ArrayList tests, Uri folderUri, Context context) {
        this.tests = tests;
        this.folderUri = folderUri;
        this.context = context;
    }

    public final void start(Handler handler) {
        String name = context.getString(R.string.app_name) + "-"
                + ServiceHelper.formatFileDate(context, new Date().getTime()) + ".html";
        // Obtained before the try, so the file name travels with both outcomes.
        Message msg = Message.obtain();
        msg.obj = name;
        try {
            DocumentFile file = DocumentFile.fromTreeUri(context, folderUri).createFile("text/html", name);
            OutputStream stream = context.getContentResolver().openOutputStream(file.getUri(), "w");
            // Any failure from here on lands in the catch and reports 0, including a null
            // DocumentFile or a list element that is not a Test.
            PrintStream out = new PrintStream(stream, false, "UTF-8");
            out.print("<html><head><meta charset=\"utf-8\"></head><body>");
            for (Object test : tests) {
                out.print("<h3>" + ((Test) test).params.getTitle() + "</h3>");
                out.print("<p>" + ((Test) test).describe(context) + "</p>");
            }
            out.print("</body></html>");
            out.close();
            // PrintStream does not throw on write errors, so checking checkError after close,
            // which flushes first, is how a failed write shows up here.
            msg.arg1 = out.checkError() ? 0 : 1;
        } catch (Exception e) {
            e.printStackTrace();
            msg.arg1 = 0;
        }
        handler.sendMessage(msg);
    }
}
