package dialogs;

/**
 * Implemented by the host of the start track dialog (GammaTrackActivity); the dialog casts its activity to it.
 */
public interface StartTrackDialogHost {
}
