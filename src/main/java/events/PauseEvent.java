package events;

/**
 * Track recording was paused.
 */
public final class PauseEvent {
}
