/*
 * Finds one peak in a 1024-sample trace. It smooths a central window, differentiates it, and
 * scores each downward zero crossing of the slope against a 13-point odd template. detect reports
 * through a Sample and a status byte. checkService maps the service state to an error message,
 * which is empty when all is well.
 */
package app.comm;

public final class Detector {
    public int count;
    short[] buffer;
    int limit;
    public Sample peak;

    public static byte detect(short[] sIncomingSamples, Sample outSample) {
        int secondStart = 0;
        int[] buffer = new int[1024];
        int[] buffer2 = new int[1024];
        short[] coeffs = {79, 80, 74, 62, 45, 23, 0, -23, -45, -62, -74, -80, -79};
        // The template's sum of squares is 49030, so threshold is 24515 and divisor is 24515/14,
        // which is 1751; a perfect match scores count 14.
        int k = 0;
        for (int idx = 0; idx < 13; idx = (short) (idx + 1)) {
            k += coeffs[idx] * coeffs[idx];
        }
        double upper = k;
        double half = upper * 0.5d;
        int divisor = (int) ((upper - half) / 14.0d);
        int threshold = (int) half;
        for (int k2 = 0; k2 < 1024; k2 = (short) (k2 + 1)) {
            buffer[k2] = sIncomingSamples[k2];
        }
        // Weighted 9-point smoothing
        for (int i = 418; i <= 578; i++) {
            // The weights 0.5, 0.7, 0.9, 1, 1, 1, 0.9, 0.7, 0.5 sum to 7.2 but are divided by 9.
            // Reads stay within 414..582.
            double accum = buffer[i - 4] * 0.5d;
            accum = buffer[i - 3] * 0.7d + accum;
            accum = buffer[i - 2] * 0.9d + accum + buffer[i - 1] + buffer[i];
            accum = buffer[i + 2] * 0.9d + (accum + buffer[i + 1]);
            accum = buffer[i + 3] * 0.7d + accum;
            buffer2[i] = (int) ((buffer[i + 4] * 0.5d + accum) / 9.0d);
        }
        for (int i2 = 422; i2 <= 574; i2++) {
            // Four-sample central difference; indices 422..574 read only smoothed entries
            // 420..576, all of which were filled above.
            buffer[i2] = buffer2[i2 + 2] - buffer2[i2 - 2];
        }
        outSample.reading = 0;
        boolean peakFound = false;
        for (int i3 = 434; i3 <= 562; i3++) {
            if (buffer[i3] >= 0) {
                peakFound = true;
            }
            // A slope turning negative marks a local maximum. Taps from i3-12 to i3+12 stay inside
            // the differenced range for every i3 in 434..562.
            if (buffer[i3] < 0 && peakFound) {
                short const_denominator = 0;
                int sum_peak_abs = 0;
                for (int j = 0; j < 25; j += 2) {
                    short temp_value = (short) buffer[i3 - 12 + j];
                    if (temp_value < 0) {
                        temp_value = (short) -temp_value;
                    }
                    sum_peak_abs += temp_value;
                    if (temp_value > const_denominator) {
                        const_denominator = temp_value;
                    }
                }
                // Crossings whose 13 absolute taps sum below 25 are ignored. Taps are scaled so
                // the largest becomes 80, then correlated with the template.
                if (sum_peak_abs >= 25) {
                    float numerator_value = 80.0f / const_denominator;
                    int accum2 = 0;
                    for (int j2 = 0; j2 < 13; j2++) {
                        accum2 = (int) (coeffs[j2] * numerator_value * buffer[j2 * 2 + (i3 - 12)] + accum2);
                    }
                    // After a hit, any later crossing that passes the amplitude check returns 2,
                    // before its score is compared.
                    if (secondStart == 1) {
                        return (byte) 2;
                    }
                    if (accum2 > threshold) {
                        // Example: a score of 42026 gives 17511/1751, which is 10; the loop
                        // increment plus 11 then skips 12 positions.
                        outSample.count = (short) ((int) ((accum2 - threshold) / divisor + 0.5d));
                        outSample.reading = (short) i3;
                        i3 += 11;
                        peakFound = false;
                        secondStart = 1;
                        continue;
                    }
                }
                peakFound = false;
            }
        }
        if (outSample.reading > 0) {
            return (byte) 0;
        }
        return (byte) 1;
    }

    public static String checkService() {
        if (ServiceHelper.demoMode) {
            return "";
        }
        CommService service = ServiceHelper.service;
        if (service == null) {
            return "service is null. stopping...";
        }
        // Any stage but 2 resets the service before reporting.
        if (service.getStage() != 2) {
            ServiceHelper.service.reset();
            return "service not connected. stopping...";
        }
        return "";
    }

    public final void release() {
        try {
            if (this.buffer != null) {
                // Cleared under the array's own monitor; count and peak are reset even if this
                // throws.
                synchronized (this.buffer) {
                    this.buffer = null;
                }
            }
        } catch (Exception exception) {
        }
        this.count = 0;
        this.peak = null;
    }

    public Detector() {
        this.buffer = new short[1024];
        this.limit = 600;
        this.count = 0;
        this.peak = new Sample();
    }
}
