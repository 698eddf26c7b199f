/*
 * Forwards every ContentInfoDelegate call to a framework InputContentInfo, either built from the
 * three values or cast from an existing object.
 */
package app.ui;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

final class InputContentInfoImpl implements ContentInfoDelegate {

    final InputContentInfo info;

    InputContentInfoImpl(Uri contentUri, ClipDescription description, Uri linkUri) {
        info = new InputContentInfo(contentUri, description, linkUri);
    }

    InputContentInfoImpl(Object inputContentInfo) {
        // Throws ClassCastException unless the object is an InputContentInfo.
        info = (InputContentInfo) inputContentInfo;
    }

    @Override
    public final void requestPermission() {
        info.requestPermission();
    }

    @Override
    public final Uri getLinkUri() {
        return info.getLinkUri();
    }

    @Override
    public final ClipDescription getDescription() {
        return info.getDescription();
    }

    @Override
    public final Object unwrap() {
        // Returns the same framework object, which ContentCommitListener stores in the extras
        // bundle.
        return info;
    }

    @Override
    public final Uri getContentUri() {
        return info.getContentUri();
    }
}
