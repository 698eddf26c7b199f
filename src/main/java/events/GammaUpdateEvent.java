/*
 * Immutable carrier for one reading; the constructor sets doseRate and cps once, and subscribers
 * read them directly.
 */
package events;

/**
 * A new dose rate and count rate reading, posted to the track screen's panels.
 */
public final class GammaUpdateEvent {
    public final float doseRate;
    public final short cps;

    public GammaUpdateEvent(float doseRate, short cps) {
        this.doseRate = doseRate;
        this.cps = cps;
    }
}
