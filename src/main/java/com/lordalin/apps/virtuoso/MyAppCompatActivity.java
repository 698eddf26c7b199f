/*
 * A base activity whose helpers pack arguments into a Bundle and show one of the dialog fragments
 * through the support FragmentManager, each under its own fragment tag. Yes/no and edit dialogs
 * also carry an int tag; the yes/no tags match the cases in the subclasses' onConfirm switches.
 * The alias methods at the end forward to the same helpers.
 */
package com.lordalin.apps.virtuoso;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import dialogs.ConfirmDialogFragment;
import dialogs.ExitTestDialogFragment;
import dialogs.ExportFileDialogFragment;
import dialogs.TextInputDialogFragment;
import dialogs.YesNoDialogFragment;

public class MyAppCompatActivity extends AppCompatActivity {
	
	public final void showTextDialog(String text, boolean showSave, boolean exitTest) {
		// Shows ExitTestDialogFragment with the text and with the flags that choose whether save
		// and exit-test options apply.
		FragmentManager fm = getSupportFragmentManager();
		ExitTestDialogFragment dialog = new ExitTestDialogFragment();
		
		Bundle bundle = new Bundle();
		bundle.putString("text", text);
		bundle.putBoolean("showSave", showSave);
		bundle.putBoolean("exitTest", exitTest);
		dialog.setArguments(bundle);
		dialog.show(fm, "dialog_ecs");
	}
	
	public final void showEditDialog(String title, String text, byte editType, String editText, int tag) {
		FragmentManager fm = getSupportFragmentManager();
		TextInputDialogFragment dialog = new TextInputDialogFragment();
		
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("text", text);
		bundle.putByte("editType", editType);
		bundle.putString("editText", editText);
		bundle.putInt("tag", tag);
		
		dialog.setArguments(bundle);
		dialog.show(fm, "dialog_edit");
	}
	
	/**
	 * putParcelableArrayList needs every list to hold Parcelable items, and treeUri must be
	 * non-null because it is stored through toString(). The file name goes under the "editText"
	 * key.
	 */
	public final void showExportFileDialog(ArrayList tests, ArrayList trackPoints, ArrayList tracks, ArrayList gammaResults, String fileName, Uri treeUri) {
		FragmentManager fm = getSupportFragmentManager();
		ExportFileDialogFragment dialog = new ExportFileDialogFragment();
		
		Bundle bundle = new Bundle();
		bundle.putString("editText", fileName);
		bundle.putParcelableArrayList("tests", tests);
		bundle.putParcelableArrayList("trackPoints", trackPoints);
		bundle.putParcelableArrayList("tracks", tracks);
		bundle.putParcelableArrayList("gammaResults", gammaResults);
		bundle.putString("uri", treeUri.toString());
		dialog.setArguments(bundle);
		dialog.show(fm, "dialog_start_track");
	}
	
	public final void showOkDialog(String title, String message) {
		FragmentManager fm = getSupportFragmentManager();
		ConfirmDialogFragment dialog = new ConfirmDialogFragment();
		
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("text", message);
		dialog.setArguments(bundle);
		dialog.show(fm, "dialog_ok");
	}

	public final void showSimpleYesNoDialog(int tag, String title, String text) {
		showYesNoDialog(
				title,
				text,
				tag,
				"",
				"");
	}	
	
	public final void showYesNoDialog(String title, String text, int tag, String ok, String cancel) {
		FragmentManager fm = getSupportFragmentManager();
		YesNoDialogFragment dialog = new YesNoDialogFragment();
		
		// The title is hidden when it equals the text of R.string.empty, but it is still stored in
		// the bundle.
		if (title.equals(getString(R.string.empty)))
			dialog.hideTitle();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("text", text);
		bundle.putInt("tag", tag);
		
		// A button label is added only when it is not the "" literal. So showSimpleYesNoDialog,
		// which passes "", leaves both button keys out of the bundle.
		if (ok != "")
			bundle.putString("yesButton", ok);
		if (cancel != "")
			bundle.putString("noButton", cancel);
		
		dialog.setArguments(bundle);
		dialog.setYesNoLayout();
		dialog.show(fm, "dialog_yn");
	}

	// Other names the screens use for the dialogs above.
	public final void showInfoDialog(String title, String message) { showOkDialog(title, message); }
	public final void showMessage(String title, String message) { showOkDialog(title, message); }
	public final void showInfo(String title, String message) { showOkDialog(title, message); }
	public final void showConfirmDialog(String title, String text, int tag, String ok, String cancel) { showYesNoDialog(title, text, tag, ok, cancel); }
	public final void showConfirmDialog(int tag, String title, String text) { showSimpleYesNoDialog(tag, title, text); }
	/**
	 * This overload shows the exit-test text dialog, not a yes/no dialog like the other two
	 * showConfirmDialog forms.
	 */
	public final void showConfirmDialog(String text, boolean showSave, boolean exitTest) { showTextDialog(text, showSave, exitTest); }
	public final void showInputDialog(String title, String text, byte editType, String editText, int tag) { showEditDialog(title, text, editType, editText, tag); }
}
