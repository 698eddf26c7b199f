/*
 * Shows its label in upper case by converting the text from the layout attributes once in each
 * constructor; text set later through setText keeps its case.
 */
package com.lordalin.apps.virtuoso.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class UpperCaseButton extends AppCompatButton {

    public UpperCaseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // toUpperCase() follows the device's default locale.
        setText(getText().toString().toUpperCase());
    }

    public UpperCaseButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setText(getText().toString().toUpperCase());
    }

}
