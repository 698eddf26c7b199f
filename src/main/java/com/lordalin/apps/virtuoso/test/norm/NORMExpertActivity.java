/*
 * Shows the live spectrum or the trend of the shared scan data, switching between them with the
 * mode stored in ServiceHelper.scanState.mode, and shows the period, intensity and percentage of
 * the shared TuningController. showRecalcProgress keeps one progress dialog, created on demand and
 * shared between calls, which onPause dismisses. onResume checks the service and sets level 4 or 5
 * from testKind. It then either shows the search dialog while the controller is running, or starts
 * spectrum polling with status 8 and phase 3 when that status is not already set.
 */
package com.lordalin.apps.virtuoso.test.norm;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;


import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.view.SpectrumGraph;
import com.lordalin.apps.virtuoso.view.TrendGraph;

import app.comm.CrashHandler;
import app.comm.ServiceHelper;
import app.comm.TuningController;

public class NORMExpertActivity extends CustomWindow
	implements
		View.OnClickListener
{
    public final static int NO_REQUEST_CODE = 0;
	/**
	 * This is null whenever no dialog is showing; showRecalcProgress creates it, and both
	 * showRecalcProgress and onPause clear it.
	 */
	ProgressDialog progressDialog;
	TextView timeLabel, intensityLabel, percentLabel;
	ProgressBar progressBar;

	SpectrumGraph spectrumGraph;
	TrendGraph trendGraph;
	ImageButton spectrumButton, trendButton;
    private final ActivityMessageHandler stateListener = new ActivityMessageHandler(this);

	@Override public final void showHelp ()
	{
		showOkDialog(getString(R.string.titleHelp), getString(R.string.collectHint));
	}

	@Override public final void showMeasInfo ()
	{
		final String text = ServiceHelper.service.describeTest(this);
		showOkDialog(getString(R.string.measInfo), text);
	}

	/* Кнопки переключения режимов */

	final void updateModeButtons ()
	{
		// The mode lives in ServiceHelper.scanState rather than in this activity, so the chosen
		// view outlives it.
		if (ServiceHelper.scanState.mode == 2)
		{
			// Any mode other than 2 falls through to the spectrum branch, not only mode 0.
			spectrumButton.setSelected(false);
			trendButton.setSelected(true);

			spectrumGraph.hide();
			trendGraph.updateViewMode();
			trendGraph.show();
		}
		else
		{
			spectrumButton.setSelected(true);
			trendButton.setSelected(false);

			trendGraph.hide();
			spectrumGraph.updateMode();
			spectrumGraph.show();
		}
	}

	// recalcPhase == -1 - идёт поиск, иначе прогресс пересчёта (0..10);
	// ненулевой recalcVal закрывает диалог.
	public final void showRecalcProgress (byte recalcPhase, byte recalcVal)
	{
		boolean searching = recalcPhase == -1;
		if (progressDialog == null)
		{
			// Only the first call creates and shows the dialog; later calls find the same two bars
			// and update them.
			progressDialog = new ProgressDialog(this);
			progressDialog.show();
			progressDialog.setContentView(R.layout.dialog_recalc);
			progressDialog.setCancelable(false);
		}

		ProgressBar progressSearch = progressDialog.findViewById(R.id.progressSearch);
		ProgressBar progressRecalc = progressDialog.findViewById(R.id.progressRecalc);

		if (searching)
		{
			progressSearch.setVisibility(View.VISIBLE);
			progressRecalc.setVisibility(View.GONE);
		}
		else
		{
			// Phases above 10 are capped: phase 14 shows a full 10/10 bar, while phase 3 shows
			// 3/10.
			byte progress = recalcPhase > 10 ? (byte)10 : recalcPhase;
			progressRecalc.setMax(10);
			progressRecalc.setProgress(progress);

			progressSearch.setVisibility(View.GONE);
			progressRecalc.setVisibility(View.VISIBLE);
		}

		// The dismiss check comes after the bars are set. A call with a nonzero recalcVal and no
		// open dialog therefore creates the dialog and closes it at once.
		if (recalcVal != 0)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override public final void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		setContentView(R.layout.norm_expert);

        this.antennaView = findViewById(R.id.antenna);
        this.batteryView = findViewById(R.id.battery);
        titleView = findViewById(R.id.title);

		final ImageView image = this.antennaView;
		image.setTag(Integer.valueOf(R.drawable.antenna_none));
		int status;
		String disabled;

		status = R.drawable.bat_charged;
		batteryView.setTag(Integer.valueOf(status));
		disabled = ServiceHelper.checkServiceState(true);
		if (disabled != "")
		{
			finish();
			return;
		}

		byte testKind = ServiceHelper.service.testKind;
		int firstMode = 4;
		int secondMode = 5;
		if (testKind == 4)
		{
			firstMode = 5;
			secondMode = 6;
		}
		showSteps((byte)firstMode, (byte)secondMode);

		/* Поля с информацией о процентах и времени */

		timeLabel = findViewById(R.id.mesTime);
		intensityLabel = findViewById(R.id.intensity);

		progressBar = findViewById(R.id.rightProgress);
		percentLabel = findViewById(R.id.rightPercent);

		// A settled run hides the bar; otherwise the secondary progress is fixed at 50.
		if (((TuningController)ServiceHelper.calcGroupD.state).settled)
			progressBar.setVisibility(View.GONE);
		else
			progressBar.setSecondaryProgress(50);

	/* График */

		spectrumGraph = findViewById(R.id.spcGraph);
		// Both graphs are bound to models held in ServiceHelper.scanState, so they show whatever
		// data the service keeps there.
		spectrumGraph.setModel(ServiceHelper.scanState.spectrum);

		trendGraph = findViewById(R.id.trendGraph);
		trendGraph.setIntTrend(ServiceHelper.scanState.intSeries);

		/* Кнопки перехода в разные режимы */
		spectrumButton = findViewById(R.id.buttonSpcIn);
		spectrumButton.setOnClickListener(this);
		trendButton = findViewById(R.id.buttonTrend);
		trendButton.setOnClickListener(this);

		((ImageButton)findViewById(R.id.buttonBack)).setOnClickListener(this);

		updateModeButtons();
	}

	/* Интерфейс OnClickListener */

	@Override public void onClick (final View view)
	{
		switch (view.getId())
		{
			// спектр
			case R.id.buttonSpcIn:
				// Pressing the mode that is already active returns without redrawing.
				if (ServiceHelper.scanState.mode == 0) return;
				ServiceHelper.scanState.mode = 0;
				updateModeButtons();
				break;

			// тренд
			case R.id.buttonTrend:
				if (ServiceHelper.scanState.mode == 2) return;
				ServiceHelper.scanState.mode = 2;
				updateModeButtons();
				break;

			// возврат к данным об измерении
			case R.id.buttonBack:
				finish();
				break;
		}
	}

	@Override public final void onDestroy ()
	{
		super.onDestroy();
	}

	@Override public final void onPause ()
	{
		super.onPause();

		// The graphs' repeats are stopped so they do not keep running while the screen is paused.
		spectrumGraph.stopRepeats();
		trendGraph.stopAutoRepeat();

		// Dismissing here avoids keeping a dialog over a paused screen; onResume shows it again if
		// the controller is still running.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override public final void onResume ()
	{
		super.onResume();

        String error = ServiceHelper.checkServiceState(true);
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
		// As on the completed screen, kind 4 gives level 5 and any other kind gives level 4.
		ServiceHelper.service.setLevel((ServiceHelper.service.testKind == 4)
		? (byte)5 : (byte)4);

		ServiceHelper.service.setHandler(stateListener);

		// While the controller is running, only the search state of the dialog is shown and
		// polling is left as it is. Otherwise setSpectrumStart is called before the switch to
		// status 8, and only when that status is not already set.
		if (((TuningController)ServiceHelper.calcGroupD.state).isRunning())
			showRecalcProgress((byte)-1, (byte)0);
		else
		if (ServiceHelper.service.getStatus() != 8)
		{
			ServiceHelper.service.setSpectrumStart();

			ServiceHelper.service.setStatus((byte)8);
			ServiceHelper.service.setPhase((byte)3);
			ServiceHelper.service.startPolling();
		}

		// A period of 0 is treated as having no data: every field shows a dash and the bar is
		// reset to 0.
		if (((TuningController)ServiceHelper.calcGroupD.state).period == 0)
		{
			intensityLabel.setText(R.string.dash);
			timeLabel.setText(R.string.dash);

			progressBar.setProgress(0);
			percentLabel.setText(R.string.dash);
		}
		else
		{
			// Intensity comes from the service model, while time, level and settled come from the
			// shared controller.
			intensityLabel.setText(Short.toString(ServiceHelper.service.model.intensity) + " " + getString(R.string.cps));
			timeLabel.setText(Integer.toString(((TuningController)ServiceHelper.calcGroupD.state).period) + " " + getString(R.string.sec));

			progressBar.setProgress(((TuningController)ServiceHelper.calcGroupD.state).level);
			percentLabel.setText(ServiceHelper.formatPercent (this,
				((TuningController)ServiceHelper.calcGroupD.state).settled, ((TuningController)ServiceHelper.calcGroupD.state).level));
		}
	}

	@Override public final void onStart ()
	{
		super.onStart();
	}

	@Override public final void onStop ()
	{
		super.onStop();
	}
}
