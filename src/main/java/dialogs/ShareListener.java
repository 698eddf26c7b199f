package dialogs;

/**
 * Implemented by DataManageActivity. Nothing is called through it.
 */
public interface ShareListener {
}
