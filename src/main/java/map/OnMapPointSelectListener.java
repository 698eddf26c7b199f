package map;

/**
 * Marks a host of a map fragment; the fragment casts it on to its host activity.
 */
public interface OnMapPointSelectListener {
}
