/*
 * Replays recorded frames from raw resources in place of live measurements. Each loader opens its
 * resource, skips a 6-byte header plus frameIndex fixed-size records and reads one record.
 * frameIndex advances only after a complete read. start schedules a MeasurementTask every five
 * seconds, and stop cancels it. reset rewinds to the first frame but also drops the Resources, so
 * the loaders return null after it.
 */
package app.comm;

import android.content.res.Resources;

import com.lordalin.apps.virtuoso.R;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import logging.Logger;

public final class DemoSource {
    /**
     * Selects the task id, the log tag and, for loadFrame, the resource: 0 versus anything else.
     */
    public final int mode;
    /**
     * Set true by start and false by stop; only this class writes it.
     */
    public boolean running;
    Resources resources;
    Timer timer;
    TimerTask timerTask;
    /**
     * Counts records read since construction or reset. As a byte, it holds −128..127.
     */
    byte frameIndex;

    public DemoSource(Resources resources, int mode) {
        this.mode = mode;

        switch (mode) {
            case 0: {
                this.resources = resources;
                frameIndex = 0;
                running = false;
            }
            break;
            case 1: {
                this.resources = resources;
                frameIndex = 0;
                running = false;
            }
            break;
            default: {
                this.resources = resources;
                frameIndex = 0;
                running = false;
            }
            break;
        }
    }

    /**
     * Always reads demo_norm, whatever the mode. A record is 3 shorts (6) + 5 ints (20) + 1 byte +
     * 1024 shorts (2048) = 2075 bytes. Returns null on any exception, including running past the
     * end, and then leaves frameIndex unchanged.
     */
    public NormFrame loadNormFrame() {
        NormFrame normFrame = new NormFrame();

        DataInputStream in = null;
        InputStream inx = null;

        try {
            inx = resources.openRawResource(R.raw.demo_norm);
            in = new DataInputStream(inx);
            in.skipBytes(6 + (frameIndex * 2075));

            normFrame.index = in.readShort();
            normFrame.gain = in.readShort();
            normFrame.bias = in.readShort();
            normFrame.start = in.readInt();
            normFrame.stop = in.readInt();
            normFrame.width = in.readInt();
            normFrame.center = in.readInt();
            normFrame.radius = in.readInt();
            normFrame.flags = in.readByte();

            normFrame.samples = new short[1024];
            for (int i=0; i<1024; i++)
                normFrame.samples[i] = in.readShort();

            // Incremented only once the whole record has been read, so a failed read retries the
            // same frame.
            frameIndex++;
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            if (in != null) try { in.close(); } catch (Exception ex) {
            }
            if (inx != null) try { inx.close(); } catch (Exception ex) {
            }
        }

        return normFrame;
    }

    /**
     * Mode 0 reads demo_der; every other mode, including 1, reads demo_spc. A record is 4 shorts
     * (8) + 2 ints (8) + 1 byte + 2 × 1024 shorts (4096) = 4113 bytes. The field order differs
     * from the norm records.
     */
    public DerFrame loadFrame() {
        DerFrame derFrame = null;

        DataInputStream in = null;
        InputStream inx = null;

        switch (mode) {
            case 0: {
            try {
                derFrame = new DerFrame();

                inx = resources.openRawResource(R.raw.demo_der);
                in = new DataInputStream(inx);

                in.skipBytes(6 + (frameIndex * 4113));

                derFrame.start = in.readShort();
                derFrame.bias = in.readShort();
                derFrame.gain = in.readShort();
                derFrame.index = in.readShort();
                derFrame.width = in.readInt();
                derFrame.stop = in.readInt();
                derFrame.flags = in.readByte();

                derFrame.samples = new short[1024];
                for (int i=0; i<1024; i++)
                    derFrame.samples[i] = in.readShort();

                derFrame.samplesB = new short[1024];
                for (int i=0; i<1024; i++)
                    derFrame.samplesB[i] = in.readShort();

                frameIndex++;

            } catch (Exception ex) {
                // Any failure discards the partly filled frame, so callers see either a complete
                // frame or null.
                derFrame = null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ex) {
                    }
                }
                if (inx != null)
                    try {
                        inx.close();
                    } catch (Exception ex) {
                    }
            }
        }

                break;
            default: {
                try {
                    derFrame = new DerFrame();

                    inx = resources.openRawResource(R.raw.demo_spc);
                    in = new DataInputStream(inx);

                    in.skipBytes(6 + (frameIndex * 4113));

                    derFrame.start = in.readShort();
                    derFrame.bias = in.readShort();
                    derFrame.gain = in.readShort();
                    derFrame.index = in.readShort();
                    derFrame.width = in.readInt();
                    derFrame.stop = in.readInt();
                    derFrame.flags = in.readByte();

                    derFrame.samples = new short[1024];
                    for (int i=0; i<1024; i++)
                        derFrame.samples[i] = in.readShort();

                    derFrame.samplesB = new short[1024];
                    for (int i=0; i<1024; i++)
                        derFrame.samplesB[i] = in.readShort();

                    frameIndex++;

                } catch (Exception ex) {
                    derFrame = null;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception ex) {
                        }
                    }
                    if (inx != null)
                        try {
                            inx.close();
                        } catch (Exception ex) {
                        }
                }
            }

            break;
        }

        return derFrame;
    }

    /**
     * With resources null, a later load hits a NullPointerException inside its try, which is
     * caught, so it returns null.
     */
    public void reset() {
        switch (mode) {
            case 0: {
                frameIndex = 0;
                resources = null;
            }
            break;
            case 1: {
                frameIndex = 0;
                resources = null;
            }
            break;
            default: {
                frameIndex = 0;
                resources = null;
            }
            break;

        }
    }

    /**
     * Sets running only after the timer has been scheduled.
     */
    public void start() {
        switch (mode) {
            case 0: {
                startTimer();
                running = true;
            }
            break;
            case 1: {
                startTimer();
                running = true;
            }
            break;
            default: {
                startTimer();
                running = true;
            }
            break;
        }
    }

    /**
     * Cancels any earlier timer first, so at most one schedule exists. Task id 1, 3 or 4 follows
     * the mode; the first run comes after 5000 ms, then every 5000 ms at a fixed rate.
     */
    public void startTimer() {

        switch (mode) {
            case 0: {
                cancelTimer();
                //-----------------do task-------------------//
                timerTask = new MeasurementTask(1, this);
                timer = new Timer();
                try {
                    timer.scheduleAtFixedRate(timerTask, (5*1000), (5*1000));
                }
                catch (Exception ex) {
                    Logger.log("_CS DER DEMO SERVICE_", ex.getMessage());
                }
            }
            break;
            case 1: {
                cancelTimer();
                //-----------------do task-------------------//
                timerTask = new MeasurementTask(3, this);
                timer = new Timer();
                try {
                    timer.scheduleAtFixedRate(timerTask, (5*1000), (5*1000));
                }
                catch (Exception ex) {
                    Logger.log("_NORM_DEMO SERVICE_", ex.getMessage());
                }
            }
            break;
            default: {
                cancelTimer();
                //-----------------do task-------------------//
                timerTask = new MeasurementTask(4, this);
                timer = new Timer();
                try {
                    timer.scheduleAtFixedRate(timerTask, (5 * 1000), (5 * 1000));
                } catch (Exception ex) {
                    Logger.log("_SPC_DEMO SERVICE_", ex.getMessage());
                }
            }
            break;
        }
    }

    /**
     * Clears running before cancelling, so anything that checks it sees the stop first.
     */
    public void stop() {
        switch (mode) {
            case 0: {
                running = false;
                cancelTimer();
            }
            break;
            case 1: {
                running = false;
                cancelTimer();
            }
            break;
            default: {
                running = false;
                cancelTimer();
            }
            break;
        }
    }

    /**
     * Cancels the task and the timer, purges cancelled tasks and nulls both fields. With nothing
     * scheduled it does nothing. Exceptions are logged, not rethrown.
     */
    public void cancelTimer() {
        switch (mode) {
            case 0: {
                try {
                    if (timerTask != null) {
                        timerTask.cancel();
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                            timer = null;
                        }
                        timerTask = null;
                    }
                    else {
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                            timer = null;
                        }
                    }
                }
                catch (Exception ex) {
                    Logger.log("_CS DER DEMO SERVICE_", "Exception stopping task: " + ex.getMessage());
                }
            }
            break;
            case 1: {
                try {
                    if (timerTask != null) {
                        timerTask.cancel();
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                            timer = null;
                        }
                        timerTask = null;
                    }
                    else {
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                            timer = null;
                        }
                    }
                }
                catch (Exception ex) {
                    Logger.log("_NORM_DEMO SERVICE_", "Exception stopping task: " + ex.getMessage());
                }
            }
            break;
            default: {
                try {
                    if (timerTask != null) {
                        timerTask.cancel();
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                            timer = null;
                        }
                        timerTask = null;
                    } else {
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                            timer = null;
                        }
                    }
                } catch (Exception ex) {
                    Logger.log("_SPC_DEMO SERVICE_", "Exception stopping task: " + ex.getMessage());
                }
            }
            break;
        }
    }
}
