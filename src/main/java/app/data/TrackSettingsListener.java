package app.data;

/**
 * Host of TrackSettingsFragment (DataManageActivity). Nothing is called through it: the
 * fragment casts it on to DataManageActivity.
 */
public interface TrackSettingsListener {
}
