/*
 * First step of the NORM flow: the user picks one of seven object tiles, and the choice configures
 * the shared Tuning model in calcGroupD.model before NORMDimsActivity opens. Each tile maps to a
 * direction code from 36 to 42. The code selects a density, the density selects one of two limiter
 * sets, and delay is then seeded from limiter.c. onResume follows the same service pattern as the
 * other NORM screens, with level 1.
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

public class NORMGroupActivity extends CustomWindow implements View.OnClickListener {

    public static final int DEFAULT_VALUE = 0;

    private final ActivityMessageHandler stateListener = new ActivityMessageHandler(this);

    @Override
    public final void showHelp() {
        showOkDialog(getString(R.string.titleHelp), getString(R.string.objGroupHint));
    }

    /**
     * Clicks on any view other than the seven tiles return before the model is touched, so only a
     * tile choice changes Tuning.
     */
    @Override
    public void onClick(View v) {
        byte direction;
        switch (v.getId()) {
            case R.id.granitImg:
                direction = 36;
                break;
            case R.id.tsementImg:
                direction = 37;
                break;
            case R.id.pisokImg:
                direction = 38;
                break;
            case R.id.betonImg:
                direction = 39;
                break;
            case R.id.tsehlaImg:
                direction = 40;
                break;
            case R.id.shchebinImg:
                direction = 41;
                break;
            case R.id.gruntImg:
                direction = 42;
                break;
            default:
                return;
        }

        Tuning tuning = (Tuning)ServiceHelper.calcGroupD.model;
        // The direction code is stored first, and the density is derived from it in the switch
        // below.
        tuning.direction = direction;
        // Density of the selected material
        float density;
        // Codes 40 and 41 share 2.0, and 42 (gruntImg) falls to the default of 1.2.
        switch (direction) {
            case 36:
                density = 2.45f;
                break;
            case 37:
                density = 2.07f;
                break;
            case 38:
                density = 2.2f;
                break;
            case 39:
                density = 2.4f;
                break;
            case 40:
            case 41:
                density = 2.0f;
                break;
            default:
                density = 1.2f;
                break;
        }
        tuning.scale = density;
        
        // Only the default 1.2 is below 2f, so gruntImg gets d=30 and c=50. Every other tile gets
        // d=20 and c=30. For example, a density of 2.0 is not below 2f and takes the second set.
        if (tuning.scale < 2f) {
            tuning.limiter.a = 5;
            tuning.limiter.d = 30;
            tuning.limiter.c = 50;
        } else {
            tuning.limiter.a = 5;
            tuning.limiter.d = 20;
            tuning.limiter.c = 30;
        }
        // b is 100 whichever branch ran, and a is 5 in both.
        tuning.limiter.b = 100;
        // delay starts equal to limiter.c, for example 50 for density 1.2. The start screen
        // compares delay with limiter.d and limiter.c to decide whether it asks for density.
        tuning.delay = tuning.limiter.c;

        // The next screen is opened on top of this one, so this screen stays on the stack for
        // going back.
        Intent intent = new Intent();
        intent.setClass(this, NORMDimsActivity.class);
        startActivity(intent);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        setContentView(R.layout.norm_group);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        antennaView = (ImageView) findViewById(R.id.antenna);
        batteryView = (ImageView) findViewById(R.id.battery);
        titleView = (TextView)findViewById(R.id.title);

        antennaView.setTag(Integer.valueOf(R.drawable.antenna_none));
        
        batteryView.setTag(Integer.valueOf(R.drawable.bat_charged));
        // When the check returns anything other than "", the screen closes before the step header
        // and the tile listeners are set up.
        String failed = ServiceHelper.checkServiceState(false);
        if (failed != "") {
            finish();
            return;
        }
        
        // Заголовок
        byte testCode = 1; // Номер/код этапа измерений
        byte activityCode = 6;
        showSteps(testCode, activityCode);

        ((TextView)findViewById(R.id.granitImg)).setOnClickListener(this);
        ((TextView)findViewById(R.id.tsementImg)).setOnClickListener(this);
        ((TextView)findViewById(R.id.pisokImg)).setOnClickListener(this);
        ((TextView)findViewById(R.id.betonImg)).setOnClickListener(this);
        ((TextView)findViewById(R.id.tsehlaImg)).setOnClickListener(this);
        ((TextView)findViewById(R.id.shchebinImg)).setOnClickListener(this);
        ((TextView)findViewById(R.id.gruntImg)).setOnClickListener(this);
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

        // Both -1 and 0 close this screen. Level 0 is what the results screen's resume button
        // sets.
        if (ServiceHelper.service.getLevel() == -1) {
            finish();
            return;
        }

        if (ServiceHelper.service.getLevel() == 0) {
            finish();
            return;
        }

        // Level 1 matches the step code passed to showSteps in onCreate.
        ServiceHelper.service.setLevel((byte) 1);

        ServiceHelper.service.setHandler(stateListener);
        // Polling is restarted only if the service is not already in status 3.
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
