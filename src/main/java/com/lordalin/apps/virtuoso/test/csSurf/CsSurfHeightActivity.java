/*
 * Second step of the surface flow. The two height buttons set ParamSet.count to 10 or 100.
 * computeRadius then derives ParamSet.threshold from that count and the surface code stored by
 * CsSurfGroupActivity, and the start-measure screen opens. Both values stay in the shared
 * ServiceHelper.calcGroupC.model, where CsSurfStartMeasureActivity reads them to compute its
 * offset. onResume claims level 2, and closes the screen on a failed service check or level -1.
 */
package com.lordalin.apps.virtuoso.test.csSurf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;

import app.comm.CrashHandler;
import app.comm.ParamSet;
import app.comm.ServiceHelper;

public class CsSurfHeightActivity extends CustomWindow implements View.OnClickListener {

    public static final int DEFAULT_CODE = 0;

    private final CsSurfMessageHandler statusListener = new CsSurfMessageHandler(this);

    Button heightButton1, heightButton2;

    /**
     * Reads index as unsigned through & 0xFF and picks one of two radii. The smaller radius is
     * used only when count is exactly 10, the larger for any other count. Example: index 0x0F (15)
     * with count 100 gives threshold 400, and with count 10 gives 40. Any code outside 12 to 16,
     * including 0x11, takes the default pair 300 and 2000.
     */
    static void computeRadius() {
        ParamSet params = (ParamSet) ServiceHelper.calcGroupC.model;
        float radius;
        switch ((params.index & 0xFF)) {
            // Grunt
            case 12:
                radius = params.count == 10 ? 200 : 1000;
                break;
            // Gazon
            case 13:
                radius = params.count == 10 ? 200 : 1000;
                break;
            // Boloto
            case 14:
                radius = params.count == 10 ? 50 : 500;
                break;
            // Pisok 
            case 15:
                radius = params.count == 10 ? 40 : 400;
                break;
            // Shchebin
            case 16:
                radius = params.count == 10 ? 30 : 300;
                break;
            default:
                // Concrete
                radius = params.count == 10 ? 300 : 2000;
        }

        // The radius is stored in threshold, which the start screen squares as the additive term
        // of its offset formula.
        params.threshold = radius;
    }

    @Override
    public final void showHelp() {
        showOkDialog(getString(R.string.titleHelp), getString(R.string.selectHeightHint));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.cs_surf_height);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        antennaView = (ImageView) findViewById(R.id.antenna);
        batteryView = (ImageView) findViewById(R.id.battery);
        titleView = (TextView) findViewById(R.id.title);
        antennaView.setTag(R.drawable.antenna_none);

        batteryView.setTag(R.drawable.bat_charged);
        String result = ServiceHelper.checkServiceState(false);
        if (result != "") {
            finish();
            return;
        }

        showSteps((byte) 2, (byte) 5);

        heightButton1 = (Button) findViewById(R.id.buttonHeight1);
        heightButton1.setOnClickListener(this);
        // Each button caption joins the height string with the unit string.
        heightButton1.setText(getString(R.string.surfHeight1) + getString(R.string.cm));
        heightButton2 = (Button) findViewById(R.id.buttonHeight2);
        heightButton2.setOnClickListener(this);
        heightButton2.setText(getString(R.string.surfHeight2) + getString(R.string.cm));
        TextView radiusIndicator = (TextView) findViewById(R.id.radius1);
        // The R.string.m suffix is appended to whatever text each radius label already has from
        // the layout.
        radiusIndicator.append(getString(R.string.m));
        radiusIndicator = (TextView) findViewById(R.id.radius2);
        radiusIndicator.append(getString(R.string.m));
    }

    @Override
    public final void onResume() {
        super.onResume();
        String warning = ServiceHelper.checkServiceState(false);
        if (warning != "") {
            finish();
            return;
        }

        // Unlike the group screen, level 0 does not close this screen.
        if (ServiceHelper.service.getLevel() == -1) {
            finish();
            return;
        }

        ServiceHelper.service.setLevel((byte) 2);
        ServiceHelper.service.setHandler(statusListener);

        // As on the other surface screens, any status other than 3 goes back to status 3, phase 1,
        // and polling is restarted.
        if (ServiceHelper.service.getStatus() != 3) {
            ServiceHelper.service.setStatus((byte) 3);
            ServiceHelper.service.setPhase((byte) 1);
            ServiceHelper.service.startPolling();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        ParamSet params;

        switch (view.getId()) {
            case R.id.buttonHeight1:
                params = (ParamSet) ServiceHelper.calcGroupC.model;
                // count must be set before computeRadius, which reads it to choose between the two
                // radii.
                params.count = 10;
            
                computeRadius();
                intent = new Intent();
                intent.setClass(this, CsSurfStartMeasureActivity.class);
                startActivity(intent);
                return;

            case R.id.buttonHeight2:
                params = (ParamSet) ServiceHelper.calcGroupC.model;
                // Same path as the first button but with count 100, so computeRadius takes the
                // larger radius of the pair.
                params.count = 100;
            
                computeRadius();
                intent = new Intent();
                intent.setClass(this, CsSurfStartMeasureActivity.class);
                startActivity(intent);
                return;

            default:
                return;
        }
    }
}
