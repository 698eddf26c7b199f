package app.data;

/**
 * Host of DataMapFragment (DataManageActivity). Nothing is called through it: the
 * fragment casts it on to DataManageActivity.
 */
public interface OnMapPointSelectListener {
}
