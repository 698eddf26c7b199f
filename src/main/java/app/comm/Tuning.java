/*
 * Derives three per-axis filter factors from scale, delay and the current calibration (zeroed in
 * demo mode). It stores them as a new filter object, which TuningController.publishSample
 * multiplies into its averages. It also writes a text summary to the service's calculationInfo.
 */
package app.comm;

public final class Tuning {
    public Calibration filter = new Calibration();
    public IntQuad limiter = new IntQuad(0);
    public float balance = 1.0f;
    public byte direction = -1;
    public int delay = -1;
    public float scale = 1.0f;
    public byte step = 0;

    public final void update() {
        // Each axis divides scale by its own constant; scale 20.01 gives a first factor of exactly
        // 1.
        float scaleFactorForKappa = this.scale / 20.01f;
        float scaleFactorForGamma = this.scale / 23.05f;
        float scaleFactorForTheta = this.scale / 26.58f;
        Calibration calibration = ServiceHelper.demoMode ? new Calibration(0) : ServiceHelper.getState().calibration;
        float delayAdjusted = this.delay;
        Calibration result = new Calibration();
        float kappa = 37000000;
        float milli = 1000;
        double tempKappa = calibration.gainX * 2.0f * Math.PI;
        // Each gain is u·37000 / ((1 − e^(−u·delay))·2π·sensitivity·c), with c equal to 0.8, 0.9
        // and 3.9. For u = 1 and delay 1 the bracket is about 0.632; a delay of 0 makes it zero,
        // so the result is infinite.
        result.gainX = (float) (1.0E-6f * scaleFactorForKappa * kappa * milli / ((1.0d - Math.exp(-scaleFactorForKappa * delayAdjusted)) * (tempKappa * 0.8f)));
        double tempGamma = calibration.gainY * 2.0f * Math.PI * 0.9f;
        result.gainY = (float) (1.0E-6f * scaleFactorForGamma * kappa * milli / ((1.0d - Math.exp(-scaleFactorForGamma * delayAdjusted)) * tempGamma));
        double tempTheta = calibration.gainZ * 2.0f * Math.PI * 3.9f;
        result.gainZ = (float) (scaleFactorForTheta * 1.0E-6f * kappa * milli / ((1.0d - Math.exp(-scaleFactorForTheta * delayAdjusted)) * tempTheta));
        if (this.step == 1) {
            result.gainX /= 2.0f;
            result.gainY /= 2.0f;
            result.gainZ /= 2.0f;
        }
        this.filter = result;
        ServiceHelper.service.calculationInfo = "\n" + new StringBuilder().append("_u_ K: ").append(Float.toString(scaleFactorForKappa)).append(", Ra: ").append(Float.toString(scaleFactorForGamma)).append(", Th: ").append(Float.toString(scaleFactorForTheta)).append("\n").append("_const gamma_ K: 0.8, Ra: 0.9, Th: 3.9\n").append("_sensitivity_ K: ").append(Float.toString(calibration.gainX)).append(", Ra: ").append(Float.toString(calibration.gainY)).append(", Th: ").append(Float.toString(calibration.gainZ)).append("\n").append("radius: ").append(this.delay).append("\n").toString() + "\n";
    }
}
