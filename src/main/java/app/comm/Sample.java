/*
 * Holds a reading and its count, both starting at zero.
 */
package app.comm;

public final class Sample {
	public short reading;
	public short count;

	public Sample() {
		reading = 0;
		count = 0;
	}
}
