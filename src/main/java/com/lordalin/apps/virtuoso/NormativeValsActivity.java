/*
 * Shows a two-column table of reference values read from a UTF-16 raw text resource, but only
 * while AppState reports the device ready; otherwise the activity closes itself. onCreate builds
 * the table once, using the first line as the heading and each later tab-separated line as a row.
 * onResume repeats the readiness check and, when it passes, hands the status listener to
 * AppState.Device. Help and measurement-info messages go through the inherited showMessage.
 */
package com.lordalin.apps.virtuoso;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NormativeValsActivity extends CustomWindow {
    /**
     * One listener per activity instance; onResume registers this same object with the device each
     * time the readiness check passes.
     */
    private final StatusListener statusListener = new StatusListener(this);
    
    /*
     *  шоу тех инфо
     */
    @Override
    public final void showMeasInfo() {
    	showMessage(getString(R.string.measInfo), AppState.Device.getMeasInfo(this));
    }
    
    /*
     *  шоу хелп
     */
    @Override
    public final void showHelp() {
    	showMessage(getString(R.string.titleHelp), getString(R.string.normValsHint));
    }

    // при создании окна
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the process-wide default handler for uncaught exceptions, so from here on
        // crashes on any thread go to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        setContentView(R.layout.norm_vals);

        Toolbar toolbar = findViewById(R.id.toolbar);
        a(toolbar);
        e().a(true);
        
        // антенна, батарея, имя
        antennaView = findViewById(R.id.antenna);
        batteryView = findViewById(R.id.battery);
        titleView = findViewById(R.id.title);
        
        // The tags hold the starting drawable ids for the antenna and battery indicators.
        antennaView.setTag(R.drawable.antenna_none);
        batteryView.setTag(R.drawable.bat_charged);

        // если прибор еще не подключен - ничего не показываем, просим подключить
    	String whyToKeep = AppState.getNotReadyReason(true);
    	// Any reason other than the empty literal closes the activity before the resource is read,
    	// so no table is built for a device that is not ready.
    	if (whyToKeep != "")
    		finish();
    	else {
			BufferedReader r = null;
			InputStreamReader inputStreamReader = null;
			// An IOException while reading is swallowed, which leaves the heading and any rows
			// already added on screen.
			try {
				InputStream rFile = getResources().openRawResource(R.raw.norm_jp);
				// The resource is decoded as UTF-16, so text stored in another encoding would show
				// garbled.
				inputStreamReader = new InputStreamReader(rFile, "UTF-16");
				r = new BufferedReader(inputStreamReader);
				String line;
				int lineCounter = 0;
				
				TableLayout layout = findViewById(R.id.normValsBody);
				
				while ((line = r.readLine()) != null) {
					if (lineCounter == 0) {
						TextView title = findViewById(R.id.normValsTitle);
						title.setText(line);
					}
					else {
						String[] vals = line.split("\t");
						// Reading stops at the first line with fewer than two tab-separated
						// fields, such as a blank trailing line, and ignores every line after it;
						// fields after the second are dropped.
						if (vals.length < 2)
							break;
						TableRow tableRow = new TableRow(this);
						
						TextView newTextView = new TextView(this);
						float normFontSize = getResources().getDimension(R.dimen.text_small);
						float currentDPI = getResources().getDisplayMetrics().density;
						// getDimension returns pixels and setTextSize(float) expects scaled
						// pixels, so dividing by density converts back; for example 28 px at
						// density 2.0 gives 14.
						newTextView.setTextSize(normFontSize / currentDPI);
						newTextView.setText(vals[0]);
						newTextView.setGravity(Gravity.RIGHT);
	                    tableRow.addView(newTextView);
	                    
	                    newTextView = new TextView(this);
						newTextView.setTextSize(normFontSize / currentDPI);
						newTextView.setText(vals[1]);
						// The 20 pixel left padding separates the right-aligned first column from
						// the left-aligned second column.
						newTextView.setPadding(20, 0, 0, 0);
						newTextView.setGravity(Gravity.LEFT);
	                    tableRow.addView(newTextView);
        
	                    layout.addView(tableRow);
					}
					lineCounter++;
				}
			} catch (IOException e) {
				// ошибку чтения игнорируем, показываем то, что успели прочитать
			} finally {
				try {
					r.close();
					inputStreamReader.close();
				} catch (IOException e) {
				}
			}
    	}
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // если прибор еще не подключен - ничего не показываем, просим подключить
    	String whyToKeep = AppState.getNotReadyReason(true);
    	// The check repeats on every resume, so a window that is no longer ready closes instead of
    	// attaching the listener.
    	if (whyToKeep != "")
    		finish();
    	else
	        // вешаем контроллер статуса
	        AppState.Device.setStatusListener(statusListener);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
}
