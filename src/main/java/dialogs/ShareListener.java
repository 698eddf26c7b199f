package dialogs;

/**
 * Implemented by DataManageActivity, the host of the export dialog, which casts its activity to it.
 */
public interface ShareListener {
}
