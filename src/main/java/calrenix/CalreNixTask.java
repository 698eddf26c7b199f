/*
 * Exports the tests, standalone track points, tracks and gamma results that carry coordinates as a
 * KMZ in a user-picked document tree. export builds the KML with KmlWriter and writes it, plus
 * four marker PNGs, into a work folder. It zips that folder into a .kmz beside it, deletes the
 * folder and reports the outcome to a Handler. A null list is skipped, and every element must be
 * of the type its loop casts to.
 */
package calrenix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.sqlite.GammaResult;
import com.lordalin.apps.virtuoso.sqlite.Test;
import com.lordalin.apps.virtuoso.sqlite.TrackPoint;
import com.lordalin.apps.virtuoso.track.Track;
import com.lordalin.apps.virtuoso.track.TrackSegment;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import androidx.documentfile.provider.DocumentFile;

public final class CalreNixTask {
    ArrayList gammaResults;
    private String name;
    private String description;
    private Context context;
    ArrayList tests, trackPoints, tracks;
    /**
     * Tree URI from the storage access framework; both the work folder and the .kmz are created
     * directly under it.
     */
    Uri folderUri;

    public CalreNixTask(ArrayList _tests, ArrayList _trackPoints, ArrayList _tracks, ArrayList _gammaResults, String _name, String _description, Uri _folderUri, Context _context) {
        super();
        context = _context;
        tests = _tests;
        trackPoints = _trackPoints;
        tracks = _tracks;
        gammaResults = _gammaResults;
        name = _name;
        description = _description;
        folderUri = _folderUri;
    }

    /**
     * Recurses into the children of a directory, then deletes df. Children are therefore handled
     * before their parent.
     */
    private static void deleteTree(DocumentFile df) {
        if (df.isDirectory()) {
            DocumentFile[] children = df.listFiles();
            for (DocumentFile child : children) {
                deleteTree(child);
            }
        }
        // The result of delete is ignored; a failed delete neither stops the walk nor raises an
        // error.
        df.delete();
    }

    private void writePng(DocumentFile folder, Bitmap bitmap, String pngName) {
        OutputStream st;
        try {
            // Any failure here, including a null file from createFile, is caught and printed, so a
            // missing marker image never changes the export result.
            st = context.getContentResolver().openOutputStream(folder.createFile("image/x-png", pngName).getUri(), "w");
            // 0x64 is quality 100, which PNG compression ignores because PNG is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0x64, st);
            st.flush();
            st.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addToZip(DocumentFile folder, ZipOutputStream zip) throws IOException {
        DocumentFile[] files = folder.listFiles();
        byte[] buffer = new byte[8192];
        for (DocumentFile file : files) {
            // Recurses into directories. Otherwise the file's bytes are copied into a new entry
            // through an 8 KB buffer.
            if (!file.isDirectory()) {
                InputStream in = context.getContentResolver().openInputStream(file.getUri());
                // Entries use only the file name, so files from subfolders land at the archive
                // root. Two files with the same name would make putNextEntry throw ZipException,
                // which export treats as failure.
                zip.putNextEntry(new ZipEntry(file.getName()));
                int read = 0;
                while (-1 != (read = in.read(buffer))) {
                    zip.write(buffer, 0, read);
                }
                in.close();
            } else {
                addToZip(file, zip);
            }
        }
    }

    public final void export(Handler phandler) {
        KmlWriter writer = new KmlWriter(name, this.description);
        // Counts every placemark with coordinates, including numbered track points; zero means
        // nothing to export, giving arg1 = 1 with no files written.
        int markersCount = 0;
        // Cleared by any failure; it gates the zipping step and picks arg1 0 or 2 in the final
        // message.
        boolean result = true;
        try {
            writer.writeDefaultStyles();
            // These hrefs must match the PNG names written by writePng below, because the KML
            // refers to the images by these paths inside the archive.
            writer.writeIconStyle("greenIcon", "marker_green.png");
            writer.writeIconStyle("yellowIcon", "marker_yellow.png");
            writer.writeIconStyle("orangeIcon", "marker_orange.png");
            writer.writeIconStyle("redIcon", "marker_red.png");
            if (tests != null) {
                for (Object test : tests) {
                    Test t = (Test) test;
                    if (t.params.hasLocation()) {
                        String pointName = t.params.getTitle();
                        String pointDescription = t.describe(context);
                        double lon = t.params.getLongitude();
                        double lat = t.params.getLatitude();
                        String iconId = "orangeIcon";
                        writer.writePointPlacemark(pointName, pointDescription, lon, lat, iconId);
                        ++markersCount;
                    }
                }
            }
            if (trackPoints != null) {
                for (Object trackPoint : trackPoints) {
                    TrackPoint p = (TrackPoint) trackPoint;
                    if (p.hasCoordinates()) {
                        String pointName = p.getName();
                        String pointDescription = p.describe(context);
                        double lon = p.getLongitude();
                        double lat = p.getLatitude();
                        String iconId = p.getIconName();
                        writer.writePointPlacemark(pointName, pointDescription, lon, lat, iconId);
                        ++markersCount;
                    }
                }
            }
            if (tracks != null) {
                for (Object track : tracks) {
                    Track tr = (Track) track;
                    ArrayList validPoints = new ArrayList();
                    // One Location list per segment, so each segment becomes its own LineString in
                    // writeLinePlacemark.
                    ArrayList[] lines = new ArrayList[tr.segments.size()];
                    for (int j = 0; j < lines.length; j++) {
                        TrackSegment ts = (TrackSegment) tr.segments.get(j);
                        lines[j] = new ArrayList();
                        for (Object point : ts.points) {
                            TrackPoint p = (TrackPoint) point;
                            if (p.hasCoordinates()) {
                                Location l = new Location("point_loc");
                                l.setLongitude(p.getLongitude());
                                l.setLatitude(p.getLatitude());
                                lines[j].add(l);
                                validPoints.add(p);
                                ++markersCount;
                            }
                        }
                    }
                    // Points are numbered across the whole track, not per segment. Example:
                    // segments of 3 and 2 points, one of the latter without coordinates, give
                    // lines of sizes 3 and 1, markers named 1 to 4, and markersCount raised by 4.
                    int markerNumber = 1;
                    for (Object validPoint : validPoints) {
                        TrackPoint p = (TrackPoint) validPoint;
                        writer.writePointPlacemark(String.valueOf(markerNumber), p.describe(context), p.getLongitude(), p.getLatitude(), p.getIconName());
                        markerNumber++;
                    }
                    // The line is written even when no point had coordinates; such a track yields
                    // empty coordinates and adds nothing to markersCount.
                    writer.writeLinePlacemark(tr.params.getName(), tr.toHtml(context), lines);
                }
            }
            if (gammaResults != null) {
                for (Object item : gammaResults) {
                    GammaResult gammaResult = (GammaResult) item;
                    if (gammaResult.hasLocation()) {
                        String pointName = gammaResult.getTitle();
                        String pointDescription = gammaResult.getDescription(context);
                        double lon = gammaResult.getLongitude();
                        double lat = gammaResult.getLatitude();
                        String iconId = gammaResult.getIconName();
                        writer.writePointPlacemark(pointName, pointDescription, lon, lat, iconId);
                        markersCount++;
                    }
                }
            }
            // finish closes Document and kml; if an earlier write throws, it is skipped and the
            // KML is left unclosed.
            writer.finish();
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            result = false;
            e.printStackTrace();
        }
        if (markersCount != 0) {
            // The work folder is named after the export; it is deleted only after a successful
            // zip, so after a failure it remains in the tree.
            DocumentFile exportFolder = DocumentFile.fromTreeUri(context, this.folderUri).createDirectory(name);
            String kml = writer.getKml();
            try {
                DocumentFile kmlFile = exportFolder.createFile("application/vnd.google-earth.kml+xml", name + ".kml");
                OutputStream stream = context.getContentResolver().openOutputStream(kmlFile.getUri(), "w");
                // PrintStream uses the platform default charset, which is UTF-8 on Android and
                // matches the encoding KmlWriter declares.
                PrintStream out = new PrintStream(stream);
                out.print(kml);
                out.close();
                stream.close();
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            }
            // Images are written even when result is already false; they then stay in the folder
            // with the KML, since zipping is skipped.
            Bitmap greenMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.export_marker_green);
            writePng(exportFolder, greenMarker, "marker_green.png");
            Bitmap yellowMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.export_marker_yellow);
            writePng(exportFolder, yellowMarker, "marker_yellow.png");
            Bitmap orangeMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.export_marker_orange);
            writePng(exportFolder, orangeMarker, "marker_orange.png");
            Bitmap redMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.export_marker_red);
            writePng(exportFolder, redMarker, "marker_red.png");
            if (result) {
                try {
                    OutputStream stream;
                    // The kmz is created in the picked tree rather than in exportFolder,
                    // so addToZip does not walk into the file it is writing.
                    DocumentFile kmz = DocumentFile.fromTreeUri(context, this.folderUri).createFile("application/vnd.google-earth.kmz", name + ".kmz");
                    stream = context.getContentResolver().openOutputStream(kmz.getUri(), "w");
                    ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(stream));
                    addToZip(exportFolder, zipOut);
                    // Closing the zip writes its central directory and closes the buffered and
                    // provider streams beneath it; deleteTree runs only if all of this succeeded.
                    zipOut.close();
                    deleteTree(exportFolder);
                } catch (Exception e) {
                    result = false;
                    e.printStackTrace();
                }
            }
            if (result) {
                Message msg = Message.obtain();
                // arg1 2 reports success; msg.obj carries the export name whatever the outcome.
                msg.arg1 = 2;
                msg.obj = this.name;
                phandler.sendMessage(msg);
            } else {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                msg.obj = this.name;
                phandler.sendMessage(msg);
            }
        } else {
            Message msg = Message.obtain();
            // arg1 1 reports that no item had coordinates; nothing was created in the tree.
            msg.arg1 = 1;
            msg.obj = this.name;
            phandler.sendMessage(msg);
        }
    }
}
