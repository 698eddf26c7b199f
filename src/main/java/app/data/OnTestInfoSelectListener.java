package app.data;

/**
 * Host of TestInfoFragment (DataManageActivity). Nothing is called through it: the
 * fragment casts it on to DataManageActivity.
 */
public interface OnTestInfoSelectListener {
}
