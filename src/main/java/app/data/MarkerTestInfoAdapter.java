/*
 * Fills a map marker's info window from the marker's title and its newline-separated snippet. The
 * constructor inflates one view, and getInfoContents refills and returns that same view for every
 * marker. getInfoWindow returns null, so the map draws its default frame around these contents.
 */
package app.data;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import com.lordalin.apps.virtuoso.R;

public final class MarkerTestInfoAdapter implements GoogleMap.InfoWindowAdapter {

	/**
	 * One view is shared by all markers, so each call overwrites the previous marker's text.
	 */
	View infoView;
	
	public MarkerTestInfoAdapter(LayoutInflater inflater) {		
		infoView = inflater.inflate(R.layout.marker_test_info, null);
	}

	@Override
	public View getInfoContents(Marker marker) {
		TextView textViewName =
			(TextView) infoView.findViewById(R.id.name);
		TextView textViewDateTime =
			(TextView) infoView.findViewById(R.id.dt);
		TextView textViewTestName =
			(TextView) infoView.findViewById(R.id.testName);
		TextView textViewTestValue =
			(TextView) infoView.findViewById(R.id.testResult);
		
		textViewName.setText(marker.getTitle());
		
		String[] temp = marker.getSnippet().split("\n");
		if (temp.length >= 4) {
			textViewDateTime.setText(temp[1]);
			textViewTestName.setText(temp[2]);
			textViewTestValue.setText(temp[3]);
		}
		
		return infoView;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Returning null makes the map use its default window frame and call getInfoContents for
		// the contents.
		return null;
	}
}
