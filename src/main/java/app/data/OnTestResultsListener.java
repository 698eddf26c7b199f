package app.data;

/**
 * Host of TestResultsFragment (DataManageActivity). Nothing is called through it: the
 * fragment casts it on to DataManageActivity.
 */
public interface OnTestResultsListener {
}
