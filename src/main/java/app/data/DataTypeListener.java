package app.data;

/**
 * Host of DataTypesFragment (DataManageActivity). Nothing is called through it: the
 * fragment casts it on to DataManageActivity.
 */
public interface DataTypeListener {
}
