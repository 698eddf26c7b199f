/*
 * Hands the text to EditorInfo as initial surrounding text that starts at offset 0 of the field.
 */
package app.ui;

import android.view.inputmethod.EditorInfo;

abstract class InitialSurroundingHelper {
    static void setInitialSurroundingText(
            EditorInfo editorInfo, CharSequence initialSurroundingText) {
        editorInfo.setInitialSurroundingSubText(initialSurroundingText, 0);
    }
}
