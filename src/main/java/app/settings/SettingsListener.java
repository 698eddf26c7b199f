package app.settings;

/**
 * Host of MainSettingsFragment (SettingsActivity). Nothing is called through it: the fragment
 * casts it on to SettingsActivity.
 */
public interface SettingsListener {
}
