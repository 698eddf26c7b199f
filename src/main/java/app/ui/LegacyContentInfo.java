/*
 * Plain value holder used below API 25, returning the content URI, description and link URI as
 * given.
 */
package app.ui;

import android.content.ClipDescription;
import android.net.Uri;

final class LegacyContentInfo implements ContentInfoDelegate {

    private final Uri contentUri;
    private final ClipDescription description;
    private final Uri linkUri;

    LegacyContentInfo(Uri _uri, ClipDescription desc, Uri _uri2) {
        super();
        contentUri = _uri;
        description = desc;
        linkUri = _uri2;
    }

    @Override
    public final Uri getContentUri() {
        return contentUri;
    }

    @Override
    public final ClipDescription getDescription() {
        return description;
    }

    @Override
    public final Uri getLinkUri() {
        return linkUri;
    }

    /**
     * No-op, since there is no framework object to request permission from; unwrap returns null
     * for the same reason.
     */
    @Override
    public final void requestPermission() {

    }

    @Override
    public final Object unwrap() {
        return null;
    }

}
