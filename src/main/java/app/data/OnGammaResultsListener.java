package app.data;

/**
 * Host of GammaResultsFragment (DataManageActivity). Nothing is called through it: the
 * fragment casts it on to DataManageActivity.
 */
public interface OnGammaResultsListener {
}
