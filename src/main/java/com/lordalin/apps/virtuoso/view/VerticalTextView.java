/*
 * Shows a text view turned a quarter turn, swapping width and height while measuring and rotating
 * the canvas while drawing. Bottom vertical gravity selects counterclockwise rotation and is
 * replaced by top gravity; any other gravity keeps clockwise.
 */
package com.lordalin.apps.virtuoso.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class VerticalTextView extends AppCompatTextView {

    final boolean clockwise;

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final int gravity = getGravity();
        if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
            clockwise = false;
        } else {
            clockwise = true;
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        try {
            final TextPaint textPaint = getPaint();
            textPaint.setColor(getCurrentTextColor());
            textPaint.drawableState = getDrawableState();
            // The text layout is drawn directly rather than through super.onDraw, so unrotated
            // text is never painted too; restore undoes the transforms.
            canvas.save();
            if (clockwise) {
                // Clockwise moves the origin to the right edge so text reads top to bottom;
                // otherwise the origin sits at the bottom and text reads bottom to top.
                canvas.translate(getWidth(), 0);
                canvas.rotate(90);
            } else {
                canvas.translate(0, getHeight());
                canvas.rotate(-90);
            }
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
            getLayout().draw(canvas);
            canvas.restore();
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the specs swapped so text lays out along the view's height, then swaps the
        // measured size back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

}
