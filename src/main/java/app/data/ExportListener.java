package app.data;

/**
 * Implemented by DataManageActivity. Nothing is called through it.
 */
public interface ExportListener {
}
