/*
 * Spline that samples its value at a position into the one-element array d.
 */
package androidx.constraintlayout.motion.widget;

import android.view.View;

import splines.ViewSpline;

final class c_2 extends ViewSpline {
    float[] d = new float[1];

    @Override
    public final void c(View view, float position) {
        this.d[0] = get(position);
        // Always ends with a NullPointerException.
        throw null;
    }
}
