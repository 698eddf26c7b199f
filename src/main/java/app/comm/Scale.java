/*
 * Holds a float factor that starts at 1.0.
 */
package app.comm;

final class Scale {

	float factor;
	
	public Scale() {
		this.factor = 1.0f;
	}
	
}
