package dialogs;

/**
 * Host of StartTrackDialogFragment (GammaTrackActivity). Nothing is called through it:
 * StartTrackListener casts it on to GammaTrackActivity.
 */
public interface TrackSettingsListener {
}
