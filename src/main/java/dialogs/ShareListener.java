package dialogs;

/**
 * Implemented by DataManageActivity, the data management screen.
 */
public interface ShareListener {
}
