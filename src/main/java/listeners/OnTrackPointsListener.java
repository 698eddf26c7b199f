package listeners;

/**
 * Host of TrackPointsFragment (DataManageActivity). Nothing is called through it: the fragment
 * casts it on to DataManageActivity.
 */
public interface OnTrackPointsListener {
}
