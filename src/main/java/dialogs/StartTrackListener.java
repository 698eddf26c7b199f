/*
 * On OK, checks the track table for a row with the typed name. A match shows a duplicate-name
 * toast; otherwise the host activity starts a track with the name, the comment and the fragment's
 * timestamp. Other actions only dismiss.
 */
package dialogs;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;
import com.lordalin.apps.virtuoso.track.GammaTrackActivity;

final class StartTrackListener implements DialogInterface.OnClickListener {
	
	final StartTrackDialogFragment fragment;
	// 0 = start the track, anything else = cancel
	public final int action;
	
	public StartTrackListener(StartTrackDialogFragment f, int a){

		action = a;
		fragment = f;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		switch (action) {
			default:
				dialog.dismiss();
				break;
			case 0: {
				StartTrackDialogFragment f = fragment;
				StartTrackDialogHost listener = (StartTrackDialogHost) f.getActivity();
				String name = fragment.nameInput.getText().toString();
				String comment = fragment.commentInput.getText().toString();
				VirtuosoDbHelper helper = new VirtuosoDbHelper(f.getActivity());
				String query = "SELECT id FROM track WHERE name=?";
				SQLiteDatabase db = helper.getReadableDatabase();
				// moveToFirst is true when at least one row has this name, so a new track's name
				// must not match an existing one.
				Cursor cursor = db.rawQuery(query, new String[]{name});
				if (cursor.moveToFirst()) {
					GammaTrackActivity a = (GammaTrackActivity) listener;
					Toast.makeText(a, a.getText(R.string.trackNameDuplicate), Toast.LENGTH_LONG).show();
				} else {
					long dt = f.timestamp;
					GammaTrackActivity a = (GammaTrackActivity) listener;
					a.startTrack(name, comment, dt);
					dialog.dismiss();
				}
				// Runs after either branch, so the helper's database is closed whether or not the
				// track started.
				helper.closeDatabase();
				break;
			}
		}
	}

}
