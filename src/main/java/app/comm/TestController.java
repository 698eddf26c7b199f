/*
 * Runs a standalone spectrum test. startTest builds a SpectrumCalibrator, loads its kernels and
 * settings, sets the output file names and installs a fresh ChartState in ServiceHelper.scanState.
 * release saves and drops the calibrator, then releases that chart state.
 */
package app.comm;

import android.content.Context;

import com.lordalin.apps.virtuoso.test.TestTypeActivity;

public final class TestController {

    public SpectrumCalibrator test;

    public TestController() {
    }

    public void release(Context context) {

        if (test != null) {
            test.saveAndRelease(context);
            test = null;
        }
        if (ServiceHelper.scanState != null) {
            ServiceHelper.scanState.release();
            ServiceHelper.scanState = null;
        }
    }

    /**
     * Returns 0 on success, or the loadKernels code after release has already cleared the test.
     */
    public byte startTest(TestTypeActivity activity) {

        byte err;

        test = new SpectrumCalibrator();

        if ((err = test.loadKernels(activity.getResources())) != 0) {
            release(activity);
            return err;
        }
        test.loadSettings(activity);

        ServiceHelper.setFileNames(activity, "cs_der", test.scanStartTime);

        //------------test results & graph-----------------//
        ServiceHelper.scanState = new ChartState(false);
        ServiceHelper.scanState.spectrum.setCalibration(test.direction, test.scale);

        return err;
    }
}
