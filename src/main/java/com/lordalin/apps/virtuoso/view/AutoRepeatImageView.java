/*
 * Image view that clicks once on touch down and then posts a runnable after a delay, removing it
 * again on release or cancel. The delay and the stored interval come from the initialDelay and
 * repeatInterval layout attributes.
 */
package com.lordalin.apps.virtuoso.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.lordalin.apps.virtuoso.R;

public class AutoRepeatImageView extends AppCompatImageView implements View.OnTouchListener {

	/**
	 * Wait before the runnable is first posted. It defaults to 500 ms and is replaced by
	 * initialDelay when that attribute is set.
	 */
	private int delayMillis = 500;
	/**
	 * Filled from repeatInterval (default 200). This class only stores it.
	 */
	int intervalMillis = 200;

	/**
	 * There is one instance per view, so stopRepeating removes exactly what onTouch posted.
	 */
	Runnable repeatRunnable = new RepeatClickRunnable(this);
	
	public AutoRepeatImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(attrs);		
		setOnTouchListener(this);
	}
	
	public AutoRepeatImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(attrs);		
		setOnTouchListener(this);
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			v.setPressed(true);
			// Drops any run still pending so that two never queue up.
			stopRepeating();
			performClick();
			postDelayed(repeatRunnable, delayMillis);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			v.setPressed(false);
			stopRepeating();
		}
		// Consuming every event keeps UP and CANCEL coming to this listener. The click fires
		// through performClick on down, not on release.
		return true;
	}	
	
	private void loadAttributes(AttributeSet attrs) {
		TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.AutoRepeatImageView, 0, 0);
		try {
			// Without the initialDelay and repeatInterval attributes, 500 and 200 stay.
			delayMillis = a.getInteger(R.styleable.AutoRepeatImageView_initialDelay, 500);
			intervalMillis = a.getInteger(R.styleable.AutoRepeatImageView_repeatInterval, 200);
		} finally {
			a.recycle();
		}
	}	
	
	public final void stopRepeating() {
		removeCallbacks(repeatRunnable);
	}	
	
}
