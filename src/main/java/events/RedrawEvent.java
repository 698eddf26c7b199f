package events;

/**
 * Track recording started or resumed.
 */
public final class RedrawEvent {
}
