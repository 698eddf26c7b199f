/*
 * Common accessors behind InputContentData, for framework-backed and plain-field content info.
 */
package app.ui;

import android.content.ClipDescription;
import android.net.Uri;

interface ContentInfoDelegate {

    Uri getContentUri();

    ClipDescription getDescription();

    Uri getLinkUri();

    void requestPermission();

    Object unwrap();
}
