/*
 * Turns content committed by an input method into a payload for a view. It may first request read
 * permission for the content URI. It then packs the URI, description, link URI and extras into an
 * f_2 that is passed to b1_2.W. As a y_2 it delegates to a BottomSheetDragHandleView.
 */
package app.ui;

import static android.view.inputmethod.InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputContentInfo;

import androidx.core.view.accessibility.y_2;
import androidx.core.view.b1_2;
import androidx.core.view.f_2;

import com.google.android.material.bottomsheet.BottomSheetDragHandleView;

import inputcontent.CommitContentListener;

public final class ContentCommitListener implements CommitContentListener, y_2 {

    /**
     * Cast to View in commitContent and to BottomSheetDragHandleView in a, so it must be an
     * instance of whichever type the called path needs.
     */
    public final KeyEvent.Callback view;
    public final int flags;

    public ContentCommitListener(KeyEvent.Callback _view, int _flags) {
        super();
        flags = _flags;
        view = _view;
    }

    @Override
    public final boolean a(View host) {
        BottomSheetDragHandleView bsdhv = (BottomSheetDragHandleView) view;
        return BottomSheetDragHandleView.c(bsdhv);
    }

    public final boolean commitContent(InputContentData inputContentInfo, int flags, Bundle opts) {
        View v = (View) view;

        // Below API 25, or without the grant flag, no permission is requested and opts passes
        // through unchanged.
        if (Build.VERSION.SDK_INT >= 25) {
            if ((flags & INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                try {
                    inputContentInfo.requestPermission();
                } catch (Exception e) {
                    Log.w("InputConnectionCompat",
                            "Can't insert content from IME; requestPermission() failed", e);
                    // Returning false lets CommitContentWrapper hand the content to the wrapped
                    // connection instead.
                    return false; // Approval failed
                }
                InputContentInfo inputContentInfoFwk =
                        (InputContentInfo) inputContentInfo.unwrap();
                // Copy the extras so the caller's bundle is left untouched.
                if (opts == null) {
                    opts = new Bundle();
                } else {
                    opts = new Bundle(opts);
                }
                opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfoFwk);
            }
        }

        f_2 payload = new f_2(
                new ClipData(
                        inputContentInfo.getDescription(),
                        new ClipData.Item(inputContentInfo.getContentUri())),
                2);
        payload.l(inputContentInfo.getLinkUri());
        payload.i(opts);
        // True only when b1_2.W returns null; any other result makes the wrapper fall back to the
        // wrapped connection.
        return b1_2.W(v, payload.e()) == null;
    }
}
