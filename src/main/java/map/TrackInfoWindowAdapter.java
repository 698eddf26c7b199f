/*
 * Supplies the body of map marker info windows. GoogleMap first calls getInfoWindow; when that
 * returns null, the map keeps its default frame and calls getInfoContents for the inner view,
 * which is built from the marker's title and snippet.
 */
package map;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.lordalin.apps.virtuoso.R;

/**
 * Info window of the markers other than tests (track points, gamma results): the title, then the
 * second and third snippet lines (a track point's dose rate and time). The first snippet line
 * holds the id and is not shown.
 */
public final class TrackInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private final LayoutInflater inflater;

    public TrackInfoWindowAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the map's default window frame, so only the contents are replaced.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View view = inflater.inflate(R.layout.marker_info, null);
        // The snippet must hold at least three newline-separated lines; with fewer, lines[1] or
        // lines[2] throws, and a null snippet throws on split.
        String[] lines = marker.getSnippet().split("\n");
        ((TextView) view.findViewById(R.id.name)).setText(marker.getTitle());
        ((TextView) view.findViewById(R.id.val)).setText(lines[1]);
        ((TextView) view.findViewById(R.id.dt)).setText(lines[2]);
        return view;
    }
}
