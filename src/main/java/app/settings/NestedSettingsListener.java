package app.settings;

/**
 * Host of NestedSettingsFragment (SettingsActivity). Nothing is called through it: the fragment
 * casts it on to SettingsActivity.
 */
public interface NestedSettingsListener {
}
