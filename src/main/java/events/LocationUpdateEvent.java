/*
 * Immutable carrier for one position fix; subscribers read the final fields directly and must
 * check for the -1 marker themselves.
 */
package events;

/**
 * The current position; -1 in every field means there is no fresh fix.
 */
public final class LocationUpdateEvent {
    public final double latitude;
    public final double longitude;
    public final float accuracy;

    public LocationUpdateEvent(double latitude, double longitude, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }
}
