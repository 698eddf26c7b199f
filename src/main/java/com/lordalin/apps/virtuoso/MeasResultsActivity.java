/*
 * Lists saved HTML report files and lets the user share or delete a selection. The adapter is a
 * static field shared by every instance, filled from the reports directory only when it is null.
 * As a result, the list is built once and reused until clearAdapter drops it. Share sends the
 * selected URIs through a system chooser. Delete asks for confirmation in a ConfirmDialog, whose
 * callbacks come back through refreshReports and onItemsChanged.
 */
package com.lordalin.apps.virtuoso;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;
import com.lordalin.apps.virtuoso.core.CrashHandler;
import com.lordalin.apps.virtuoso.core.DeviceLink;
import com.lordalin.apps.virtuoso.core.ReportItem;
import com.lordalin.apps.virtuoso.dialogs.CalibrCallbacks;
import com.lordalin.apps.virtuoso.dialogs.ConfirmDialog;
import com.lordalin.apps.virtuoso.view.ReportsAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MeasResultsActivity extends AppCompatActivity implements View.OnClickListener, CalibrCallbacks {

  /**
   * Static, so it outlives the activity and is reused by the next onCreate until clearAdapter sets
   * it to null.
   */
  static ArrayAdapter reportAdapter;
  Button shareButton;
  Button deleteButton;

  /**
   * Empties and drops the shared adapter, so the next onCreate reloads the file list. The field is
   * nulled in finally, even when clear throws.
   */
  public static void clearAdapter() {
    if(reportAdapter != null)
    	try {
    		reportAdapter.clear();
    	}
    	catch(Exception e) {
    	}
    	finally {
    		reportAdapter = null;
    	}
  }

  /**
   * Returns one ReportItem per file name accepted by ReportFileFilter, sorted by File's natural
   * ordering. A null listing, such as an unreadable directory, yields an empty list.
   */
  private List loadReportFiles() {

    File[] files = DeviceLink.getReportsDir(this).listFiles(new ReportFileFilter(this));
    // Arrays.sort on File uses abstract-path order, so names in one directory come out roughly
    // alphabetical, e.g. a.html before b.html.
    if(files != null)
      Arrays.sort(files);

    List fileList = new ArrayList();

    int cnt = files != null ? files.length  : 0;
    if(cnt > 0)
      for(File f : files) {
        fileList.add(new ReportItem(f.getName()));
      }
    return fileList;
  }

  final public void openReport(String filename){
	  Intent intent = new Intent(Intent.ACTION_VIEW);
	  // The file is resolved inside the reports directory and opened by any viewer for text/html
	  // through a file URI.
	  final File file = new File(DeviceLink.getReportsDir(this), filename);
	  final Uri uri = Uri.fromFile(file);
	  intent.setDataAndType(uri, "text/html");
	  startActivity(intent);
  }

  @Override
  public final void refreshReports() {
    ((ReportsAdapter)reportAdapter).refresh();
  }

  @Override
  public final void onItemsChanged() {
  }

  @Override
  public void onClick(View v) {

	  switch(v.getId()) {
	  case R.id.buttonDelete:
	  {
		  // An empty selection only shows a toast; no dialog is opened.
		  int count = ((ReportsAdapter)reportAdapter).getSelectedCount();
		  if(count == 0) {
			Toast t = Toast.makeText(this, R.string.noItemSel, Toast.LENGTH_SHORT);
			t.show();
		    return;
		  }
		  String title = getString(R.string.deleteReports);
		  String message = getString(R.string.deleteReportsAsk);
		  android.support.v4.app.p manager = d();
	      ConfirmDialog dialog = new ConfirmDialog();
	      Bundle args = new Bundle();
	      // The dialog reads its title and text from these argument keys, and is shown under the
	      // tag dialog_yn.
	      args.putString("title", title);
	      args.putString("text", message);
	      dialog.e(args);
	      dialog.a(manager, "dialog_yn");
	  }
	  break;

	  case R.id.buttonShare:

	    ArrayList<Parcelable> uris = ((ReportsAdapter)reportAdapter).getSelected();
	    int count = uris.size();

	    // The selection size picks the intent: 0 gives a toast, 1 sends one stream with
	    // ACTION_SEND, 2 or more send a list with ACTION_SEND_MULTIPLE.
	    if(count == 0) {
	      Toast t = Toast.makeText(this, R.string.noItemSel, Toast.LENGTH_SHORT);
	      t.show();
	    }
	    else if(count == 1) {
	      Intent intent = new Intent(Intent.ACTION_SEND);
	      intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
	      intent.setType("text/html");
	      startActivity(Intent.createChooser(intent, getString(R.string.shareSelect)));
	    }
	    else {
	      Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
	      intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
	      intent.setType("text/html");
	      startActivity(Intent.createChooser(intent, getString(R.string.shareSelect)));
	    }
	    break;
	  }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

    setContentView(R.layout.meas_results);

    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    e().a(true);

    shareButton = (Button)findViewById(R.id.buttonShare);
    shareButton.setOnClickListener(this);
    deleteButton = (Button)findViewById(R.id.buttonDelete);
    deleteButton.setOnClickListener(this);

    // A list that already exists is kept, so new report files appear only after clearAdapter or
    // refresh.
    if(reportAdapter == null) {
      reportAdapter = new ReportsAdapter(this, this.loadReportFiles());
    }

    ListView lv = (ListView)(findViewById(R.id.reportsList));
    lv.setAdapter(reportAdapter);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int dd = item.getItemId();
    switch (dd) {
      // The toolbar's home arrow behaves like the back button; any other item returns false.
      case android.R.id.home:
        onBackPressed();
        return true;
      }
      return false;
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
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
