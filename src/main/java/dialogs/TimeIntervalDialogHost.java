package dialogs;

/**
 * Implemented by the host of the time interval dialog (SettingsActivity); the dialog casts its activity to it.
 */
public interface TimeIntervalDialogHost {
}
