package app.data;

/**
 * Host of TracksFragment (DataManageActivity). Nothing is called through it: the
 * fragment casts it on to DataManageActivity.
 */
public interface OnTracksListener {
}
