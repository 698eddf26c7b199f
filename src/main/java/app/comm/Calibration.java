/*
 * Holds three float gains that start at zero, or at preset values with the int constructor.
 */
package app.comm;

public final class Calibration {

	public float gainX;
	public float gainY;
	public float gainZ;
	
	public Calibration() {
		this.gainX = 0.0f;
		this.gainY = 0.0f;
		this.gainZ = 0.0f;
	}
	
	/**
	 * Default calibration values; the argument is not used.
	 */
	public Calibration(int i) {
		gainX = 0.1733f;
		gainY = 0.0929f;
		gainZ = 0.05175f;
	}
	
}
