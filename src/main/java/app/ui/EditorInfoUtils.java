/*
 * Stores the given MIME type array directly in EditorInfo.contentMimeTypes, replacing any earlier
 * value.
 */
package app.ui;

import android.view.inputmethod.EditorInfo;

public abstract class EditorInfoUtils {

    public static void setContentMimeTypes(
            EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }
}
