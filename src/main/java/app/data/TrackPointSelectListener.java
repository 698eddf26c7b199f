/*
 * Callbacks a host gives track point screens for editing and map display.
 */
package app.data;

public interface TrackPointSelectListener {

	void onEditTrackPoint(long trackPointId, String comment);

	void showOnMap(long[] trackPointIds, boolean showInfo);
	
	void openMapApp();
}
