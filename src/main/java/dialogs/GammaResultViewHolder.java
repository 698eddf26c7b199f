package dialogs;

/**
 * Host of TimeIntervalDialogFragment (SettingsActivity). Nothing is called through it:
 * IntervalDialogListener casts it on to SettingsActivity.
 */
public interface GammaResultViewHolder {
}
