/*
 * Keeps a document tree in memory and answers the DocumentsContract requests an export makes
 * against it. Creating and deleting documents arrive through call(), and listing a folder or
 * looking up one document arrives through query(); both work on the static docs map, whose keys
 * are document ids built as slash-joined paths from "root". Bytes written to a new file reach docs
 * through output streams registered with Robolectric's shadow content resolver. onCreate resets
 * the map, so each registration of the provider starts from an empty root folder.
 */
package com.lordalin.apps.virtuoso.dataManage;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** A document tree the picker hands back in tests: folders and files kept in memory, by path. */
public class FakeTree extends ContentProvider {
    static final String AUTHORITY = "test.documents";
    /**
     * The tree URI's document id is "root", the same key onCreate puts in docs, so the ids of all
     * children start with "root/".
     */
    static final Uri TREE = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    /** Path to content; folders map to null. */
    static final Map<String, ByteArrayOutputStream> docs = new LinkedHashMap<>();

    /**
     * Only for files: a folder's null value or an unknown path makes this throw.
     */
    static byte[] file(String path) {
        return docs.get(path).toByteArray();
    }

    @Override
    public boolean onCreate() {
        // The map is static and outlives each provider instance, so it is emptied here before the
        // root folder is added back.
        docs.clear();
        docs.put("root", null);
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The URI names the parent folder for a create and the target for a delete; its document
        // id is the docs key.
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String id = DocumentsContract.getDocumentId(uri);
        Bundle out = new Bundle();
        // DocumentsContract's create and delete helpers reach the provider as call() with these
        // method names.
        if (method.equals("android:createDocument")) {
            // The child id is parent id, slash, display name: creating "Walk.kmz" in "root" gives
            // "root/Walk.kmz"; a second create with the same name replaces that entry.
            String child = id + "/" + extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            boolean folder = DocumentsContract.Document.MIME_TYPE_DIR.equals(extras.getString(DocumentsContract.Document.COLUMN_MIME_TYPE));
            Uri doc = DocumentsContract.buildDocumentUriUsingTree(uri, child);
            docs.put(child, folder ? null : new ByteArrayOutputStream());
            if (!folder) {
                // Each open for writing makes a new buffer and stores it, so rewriting a file
                // replaces its content instead of appending to it.
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStreamSupplier(doc, () -> {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    docs.put(child, b);
                    return b;
                });
                // Reads get a copy of whatever buffer the path holds at the moment of opening.
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(doc,
                        () -> new ByteArrayInputStream(docs.get(child).toByteArray()));
            }
            out.putParcelable(DocumentsContract.EXTRA_URI, doc);
        } else if (method.equals("android:deleteDocument")) {
            // The slash in the prefix removes a folder's descendants but not siblings that share
            // its name, e.g. deleting root/a keeps root/ab.
            docs.keySet().removeIf(k -> k.equals(id) || k.startsWith(id + "/"));
        }
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(projection);
        // Child-listing URIs carry a children path segment; other URIs ask for one document.
        boolean children = uri.getPathSegments().contains("children");
        String id = DocumentsContract.getDocumentId(uri);
        ArrayList<String> rows = new ArrayList<>();
        for (String k : docs.keySet())
            if (children ? k.startsWith(id + "/") && k.indexOf('/', id.length() + 1) < 0 : k.equals(id)) rows.add(k);
        for (String k : rows) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Only id, display name and MIME type are filled; every other requested column is
                // null.
                switch (projection[i]) {
                    case DocumentsContract.Document.COLUMN_DOCUMENT_ID: row[i] = k; break;
                    case DocumentsContract.Document.COLUMN_DISPLAY_NAME: row[i] = k.substring(k.lastIndexOf('/') + 1); break;
                    case DocumentsContract.Document.COLUMN_MIME_TYPE:
                        // Folders are told apart by their null value in docs.
                        row[i] = docs.get(k) == null ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream"; break;
                    default: row[i] = null;
                }
            }
            c.addRow(row);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
