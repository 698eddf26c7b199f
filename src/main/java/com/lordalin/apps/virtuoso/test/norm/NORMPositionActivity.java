/*
 * Placement step of the NORM flow: the user taps one of two tiles, which writes 0 or 1 into
 * Tuning.step on the shared calcGroupD model and then opens NORMStartMeasureActivity. onCreate
 * installs the crash handler, checks the service and wires the tiles. onResume closes the screen
 * on level -1 or 0, otherwise it sets level 3 and hands the service this screen's handler.
 */
package com.lordalin.apps.virtuoso.test.norm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.comm.CrashHandler;
import app.comm.ServiceHelper;
import app.comm.Tuning;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;

public class NORMPositionActivity extends CustomWindow implements View.OnClickListener {

    public static final int DEFAULT_VALUE = 0;

    private final ActivityMessageHandler stateListener = new ActivityMessageHandler(this);

    @Override
    public final void showHelp() {
        showOkDialog(getString(R.string.titleHelp), getString(R.string.objPositionHint));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        setContentView(R.layout.spec_position);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        antennaView = (ImageView) findViewById(R.id.antenna);
        batteryView = (ImageView) findViewById(R.id.battery);
        titleView = (TextView)findViewById(R.id.title);

        antennaView.setTag(Integer.valueOf(R.drawable.antenna_none));
        
        batteryView.setTag(Integer.valueOf(R.drawable.bat_charged));
        
        // When the check returns anything other than "", the screen closes before the tiles get
        // listeners.
        String failed = ServiceHelper.checkServiceState(false);
        if(failed != ""){
            finish();
            return;
        }
        
        // Заголовок
        byte testCode = 3; // Номер/код этапа измерений
        byte activityCode = 6;
        showSteps(testCode, activityCode);
        
        ((TextView)findViewById(R.id.nearLargeImg)).setOnClickListener(this);
        ((TextView)findViewById(R.id.insideLargeImg)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // nearLargeImg stores 0 and insideLargeImg stores 1. Any other id returns before an intent
        // is built, so step is written only together with navigation.
        switch (v.getId()) {
        case R.id.nearLargeImg:
            ((Tuning)ServiceHelper.calcGroupD.model).step = 0;
            break;
        case R.id.insideLargeImg:
            ((Tuning)ServiceHelper.calcGroupD.model).step = 1;
            break;
        default:
            return;
        }
        
        Intent intent = new Intent();
        intent.setClass(this, NORMStartMeasureActivity.class);
        startActivity(intent);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();

    }

    @Override
    public final void onResume() {
        super.onResume();

        String failed = ServiceHelper.checkServiceState(false);
        if (failed != "") {
            finish();
            return;
        }

        // Level -1 (after a save-and-exit) and level 0 (after the results screen's resume button)
        // both close this screen.
        if (ServiceHelper.service.getLevel() == -1) {
            finish();
            return;
        }

        if (ServiceHelper.service.getLevel() == 0) {
            finish();
            return;
        }

        // Level 3 matches the step code shown in the header.
        ServiceHelper.service.setLevel((byte) 3);

        ServiceHelper.service.setHandler(stateListener);
        // Status 3, phase 1 and polling are set only when the status differs, so returning here
        // does not restart an active poll.
        if (ServiceHelper.service.getStatus() != 3) {
            ServiceHelper.service.setStatus((byte) 3);
            ServiceHelper.service.setPhase((byte) 1);
            ServiceHelper.service.startPolling();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

}
