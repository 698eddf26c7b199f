/*
 * Drives one demo measurement variant chosen by mode. Mode 0 and mode 1 use a SpectrumCalibrator;
 * every other value uses a TuningController. The constructor builds the matching model. load
 * creates the controller, loads its tables and settings, sets the output file names and installs a
 * fresh ChartState in ServiceHelper.scanState. applyFrame then pushes each recorded NormFrame into
 * that controller and chart. releaseAll saves settings and clears the controller and the chart
 * state. release does the same and also drops the model.
 */
package app.comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import com.lordalin.apps.virtuoso.R;

import java.io.DataInputStream;
import java.io.InputStream;

public final class DemoController {

    /**
     * Fixed at construction; every switch treats 0, 1 and anything else as the three variants.
     */
    public final int mode;
    /**
     * ActivityCalculator for mode 0, ParamSet for mode 1, Tuning otherwise; applyFrame casts it to
     * Tuning.
     */
    public Object model;
    /**
     * Set by load and cleared by releaseAll; null until load runs or after release.
     */
    public ControllerBase state;

    public DemoController(int mode) {
        this.mode = mode;

        switch (mode) {
            case 0: {
                createModel();
            }
            break;
            case 1: {
                createModel();
            }
            break;
            default: {
                createModel();
            }
            break;
        }
    }

    /**
     * Leaves both state and model null, so applyFrame cannot run on this object afterwards.
     */
    public void release(Context context) {
        switch (mode) {
            case 0: {
                releaseAll(context);
                model = null;
            }
            break;
            case 1: {
                releaseAll(context);
                model = null;
            }
            break;
            default: {
                releaseAll(context);
                model = null;
            }
            break;
        }
    }

    public void releaseAll(Context context) {

        switch (mode) {
            case 0: {
                SpectrumCalibrator test = (SpectrumCalibrator)state;
                if (test != null) {
                    test.saveAndRelease(context);
                    state = null;
                }
                if (ServiceHelper.scanState != null) {
                    ServiceHelper.scanState.release();
                    ServiceHelper.scanState = null;
                }
            }
            break;
            case 1: {
                // Mode 1 releases the calibrator held by ServiceHelper.calcGroupC rather than this
                // object's own state field.
                SpectrumCalibrator test = (SpectrumCalibrator)ServiceHelper.calcGroupC.state;

                if (test != null) {
                    test.saveAndRelease(context);
                    ServiceHelper.calcGroupC.state = null;
                }
                if (ServiceHelper.scanState != null) {
                    ServiceHelper.scanState.release();
                    ServiceHelper.scanState = null;
                }
            }
            break;
            default: {
                // Clears every buffer and sub-object so the TuningController holds no data after
                // release.
                TuningController calibrator = (TuningController)state;

                if (calibrator != null){
                    calibrator.coefA = null;
                    calibrator.coefB = null;
                    calibrator.coefC = null;

                    // buffers may be in use by another thread
                    short[] input = calibrator.shadowBuffer;
                    if (input != null) {
                        // Taking the array's monitor makes the field clear wait until any thread
                        // synchronized on that same array is done with it.
                        synchronized (input) {
                            calibrator.shadowBuffer = null;
                        }
                    }
                    short[] outputBuffer = calibrator.historyBuffer;
                    if (outputBuffer != null) {
                        synchronized (outputBuffer) {
                            calibrator.historyBuffer = null;
                        }
                    }
                    calibrator.output = null;

                    // Saves only when both objects exist and demo mode is off. load reads these
                    // same three keys back.
                    if (calibrator.direction != null && calibrator.scale != null && !ServiceHelper.demoMode) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        editor.putInt("shiftDirectionNORM", calibrator.direction.phase);
                        editor.putInt("shiftStepNORM", calibrator.direction.step);
                        editor.putFloat("scaleFactorNORM", calibrator.scale.factor);
                        // commit writes synchronously, so the values are stored before the fields
                        // below are nulled.
                        editor.commit();
                    }

                    calibrator.scale = null;
                    calibrator.direction = null;
                    calibrator.control = null;
                    state = null;
                }
                if (ServiceHelper.scanState != null) {
                    ServiceHelper.scanState.release();
                    ServiceHelper.scanState = null;
                }
            }
            break;
        }
    }

    /**
     * Returns 0 on success or the first nonzero loader code. On an error, releaseAll has already
     * run, so state and scanState are null again.
     */
    public byte load(Context context) {
        byte err = 0;

        switch (mode) {
            case 0: {
                SpectrumCalibrator test = new SpectrumCalibrator();
                state =  test;

                // The error code is captured inside the condition. Settings, file names and the
                // chart are set up only when every kernel loaded.
                if ((err = test.loadKernels(context.getResources())) != 0) {
                    releaseAll(context);
                } else {
                    ((SpectrumCalibrator)state).loadSettings(context);
                    ServiceHelper.setFileNames(context, "cs_spec", ((SpectrumCalibrator)state).scanStartTime);

                    // Replaces any previous chart state without releasing it, so releaseAll should
                    // run before a second load.
                    ServiceHelper.scanState = new ChartState(true);
                    ServiceHelper.scanState.spectrum.setCalibration(((SpectrumCalibrator) state).direction, ((SpectrumCalibrator) state).scale);
                }
            }
            break;
            case 1: {
                SpectrumCalibrator test = new SpectrumCalibrator();
                state =  test;

                if ((err = test.loadKernels(context.getResources())) != 0) {
                    releaseAll(context);
                } else {
                    ((SpectrumCalibrator)state).loadSettings(context);
                    ServiceHelper.setFileNames(context, "cs_surf", ((SpectrumCalibrator)state).scanStartTime);

                    ServiceHelper.scanState = new ChartState(true);
                    ServiceHelper.scanState.spectrum.setCalibration(((SpectrumCalibrator) state).direction, ((SpectrumCalibrator) state).scale);
                }
            }
            break;
            default: {
                TuningController controller = new TuningController();
                state =  controller;

                Resources resources = context.getResources();

                // the highest error code of the three kernels wins
                err = ControllerBase.loadTable(controller.coefA = new short[1024], resources, R.raw.f2);
                // A negative code from the first table becomes 0. The later tables only replace
                // err when larger, so their negative codes are ignored; codes −1, 3, 2 give 3.
                if (err <= 0) {
                    err = 0;
                }
                byte kernelErr = ControllerBase.loadTable(controller.coefB = new short[1024], resources, R.raw.f5);
                if (kernelErr > err) {
                    err = kernelErr;
                }
                kernelErr = ControllerBase.loadTable(controller.coefC = new short[1024], resources, R.raw.f6);
                if (kernelErr > err) {
                    err = kernelErr;
                }

                if (err != 0) {
                    releaseAll(context);
                } else {
                    ControllerBase calibrator = (TuningController)state;
                    calibrator.scale = new Scale();
                    calibrator.direction = new ShiftState();
                    calibrator.control = new ControlState();

                    // Demo mode reads phase (byte), step (byte) and factor (float) from the first
                    // six bytes of demo_norm. That matches the 6-byte header DemoSource skips. A
                    // read failure is swallowed, leaving the fresh objects' defaults.
                    if (ServiceHelper.demoMode) {
                        DataInputStream in = null;
                        InputStream inx = null;

                        try {
                            inx = context.getResources().openRawResource(R.raw.demo_norm);
                            in = new DataInputStream(inx);

                            calibrator.direction.phase = in.readByte();
                            calibrator.direction.step = in.readByte();
                            calibrator.scale.factor = in.readFloat();
                        } catch (Exception ex) {
                        } finally {
                            if (in != null) try { in.close(); } catch (Exception ex) {
                            }
                            if (inx != null) try { inx.close(); } catch (Exception ex) {
                            }
                        }
                    } else {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        // Defaults are phase 0, step 0 and factor 1.025. The stored ints are cast
                        // to byte, so values outside −128..127 wrap.
                        calibrator.direction.phase = (byte) preferences.getInt("shiftDirectionNORM", 0);
                        calibrator.direction.step = (byte) preferences.getInt("shiftStepNORM", 0);
                        calibrator.scale.factor = preferences.getFloat("scaleFactorNORM", 1.025F);
                    }

                    ServiceHelper.setFileNames(context, "norm_spec", ((TuningController)state).startTime);

                    ServiceHelper.scanState = new ChartState(true);
                    ServiceHelper.scanState.spectrum.setCalibration(state.direction, state.scale);
                }
            }
            break;
        }

        return err;
    }

    void createModel() {
        switch (mode) {
            case 0: {
                model = new ActivityCalculator();
            }
            break;
            case 1: {
                model = new ParamSet();
            }
            break;
            default: {
                model = new Tuning();
            }
            break;
        }
    }

    /**
     * Expects load to have installed a TuningController whose output is non-null, a Tuning model,
     * and a non-null scanState and calcGroupD controller. Returns true when gain reaches 21600, or
     * when the calcGroupD controller has settled while this one has not.
     */
    boolean applyFrame(NormFrame frame) {
        ((TuningController)state).level = frame.index;

        final short f = frame.gain;

        ((TuningController)state).period = f;
        ServiceHelper.service.model.intensity = frame.bias;

        // The same ShortBox goes into both lists, so changing its value changes both.
        ShortBox period = new ShortBox(f);

        ServiceHelper.scanState.intSeries.values.add(period);
        ServiceHelper.scanState.buffers.samples.add(period);

        ((TuningController)state).output.vector.gainX = frame.start;
        ((TuningController)state).output.vector.gainY = frame.stop;
        ((TuningController)state).output.vector.gainZ = frame.width;
        ((TuningController)state).output.mean = frame.center;
        ((TuningController)state).output.deviation = frame.radius;

        ((TuningController)state).output.total = Math.round(
                ((float)frame.center * ((Tuning)model).scale
        ));
        ((TuningController)state).output.spread = Math.round(
                ((float)frame.radius * ((Tuning)model).scale
        ));

        // Stores a reference to the frame's sample array, not a copy.
        ServiceHelper.scanState.spectrum.rawLevels = frame.samples;

        // Despite its name, center holds the lower edge and viewWidth the upper edge. Example:
        // center 500 and radius 30 give 470 and 530.
        int center = Math.round(frame.center - frame.radius);
        int viewWidth = Math.round(frame.center + frame.radius);

        Band band = new Band(center, viewWidth, frame.flags);
        ServiceHelper.scanState.intSeries.bands.add(band);

        // Divides calcGroupD's period by 0.95, truncates the tenths and adds one step of 10.
        // Example: period 190 gives 200, then 20, then 21, so m is 210.
        final short m =
                (short) (((short)(((TuningController)(ServiceHelper.calcGroupD.state)).period / 0.95 / 10D) + 1)*10);

        // span and threshold only grow, so a smaller period never shrinks the axis.
        if (m > ServiceHelper.scanState.intSeries.span) ServiceHelper.scanState.intSeries.span = m;
        if (m > ServiceHelper.scanState.buffers.threshold) ServiceHelper.scanState.buffers.threshold = m;

        // min and max only widen to cover each new band.
        if (viewWidth > ServiceHelper.scanState.intSeries.max) ServiceHelper.scanState.intSeries.max = viewWidth;
        if (center < ServiceHelper.scanState.intSeries.min) ServiceHelper.scanState.intSeries.min = center;

        ServiceHelper.scanState.intSeries.refresh();

        return (frame.gain >= 21600) ||
                (!((TuningController)state).settled && ((TuningController)ServiceHelper.calcGroupD.state).isSettled());
    }
}
