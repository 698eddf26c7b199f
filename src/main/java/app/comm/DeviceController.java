/*
 * Simulates readings in demo mode. start arms a one-second fixed-rate Timer running a
 * MeasurementTask, and stop cancels it. running records which of the two ran last.
 */
package app.comm;

import java.util.Random;
import java.util.Timer;

/**
 * Gamma generator of the demo mode: once a second it writes a new background reading into
 * ServiceHelper.service.model, and the task then posts message 13.
 */
public final class DeviceController {

    private static final long PERIOD = 1000L;
    public boolean running;
    private Timer timer;
    private final Random random = new Random();

    public void start() {
        // Stopping first keeps a second start from leaving two timers running. A cancelled Timer
        // cannot be rescheduled, so a new one is made each time.
        stop();
        timer = new Timer();
        timer.scheduleAtFixedRate(new MeasurementTask(2, this), PERIOD, PERIOD);
        running = true;
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        running = false;
    }

    /**
     * Background of 0.08..0.14 µSv/h with a count rate that follows it (about 20..40 cps).
     */
    void refresh() {
        GammaReading model = ServiceHelper.service.model;
        float rate = 0.08f + 0.06f * random.nextFloat();
        model.doseRate = rate;
        // For example, a rate of 0.1 gives 28 cps plus Gaussian noise with a spread of 4.
        // ServiceHelper.service and its model must already exist when this runs.
        model.intensity = (short) Math.round(rate * 280 + 4 * random.nextGaussian());
    }
}
