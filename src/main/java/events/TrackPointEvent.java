/*
 * Wraps the recorded TrackPoint in a final field, so subscribers receive the stored point itself.
 */
package events;

import com.lordalin.apps.virtuoso.sqlite.TrackPoint;

/**
 * A track point was recorded and stored.
 */
public final class TrackPointEvent {
    public final TrackPoint point;

    public TrackPointEvent(TrackPoint point) {
        this.point = point;
    }
}
