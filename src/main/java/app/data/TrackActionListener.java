package app.data;

/**
 * Host of TrackInfoFragment (DataManageActivity). Nothing is called through it: the
 * fragment casts it on to DataManageActivity.
 */
public interface TrackActionListener {
}
