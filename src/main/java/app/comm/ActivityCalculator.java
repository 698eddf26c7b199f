/*
 * Turns the public inputs into activityCoeff. compute reads sensitivity from the shared
 * ServiceHelper state, combines it with scale and radius, stores the coefficient and replaces the
 * service's diagnostic text. It needs ServiceHelper.getState() and ServiceHelper.service to be
 * non-null when called.
 */
package app.comm;

public final class ActivityCalculator {

    public byte direction = -1;
    public byte step = 0;
    public int radius = -1;
    public float scale = 1.0f;
    public float coefficient = 1.0f;
    public float activityCoeff = 0.0f;
    public IntQuad histogram;

    public ActivityCalculator() {
        histogram = new IntQuad(0);
    }

    /**
     * area = sensitivity × 2π × 3.1 and u = scale / 12.99. The result is halved when step is 1,
     * and the diagnostic text replaces the service's calculationInfo.
     */
    public void compute() {

        float u = (float) (scale / 12.99);

        double area = ServiceHelper.getState().sensitivity * 2F * Math.PI * r;
        double exponent = 1D - Math.exp(-u * radius);
        // The constants reduce to u × 37000 / (exponent × area). Example: scale 1 gives u ≈ 0.077;
        // radius 10 gives exponent = 1 − e^−0.77 ≈ 0.537.
        double result = u * 1e-06 * Ru * I / (exponent * area);

        activityCoeff = (float) (step == 1 ? (result / 2.0) : result);

        String message = "u: " + u + "\n"
                + "sensitivity: " + ServiceHelper.getState().sensitivity + "\n"
                + "radius: " + radius + "\n"
                + "activityCoeff: " + activityCoeff + "\n";

        ServiceHelper.service.calculationInfo = "\n" + message + "\n";
    }

    private static final double r = 3.1;
    private static final int Ru = 37000000;
    private static final int I = 1000;
}
