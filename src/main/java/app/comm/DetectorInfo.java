/*
 * Name and address of one detector, built from two separate strings or from a "name\naddress" list
 * entry. It also holds a sensitivity, and setting it also creates a fresh Calibration.
 */
package app.comm;

public final class DetectorInfo {

    public float sensitivity;

    String name = "";

    String address = "";

    Calibration calibration;

    /**
     * Splits at the first newline only. Text without a newline leaves both name and address empty.
     */
    public DetectorInfo(String text) {

        // The limit of 2 keeps any later newlines in the address, so "a\nb\nc" gives name "a" and
        // address "b\nc".
        String s[] = text.split("\n", 2);

        if (s.length == 2) {
            name = s[0];
            address = s[1];
        }
    }

    public DetectorInfo(String name, String address) {

        this.name = name;
        this.address = address;
    }

    /**
     * Leaves name and address empty and calibration null until setSensitivity runs.
     */
    public DetectorInfo() {
    }

    /**
     * Each call also replaces calibration with a new Calibration(0).
     */
    public void setSensitivity(float sensitivity) {
        this.sensitivity = sensitivity;

        calibration = new Calibration(0);
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

}
