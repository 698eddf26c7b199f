/*
 * Shows the detectors handed over in the "detectors" extra. On a tap, it splits the chosen entry
 * into name and address, saves both in the default preferences and starts ConnectingActivity,
 * which reads them back. The screen finishes right after, so it does not stay under the connecting
 * screen.
 */
package com.lordalin.apps.virtuoso;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import app.comm.CrashHandler;
import app.comm.DetectorInfo;

/**
 * List of the detectors found by the search, as "name\nMAC" entries in the extra "detectors". A
 * pick stores the detector under the preferences name and addr and connects to it.
 */
public class DetectorsActivity extends CustomWindow implements AdapterView.OnItemClickListener
{
  @Override
  public final void showHelp()
  {
    showInfoDialog(
      getString(R.string.titleHelp),
      getString(R.string.detectorsHint)
    );
  }

  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    // Installed first, before super.onCreate, as on the connecting screen.
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

    super.onCreate(savedInstanceState);

    setContentView(R.layout.detectors);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    this.antennaView = (ImageView) findViewById(R.id.antenna);
    this.batteryView = (ImageView) findViewById(R.id.battery);
    this.titleView = (TextView) findViewById(R.id.title);

    this.antennaView.setTag(Integer.valueOf(R.drawable.antenna_none));
    this.batteryView.setTag(Integer.valueOf(R.drawable.bat_charged));

    ListView list = (ListView) findViewById(R.id.detectorList);
    // Each entry is shown as it is, with its newline putting the name and the address on separate
    // lines.
    list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
      getIntent().getStringArrayListExtra("detectors")));
    list.setOnItemClickListener(this);
  }

  //------------------------------------------------------------------------------------------------------------------

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // remember the picked detector
    DetectorInfo detector = new DetectorInfo((String) parent.getItemAtPosition(position));

    // An entry without a newline leaves both name and address empty, and those empty strings are
    // what gets stored.
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
    editor.putString("name", detector.getName());
    editor.putString("addr", detector.getAddress());
    // commit writes synchronously, so the values are saved before ConnectingActivity reads the
    // same keys in its onCreate.
    editor.commit();

    Intent intent = new Intent();
    intent.setClass(this, ConnectingActivity.class);
    startActivity(intent);

    // Removed from the back stack, so leaving the connecting screen does not return to this list.
    finish();
  }
}
