/*
 * Shows a read-only table of normative values loaded from the raw resource norm_jp. The resource
 * is decoded as UTF-16 text. Its first line becomes the title, and each later line is split on
 * tabs into a right-aligned first column and a left-aligned second column. Unlike the setup
 * screens, it calls checkServiceState with true and never changes the service level or starts
 * polling. On resume it only re-registers resultCallback with the service.
 */
package com.lordalin.apps.virtuoso.test;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.comm.CrashHandler;
import app.comm.ServiceHelper;

public class NormativeValsActivity
	extends CustomWindow
{
	@Override

	//********************************************************************************************
	// Custom handlers
	
	public final void showHelp()
	{
		showOkDialog(getString(R.string.titleHelp), getString(R.string.normValsHint));
	}


	@Override

	public final void showMeasInfo()
	{
		// The dialog text comes from the service's describeTest for this activity.
		showOkDialog(getString(R.string.measInfo), ServiceHelper.service.
			describeTest(NormativeValsActivity.this));
	}
	
	
	//********************************************************************************************
	// Client code
	
	public static final int NONE = 0;

	/** Result dispatcher: */
	private final TestActivityHandler resultCallback = new TestActivityHandler(this);
	

	@Override

	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		
		setContentView(R.layout.norm_vals);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Find status views:
		antennaView = (ImageView)findViewById(R.id.antenna);
		batteryView = (ImageView)findViewById(R.id.battery);
		titleView = (TextView)findViewById(R.id.title);
		antennaView.setTag((Integer)R.drawable.antenna_none);

		// Close the window if a non-empty message is returned:
		batteryView.setTag(R.drawable.bat_charged);
		// A message closes the screen before the resource is read, so no table rows are built.
		if (ServiceHelper.checkServiceState(true) != "")
		{
			finish();
			return;
		}
		
		// ****************************************************************************************
		// Read data from the resource file (first line is the title, then tab-separated rows):
		InputStream is = this.getResources().openRawResource(R.raw.norm_jp);
		InputStreamReader isr = null;
		BufferedReader br = null;
		String line;
		String[] tokens;
		try
		{
			// Java's UTF-16 charset reads a byte-order mark to choose the byte order and assumes
			// big-endian when there is none, so the resource bytes must match.
			isr = new InputStreamReader(is, "UTF-16");
			br = new BufferedReader(isr);
			TableLayout tl = (TableLayout)findViewById(R.id.normValsBody);
			TableRow tr;
			TextView label;
			int i = 0;
			float textSize = 0;
			while ((line = br.readLine()) != null)
			{
				if (i == 0)
					((TextView)findViewById(R.id.normValsTitle)).setText(line);
				else
				{
					tokens = line.split("\t");
					// A line with fewer than two tab-separated fields stops reading entirely, so
					// an empty line ends the table. Fields after the second are ignored. For
					// example, "A\tB\tC" shows A and B.
					if (tokens.length < 2) break;
					tr = new TableRow(this);
					label = new TextView(this);
					// getDimension returns pixels and setTextSize takes scaled pixels, so the
					// value is divided by density. For example, 21 px at density 1.5 gives 14.
					textSize = getResources().getDimension(R.dimen.text_small) /
						getResources().getDisplayMetrics().density;
					label.setTextSize(textSize);
					label.setText(tokens[0]);
					label.setGravity(Gravity.RIGHT);
					tr.addView(label);
					label = new TextView(this);
					label.setTextSize(textSize);
					label.setText(tokens[1]);
					// A 20 px left padding separates the value column from the right-aligned label
					// column.
					label.setPadding(20, 0, 0, 0);
					label.setGravity(Gravity.LEFT);
					tr.addView(label);
					tl.addView(tr);
				}
				// The counter also advances after the title line, so data rows begin at i equal to
				// 1.
				++i;
			}
		}
		catch (IOException excp)
		{
		}
		finally
		{
			try
			{
				// Closing the BufferedReader also closes the wrapped reader and the raw stream.
				br.close();
				isr.close();
			}
			catch (IOException excp)
			{
			}
		}
	}


	@Override

	public final void onStart()
	{
		super.onStart();
	}


	@Override

	public final void onStop()
	{
		super.onStop();
	}


	@Override

	public final void onResume()
	{
		// The service check repeats on every return to the screen. If it passes, resultCallback is
		// registered with the service again.
		super.onResume();

		// Close the window if a non-empty message is returned:
		if (ServiceHelper.checkServiceState(true) != "")
		{
			finish();
			return;
		}

		// Refresh pointer to this activity:
		ServiceHelper.service.setHandler(resultCallback);
	}


	@Override

	public final void onPause()
	{
		super.onPause();
	}


	@Override

	public final void onDestroy()
	{
		super.onDestroy();
	}
}
