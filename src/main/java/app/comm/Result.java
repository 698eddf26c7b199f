/*
 * Holds one published estimate; publishSample fills these fields.
 */
package app.comm;

public final class Result {
    public Calibration vector  = new Calibration();
    public int deviation = 0;
    public int mean = -1;
    public int spread = 0;
    public int total = -1;
}
