/*
 * Version-neutral holder for committed input content. On API 25 and later it delegates to
 * InputContentInfoImpl around a framework InputContentInfo. Below that it delegates to
 * LegacyContentInfo, which holds the three values, and each accessor forwards to that delegate.
 */
package app.ui;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;

public final class InputContentData {
    private final ContentInfoDelegate impl;

    private InputContentData(InputContentInfoImpl _impl) {
        super();
        impl = _impl;
    }

    public InputContentData(Uri contentUri, ClipDescription description,
                            Uri linkUri) {
        super();
        impl = Build.VERSION.SDK_INT >= 25 ? new InputContentInfoImpl(contentUri, description, linkUri)
                : new LegacyContentInfo(contentUri, description, linkUri);
    }

    public static InputContentData wrap(Object inputContentInfo) {
        if (inputContentInfo == null) return null;
        // A non-null argument must be a framework InputContentInfo, since InputContentInfoImpl
        // casts it; below API 25 the result is null.
        return !(Build.VERSION.SDK_INT < 25) ? new InputContentData(new InputContentInfoImpl(inputContentInfo))
                : null;
    }

    public final Uri getContentUri() {
        return impl.getContentUri();
    }

    public final ClipDescription getDescription() {
        return impl.getDescription();
    }

    public final Uri getLinkUri() {
        return impl.getLinkUri();
    }

    public final void requestPermission() {
        impl.requestPermission();
    }

    public final Object unwrap() {
        return impl.unwrap();
    }
}
