/*
 * Edits the delay field of the shared Tuning model (ServiceHelper.calcGroupD.model) in place,
 * using two auto-repeating step buttons and a seek bar. Every change writes the model first and
 * then calls updateDisplay, which reads the value back. updateDisplay refreshes the button states,
 * the label and the seek position, and rates the value against limiter.c and limiter.d in three
 * alarm levels. onCreate restores a stored value when it fits limiter.a..limiter.b. onResume
 * checks the service, sets level 2 and starts polling when the status is not 3.
 */
package com.lordalin.apps.virtuoso.test.norm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.view.AutoRepeatImageView;

import app.comm.CrashHandler;
import app.comm.ServiceHelper;
import app.comm.Tuning;

/**
 * Screen for choosing h in cm, kept in the control's delay within limiter.a..limiter.b. OK stores
 * the value under "normDims" and opens the position screen.
 */
public class NORMDimsActivity extends CustomWindow
	implements
		View.OnClickListener,
		SeekBar.OnSeekBarChangeListener
{
    public final static int NO_REQUEST_CODE = 0;
	/**
	 * These buttons repeat clicks while held. onPause and the clamping branches in onClick stop
	 * the repeat.
	 */
	AutoRepeatImageView decreaseButton, increaseButton;
	ImageView stateImage;
	SeekBar valueSeekBar;
	TextView valueLabel, sizeStateLabel, precisionStateLabel;
    private final ActivityMessageHandler stateListener = new ActivityMessageHandler(this);

	private void updateDisplay ()
	{
		int alarmState;

		// Both flags are exact equality tests against the bounds. If a equals b, the firstTime
		// branch wins, so increase stays enabled and the sign stays " = ".
		boolean firstTime = (((Tuning)ServiceHelper.calcGroupD.model).delay == ((Tuning)ServiceHelper.calcGroupD.model).limiter.a);
		boolean lastTime = (((Tuning)ServiceHelper.calcGroupD.model).delay == ((Tuning)ServiceHelper.calcGroupD.model).limiter.b);

		String suffix;
		String sign = " = ";

		if (firstTime)
		{
			decreaseButton.setEnabled(false);
			increaseButton.setEnabled(true);
		}
		else
		if (lastTime)
		{
			decreaseButton.setEnabled(true);
			increaseButton.setEnabled(false);
			sign = " " + getString(R.string.moreEqual) + " ";
		}
		else
		{
			decreaseButton.setEnabled(true);
			increaseButton.setEnabled(true);
		}

		suffix = getString(R.string.h) + sign + Integer.toString(((Tuning)ServiceHelper.calcGroupD.model).delay)
			+ " " + getString(R.string.cm);
		valueLabel.setText(suffix);

		// The seek bar is offset by limiter.a. With a = 10 and delay = 25 the progress is 15.
		valueSeekBar.setProgress(((Tuning)ServiceHelper.calcGroupD.model).delay - ((Tuning)ServiceHelper.calcGroupD.model).limiter.a);

		// Limiter.d is checked before limiter.c. With d = 20 and c = 30, a delay of 15 gives state
		// 2, a delay of 25 gives state 1 and a delay of 30 gives state 0.
		alarmState = 0;
		if (((Tuning)ServiceHelper.calcGroupD.model).delay < ((Tuning)ServiceHelper.calcGroupD.model).limiter.d)
			alarmState = 2;
		else
		if (((Tuning)ServiceHelper.calcGroupD.model).delay < ((Tuning)ServiceHelper.calcGroupD.model).limiter.c)
			alarmState = 1;

		stateImage.setImageResource
		(
			alarmState == 2 ? R.drawable.h_state_danger : alarmState == 1 ? R.drawable.h_state_warn : R.drawable.h_state_ok
		);

		sizeStateLabel.setText
		(
			alarmState == 2 ? R.string.sizeRed : alarmState == 1 ? R.string.sizeYellow : R.string.sizeGreen
		);

		precisionStateLabel.setText
		(
			alarmState == 2 ? R.string.precRed : alarmState == 1 ? R.string.precYellow : R.string.precGreen
		);
	}

	@Override public final void showHelp ()
	{
		showOkDialog(getString(R.string.titleHelp), getString(R.string.objDimHint));
	}

	@Override public final void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		setContentView(R.layout.spec_dims);

		Toolbar myToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

        this.antennaView = findViewById(R.id.antenna);
        this.batteryView = findViewById(R.id.battery);
        titleView = findViewById(R.id.title);

		final ImageView image = this.antennaView;
		image.setTag(Integer.valueOf(R.drawable.antenna_none));
		int status;
		String disabled;

		status = R.drawable.bat_charged;
		batteryView.setTag(Integer.valueOf(status));
		disabled = ServiceHelper.checkServiceState(false);
		if (disabled != "")
		{
			finish();
			return;
		}

		showSteps((byte)2, (byte)6);

		/* Кнопки */
		((Button)findViewById(R.id.buttonOK)).setOnClickListener(this);

		decreaseButton = (AutoRepeatImageView)findViewById(R.id.hDecreaseImg);
		decreaseButton.setOnClickListener(this);
		increaseButton = (AutoRepeatImageView)findViewById(R.id.hIncreaseImg);
		increaseButton.setOnClickListener(this);

		stateImage = findViewById(R.id.hStateImg);
		valueSeekBar = findViewById(R.id.hSeek);
		valueLabel = findViewById(R.id.hValLabel);
		sizeStateLabel = findViewById(R.id.sizeStateLabel);
		precisionStateLabel = findViewById(R.id.precisionStateLabel);

		decreaseButton.setOnClickListener(this);
		increaseButton.setOnClickListener(this);
		valueSeekBar.setOnSeekBarChangeListener(this);

		// The bar runs from 0 to b - a, and onProgressChanged maps it back as a + progress. With a
		// = 10 and b = 60, progress 0..50 covers 10..60.
		valueSeekBar.setMax(((Tuning)ServiceHelper.calcGroupD.model).limiter.b-((Tuning)ServiceHelper.calcGroupD.model).limiter.a);

		/* Частные параметры из preferences */
		// Сохранённое значение применяется, только если оно укладывается в диапазон.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.contains("normDims"))
		{
			// The current delay is used as the default, and the containment check is made first,
			// so the default only matters if the stored entry cannot be read as an int.
			int h = prefs.getInt("normDims", ((Tuning)ServiceHelper.calcGroupD.model).delay);
			if
			(
				h >= ((Tuning)ServiceHelper.calcGroupD.model).limiter.a
			&&	h <= ((Tuning)ServiceHelper.calcGroupD.model).limiter.b
			)

			((Tuning)ServiceHelper.calcGroupD.model).delay = h;
		}

		updateDisplay();
	}

	@Override public final void onPause ()
	{
		super.onPause();

        decreaseButton.stopRepeating();
        increaseButton.stopRepeating();
	}

	@Override public final void onBackPressed ()
	{
		// Back keeps any edited delay in the shared model but does not write it to preferences.
		finish();
	}

	@Override public void onClick (final View view)
	{
		switch (view.getId())
		{
			case R.id.buttonOK:
			{
				((Tuning)ServiceHelper.calcGroupD.model).update();

				// Заносим в preferences значение только когда нажимаем OK
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = prefs.edit();

				editor.putInt("normDims", ((Tuning)ServiceHelper.calcGroupD.model).delay);
				// commit writes synchronously, so the stored value is in place before the position
				// screen starts.
				editor.commit();

				Intent intent = new Intent();
				intent.setClass(this, NORMPositionActivity.class);
				startActivity(intent);
				break;
			}

			case R.id.hIncreaseImg:
				// With b = 50, delay 48 steps to 49. At delay 49 the test 50 < 50 fails, so delay
				// is clamped to 50 and the held button stops repeating.
				if (((Tuning)ServiceHelper.calcGroupD.model).delay + 1 < ((Tuning)ServiceHelper.calcGroupD.model).limiter.b)
					((Tuning)ServiceHelper.calcGroupD.model).delay++;
				else
				{
					increaseButton.stopRepeating();
					((Tuning)ServiceHelper.calcGroupD.model).delay = ((Tuning)ServiceHelper.calcGroupD.model).limiter.b;
				}
				updateDisplay();
				break;

			case R.id.hDecreaseImg:
				// This mirrors the increase case: with a = 10, delay 12 steps to 11, and delay 11
				// is clamped to 10 and stops the repeat.
				if (((Tuning)ServiceHelper.calcGroupD.model).delay - 1 > ((Tuning)ServiceHelper.calcGroupD.model).limiter.a)
					((Tuning)ServiceHelper.calcGroupD.model).delay--;
				else
				{
					decreaseButton.stopRepeating();
					((Tuning)ServiceHelper.calcGroupD.model).delay = ((Tuning)ServiceHelper.calcGroupD.model).limiter.a;
				}
				updateDisplay();
				break;
		}
	}

	@Override public final void onDestroy ()
	{
		super.onDestroy();
	}

	/* Интерфейс OnSeekBarChangeListener */

	@Override public final void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
	{
		// The setProgress call in updateDisplay arrives here with fromUser false, so only drags by
		// the user write the model, and the two methods do not call each other in a loop.
		if (fromUser)
		{
			((Tuning)ServiceHelper.calcGroupD.model).delay = ((Tuning)ServiceHelper.calcGroupD.model).limiter.a+progress;
			updateDisplay();
		}
	}

	@Override public final void onResume ()
	{
		super.onResume();
        String error = ServiceHelper.checkServiceState(false);
		if (error != "")
		{
			finish();
			return;
		}

		if (ServiceHelper.service.getLevel() == -1)
		{
			finish();
			return;
		}

		// Unlike the completed screen, level 0 just closes this screen rather than opening
		// collection.
		if (ServiceHelper.service.getLevel() == 0)
		{
			finish();
			return;
		}

		// Level 2 matches the step given to showSteps in onCreate.
		ServiceHelper.service.setLevel((byte)2);

		ServiceHelper.service.setHandler(stateListener);
		// Polling is restarted only when the status is not already 3.
		if (ServiceHelper.service.getStatus() != 3)
		{
			ServiceHelper.service.setStatus((byte)3);
			ServiceHelper.service.setPhase((byte)1);
			ServiceHelper.service.startPolling ();
		}
	}

	@Override public final void onStart ()
	{
		super.onStart();
	}

	@Override public final void onStartTrackingTouch (SeekBar seekBar)
	{
		/* пустой обработчик */
	}

	@Override public final void onStop ()
	{
		super.onStop();
	}

	@Override public final void onStopTrackingTouch (SeekBar seekBar)
	{
		/* пустой обработчик */
	}
}
