/*
 * Turns a curve into an oscillating value. Method a samples amplitude, rate and offset at a
 * position, advances a phase by the elapsed time times the rate, and returns a sine of that phase.
 * The phase is kept in the a_2 map, under the view and then the name in b, between calls.
 */
package androidx.constraintlayout.motion.widget;

import android.util.Log;
import android.view.View;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;

import curves.CurveFit;

public abstract class b0_2 {
    /**
     * Set by a: false when the sampled rate is zero, true otherwise.
     */
    protected boolean d;
    protected CurveFit a;
    /**
     * Time of the previous call to a, in nanoseconds.
     */
    long e;
    /**
     * Phase in cycles, reduced modulo 1. It stays NaN until a loads it from the cache or defaults
     * it to 0.
     */
    float f = Float.NaN;
    private String b;
    /**
     * Scratch buffer that the curve fills with amplitude, rate and offset, in that order.
     */
    private float[] c = new float[3];

    public abstract boolean b(float position, long time, View view, a_2 cache);

    public final float a(float position, long time, View view, a_2 cache) {
        this.a.interpolate(position, this.c);
        float[] values = this.c;
        float rate = values[1];
        // A zero rate means no oscillation, so the offset is returned unchanged and the phase is
        // not touched.
        if (rate == 0.0f) {
            this.d = false;
            return values[2];
        }
        if (Float.isNaN(this.f)) {
            String key = this.b;
            HashMap viewValues = (HashMap) cache.a;
            float stored;
            if (viewValues.containsKey(view) && ((HashMap) viewValues.get(view)).containsKey(key) && ((float[]) ((HashMap) viewValues.get(view)).get(key)).length > 0) {
                stored = ((float[]) ((HashMap) viewValues.get(view)).get(key))[0];
            } else {
                stored = Float.NaN;
            }
            this.f = stored;
            if (Float.isNaN(this.f)) {
                this.f = 0.0f;
            }
        }
        // Example: stored phase 0.5, rate 1 and 250,000,000 ns elapsed give 0.5 + 0.25 = 0.75.
        // Then sin(2π·0.75) = -1, so the result is the offset minus the amplitude.
        float phase = (float) (((((double) (time - this.e)) * 1.0E-9d * ((double) rate)) + this.f) % 1.0d);
        this.f = phase;
        String key = this.b;
        HashMap viewMap = (HashMap) cache.a;
        HashMap keyValues;
        if (!viewMap.containsKey(view)) {
            keyValues = new HashMap();
            keyValues.put(key, new float[]{phase});
            viewMap.put(view, keyValues);
        } else {
            keyValues = (HashMap) viewMap.get(view);
            if (keyValues.containsKey(key)) {
                float[] stored = (float[]) keyValues.get(key);
                if (stored.length <= 0) {
                    stored = Arrays.copyOf(stored, 1);
                }
                stored[0] = phase;
                keyValues.put(key, stored);
            } else {
                keyValues.put(key, new float[]{phase});
                viewMap.put(view, keyValues);
            }
        }
        this.e = time;
        float amplitude = this.c[0];
        float sin = (((float) Math.sin((double) (this.f * 6.2831855f))) * amplitude) + this.c[2];
        // This is only reached with a nonzero rate, so d ends up true.
        this.d = amplitude != 0.0f || rate != 0.0f;
        return sin;
    }

    @Override
    public final String toString() {
        String str = this.b;
        new DecimalFormat("##.##");
        return str;
    }

    public final void c(String str) {
        this.b = str;
    }

    public void d(int count) {
        Log.e("SplineSet", "Error no points added to " + this.b);
    }

    public b0_2() {
        float[][] points = new float[10][3];
        this.d = false;
    }
}
