/*
 * Handles the export dialog's buttons. OK gathers the typed name and comment plus the fragment's
 * stored lists and URI, calls exportFile on the host activity and dismisses; any other action only
 * dismisses.
 */
package dialogs;

import android.content.DialogInterface;
import android.net.Uri;

import com.lordalin.apps.virtuoso.dataManage.DataManageActivity;


final class ExportFileListener implements DialogInterface.OnClickListener {
	
	final ExportFileDialogFragment fragment;
	// 0 = export, anything else = cancel
	public final int action;
	
	public ExportFileListener(ExportFileDialogFragment f, int a){

		action = a;
		fragment = f;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		switch (action) {
			case 0: {
				ExportFileDialogFragment f = fragment;
				ShareListener listener = (ShareListener) f.getActivity();
				// The texts are read at click time, so they match what the user typed; an empty
				// field gives an empty string.
				String name = fragment.nameInput.getText().toString();
				String comment = fragment.commentInput.getText().toString();
				Uri uri = f.uri;
				// getActivity() must return a DataManageActivity that also implements ShareListener,
				// or a cast throws.
				DataManageActivity dm = (DataManageActivity) listener;
				dm.exportFile(f.tests, f.trackPoints, f.tracks, f.gammaResults, name, comment, uri);
				dialog.dismiss();
				break;
			}
			default:
				dialog.dismiss();
				break;
		}
	}

}
