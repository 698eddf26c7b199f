/*
 * Intercepts commitContent on a wrapped InputConnection: the framework content info is wrapped as
 * InputContentData and offered to a ContentCommitListener, and the call reaches the wrapped
 * connection only when the listener declines.
 */
package app.ui;

import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

final class CommitContentWrapper extends InputConnectionWrapper {
    final ContentCommitListener callback;
    CommitContentWrapper(InputConnection target, ContentCommitListener _cb) {
        // Passing false makes the wrapper immutable, so setTarget cannot swap the wrapped
        // connection later.
        super(target, false);
        callback = _cb;
    }

    @Override
    public final boolean commitContent(final InputContentInfo inputContentInfo,
                                       final int flags, final Bundle opts) {
        // Let the listener handle the content before falling back to the wrapped connection.
        final InputContentData wrappedInputContentInfo =
                InputContentData.wrap(inputContentInfo);
        if (callback.commitContent(wrappedInputContentInfo, flags, opts)) {
            return true;
        }

        return super.commitContent(inputContentInfo, flags, opts);
    }
}
