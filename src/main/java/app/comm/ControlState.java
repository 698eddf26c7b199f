/*
 * Mutable gain and mode pair; TuningController writes the gain while tuning.
 */
package app.comm;

final class ControlState {
    float gain = 0.0f;
    byte mode = 0;

    public ControlState() {}
}
