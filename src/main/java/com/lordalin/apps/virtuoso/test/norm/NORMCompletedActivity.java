/*
 * Shows the end state of a collection run held in the shared TuningController
 * (ServiceHelper.calcGroupD.state): its period, its level as a percentage and whether it is
 * settled. From here the user can resume collecting, open the results screen or the expert view,
 * or exit through a dialog. The ExitDialogListener callbacks either set the service level to -1
 * and finish, or start SaveTestResultActivity with request code 0 or 1; onActivityResult then
 * finishes only after a RESULT_OK. Each onResume checks the service again. Level -1 finishes the
 * screen, level 0 sends it back to collection, and any other level is replaced by 4 or 5,
 * depending on testKind, before stateListener is installed and polling is started.
 */
package com.lordalin.apps.virtuoso.test.norm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.test.SaveTestResultActivity;
import com.lordalin.apps.virtuoso.view.UpperCaseButton;

import app.comm.CrashHandler;
import app.comm.ServiceHelper;
import app.comm.TuningController;

import dialogs.ExitDialogListener;

public class NORMCompletedActivity extends CustomWindow
	implements
		View.OnClickListener,
		ExitDialogListener
{
    public final static int NO_REQUEST_CODE = 0;
    /**
     * Installed as the service's handler on every onResume, so the service reports back to this
     * same instance for as long as the screen lives.
     */
    private final ActivityMessageHandler stateListener = new ActivityMessageHandler(this);

	/* Интерфейс ExitDialogListener */

	@Override public final void onSaveAndExit ()
	{
		// Level -1 is the value that onCreate and onResume here, and in the other screens of this
		// package, answer by finishing.
		ServiceHelper.service.setLevel((byte)-1);
		finish();
	}

	@Override public final void onSaveAndFinish ()
	{
		// Request code 1 makes onActivityResult reset the level to -1 after a successful save;
		// request code 0 only finishes.
		startSaveActivity(1);
	}

	@Override public final void onDiscard ()
	{
		startSaveActivity(0);
	}

	@Override public final void onDiscardAndExit ()
	{
		finish();
	}

	@Override public final void onCancel ()
	{
		// не делаем ничего
	}

	// Результат окна сохранения: при успехе выходим,
	// для кода 1 перед выходом сбрасываем уровень.
	@Override protected final void onActivityResult (final int requestCode, final int resultCode, final Intent data)
	{
		// Any result other than RESULT_OK, and any request code other than 0 or 1, returns early
		// and leaves this screen open.
		switch (requestCode)
		{
			case 0:
				if (resultCode != RESULT_OK) return;
				break;

			case 1:
			{
				if (resultCode != RESULT_OK) return;

				ServiceHelper.service.setLevel((byte)-1);
				break;
			}

			default:
				return;
		}

		finish();
	}

	@Override public final void onBackPressed ()
	{
        // The back key and the exit button open the same dialog with the controller's isSettled
        // value; they differ only in the third argument, false here and true for the button.
        boolean saved = ((TuningController)ServiceHelper.calcGroupD.state).isSettled();
		final String text = getString(R.string.stopTestAsk);

		showTextDialog(text, saved, false);
	}

	@Override public final void showHelp ()
	{
        TuningController ctrl = ((TuningController)ServiceHelper.calcGroupD.state);

      	boolean bComplete = ctrl.isSettled();

        String hintText = getString(bComplete ? R.string.collectCompletedHint : R.string.collectStoppedHint);
		showOkDialog(getString(R.string.titleHelp), hintText);
	}

	@Override public final void showMeasInfo ()
	{
		final String text = ServiceHelper.service.describeTest(this);
		showOkDialog(getString(R.string.measInfo), text);
	}

	final void goToCollect ()
	{
        TuningController ctrl = ((TuningController)ServiceHelper.calcGroupD.state);

        // The settled flag is only latched from false to true here, when isSettled reports true;
        // it is never cleared.
        if (!ctrl.settled)
	    {
	        if (ctrl.isSettled())
	            ctrl.settled = true;
        }

		Intent intent = new Intent();
		intent.setClass(this, NORMCollectActivity.class);
		startActivity(intent);
		// Finishing removes this screen, so the back key on the collect screen does not return to
		// it.
		finish();
	}

	final void startSaveActivity (int requestCode)
	{
		Intent intent = new Intent();
		intent.setClass(this, SaveTestResultActivity.class);

		// The save screen gets the test parameters, the result list and a label built from the
		// controller's startTime.
		intent.putExtra ("testParams", ServiceHelper.service.buildParams());
		intent.putParcelableArrayListExtra ("testResults", ServiceHelper.service.buildResults());
		intent.putExtra("name", ServiceHelper.service.formatLabel(this, ((TuningController)ServiceHelper.calcGroupD.state).startTime));

		startActivityForResult(intent, requestCode);
	}

	@Override public void onClick (final View view)
	{
		Intent intent;

		switch (view.getId())
		{
			// нажали продолжить
			case R.id.buttonResumeSearch: goToCollect(); break;

			// нажали получить результаты
			case R.id.buttonSpecAct:
				intent = new Intent();
				intent.setClass(this, NORMTestCompletedActivity.class);

                // The flag is passed on unchanged and defaults to true when the launching intent
                // did not set it.
                boolean bClb = getIntent().getBooleanExtra("canContinue", true);
                intent.putExtra("canContinue", bClb);

				startActivity(intent);
				break;


			// режим спектра/тренда
			case R.id.buttonExpertMode:
				intent = new Intent();
				intent.setClass(this, NORMExpertCompletedActivity.class);
				startActivity(intent);
				break;

			// выход
			case R.id.buttonExitFT:

                boolean complete = ((TuningController)ServiceHelper.calcGroupD.state).isSettled();
				final String text = getString(R.string.stopTestAsk);
				showTextDialog(text, complete, true);
				break;
		}
	}

	@Override public final void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		boolean bComplete;
		setContentView(R.layout.norm_completed);

		Toolbar myToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

        this.antennaView = findViewById(R.id.antenna);
        this.batteryView = findViewById(R.id.battery);
        titleView = findViewById(R.id.title);

		/* Статус связи */
		ImageView image = this.antennaView;
		// Both status views start with drawable ids as tags before the service is checked.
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

		// A level of -1 left by an earlier exit closes the screen before any UI is filled in.
		if (ServiceHelper.service.getLevel() == -1)
		{
			finish();
			return;
		}

		byte testKind = ServiceHelper.service.testKind;
		// testKind 4 moves both steps up by one: it gives steps 5 and 6, while any other kind
		// gives 4 and 5. The first step is the level that onResume sets.
		int firstMode = 4;
		int secondMode = 5;
		if (testKind == 4)
		{
			firstMode = 5;
			secondMode = 6;
		}
		showSteps((byte)firstMode, (byte)secondMode);

		/* Кнопки */
		((UpperCaseButton)findViewById(R.id.buttonExitFT)).setOnClickListener(this);       // стоп и выход
		((UpperCaseButton)findViewById(R.id.buttonExpertMode)).setOnClickListener(this);   // спектр/тренд
        TuningController ctrl = ((TuningController)ServiceHelper.calcGroupD.state);
		if (!ctrl.isSettled())
		{
			((TextView)findViewById(R.id.statusText)).setText(R.string.stopped);
			actionBar.setTitle(R.string.stopped);
		}
		else
			actionBar.setTitle(R.string.completed);

		((UpperCaseButton)findViewById(R.id.buttonSpecAct)).setOnClickListener(this);

		TextView timeLabel = findViewById(R.id.mesTime);
		ProgressBar progressBar = findViewById(R.id.rightProgress);
		TextView percentLabel = findViewById(R.id.rightPercent);

		timeLabel.setText(Integer.toString(((TuningController)ServiceHelper.calcGroupD.state).period) + " " + getString(R.string.sec));
		TuningController current = ((TuningController)ServiceHelper.calcGroupD.state);

		// A settled run hides the bar. Otherwise the secondary progress marks 50, the level from
		// which onResume enables the results button.
		if (current.settled)
			progressBar.setVisibility(View.GONE);
		else
		{
			progressBar.setProgress(current.level);
			progressBar.setSecondaryProgress(50);
		}

		ctrl = ((TuningController)ServiceHelper.calcGroupD.state);
		percentLabel.setText(ServiceHelper.formatPercent(this, ctrl.settled, ctrl.level));
		((LinearLayout)findViewById(R.id.intensityBlock)).setVisibility(View.GONE);

		Button button = findViewById(R.id.buttonResumeSearch);
        // Despite its name, bComplete holds the canContinue extra. When it is false, the resume
        // button is disabled and gets no listener.
        bComplete = getIntent().getBooleanExtra("canContinue", true);
		if (bComplete)
            button.setOnClickListener(this);
		else
			button.setEnabled(false);

		// The calibration notice stays hidden unless the controller reports isOutOfRange.
		if (((TuningController)ServiceHelper.calcGroupD.state).isOutOfRange())
		{
			TextView text = findViewById(R.id.textCalibrRequired);
			text.setVisibility(View.VISIBLE);
		}
	}

    @Override public final void onDestroy ()
	{
		super.onDestroy();
	}

	@Override public final void onPause ()
	{
		super.onPause();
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

		// возврат к сбору данных
		if (ServiceHelper.service.getLevel() == 0)
		{
			goToCollect();
			return;
		}

		// устанавливаем уровень по виду теста
		byte level = ServiceHelper.service.testKind == 4 ? (byte)5 : (byte)4;

		// This uses the same test-kind mapping as the steps in onCreate: kind 4 gives level 5, any
		// other kind gives level 4.
		ServiceHelper.service.setLevel(level);

		ServiceHelper.service.setHandler(stateListener);
		// Status, phase and polling are set up only when the status is not already 3, so coming
		// back to the screen does not restart polling that is already running.
		if (ServiceHelper.service.getStatus() != 3)
		{
			ServiceHelper.service.setStatus((byte)3);
			ServiceHelper.service.setPhase((byte)1);
			ServiceHelper.service.startPolling ();
		}

        // Results become available only once the level reaches 50; level 49 keeps the button
        // disabled and level 50 enables it. This overrides the listener-only setup done in
        // onCreate.
        boolean canContinue = ((TuningController)ServiceHelper.calcGroupD.state).level >= 50;
		((Button)findViewById(R.id.buttonSpecAct)).setEnabled(canContinue);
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
