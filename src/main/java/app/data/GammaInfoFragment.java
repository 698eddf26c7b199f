/*
 * Shows one saved gamma reading, loaded from the database by the row id in its arguments, and
 * offers editing its comment and opening its location. refresh does the loading and binding, so it
 * needs the view to exist and first runs from onViewCreated. The edit menu item and the location
 * row both pass the loaded gammaResult's id to the host, which must be DataManageActivity.
 */
package app.data;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.comm.ServiceHelper;

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.dataManage.DataManageActivity;
import com.lordalin.apps.virtuoso.sqlite.GammaResult;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;
import com.lordalin.apps.virtuoso.view.DataElement2Text;

/**
 * Shows one saved gamma reading. Its row id comes from the "gammaResult" argument. When
 * "showOnMap" is false the reading was opened from the map, and the location row goes back to it.
 */
public class GammaInfoFragment extends Fragment implements View.OnClickListener {

	GammaResult gammaResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the edit item never appears.
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume, so the title is right again whenever this fragment comes back to
		// the front.
		getActivity().setTitle(R.string.gammaResultTitle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.data_gamma_info, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		refresh();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 6 is the one onOptionsItemSelected checks for.
		MenuItem item = menu.add(Menu.NONE, 6, Menu.NONE, R.string.edit);
		item.setIcon(android.R.drawable.ic_menu_edit);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The 3 is passed on as given, together with the id and the current comment. gammaResult
		// is already set here because refresh ran in onViewCreated.
		if (item.getItemId() == 6)
			((DataManageActivity) getActivity()).editComment(3, gammaResult.getId(), gammaResult.getComment());
		return true;
	}

	/**
	 * Reads the reading again and binds it to the views.
	 */
	public void refresh() {
		// A helper is opened and closed on each call, before any view is touched.
		VirtuosoDbHelper dbHelper = new VirtuosoDbHelper(getActivity());
		gammaResult = dbHelper.getGammaResult(getArguments().getLong("gammaResult"));
		dbHelper.closeDatabase();

		View view = getView();
		FragmentActivity activity = getActivity();
		((TextView) view.findViewById(R.id.name)).setText(gammaResult.getTitle());
		((TextView) view.findViewById(R.id.comment)).setText(gammaResult.getComment());
		((TextView) view.findViewById(R.id.gamma)).setText(gammaResult.getDoseRateText(activity));
		((TextView) view.findViewById(R.id.cps)).setText(gammaResult.getIntensityText(activity));
		((DataElement2Text) view.findViewById(R.id.dt)).setValue(gammaResult.getEndTimeText(activity));
		((DataElement2Text) view.findViewById(R.id.detector)).setValue("#" + gammaResult.getSerialNumber());

		DataElement2Text location = (DataElement2Text) view.findViewById(R.id.location);
		// Only a reading with a location gets a clickable row and coordinates. Otherwise both the
		// location block and the row are hidden.
		if (gammaResult.hasLocation()) {
			location.setOnClickListener(this);
			((TextView) view.findViewById(R.id.lat)).setText(ServiceHelper.formatLatitude(gammaResult.getLatitude(), activity));
			((TextView) view.findViewById(R.id.lon)).setText(ServiceHelper.formatLongitude(gammaResult.getLongitude(), activity));
			((TextView) view.findViewById(R.id.accuracy)).setText(ServiceHelper.formatWholeMeters(gammaResult.getAccuracy(), activity));
		} else {
			view.findViewById(R.id.locationBlock).setVisibility(View.GONE);
			location.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.location) {
			DataManageActivity activity = (DataManageActivity) getActivity();
			// A missing argument counts as true. False means the map opened this screen, so Back
			// returns to it instead of opening a second map.
			if (getArguments().getBoolean("showOnMap", true))
				activity.showGammaMap(new long[]{gammaResult.getId()}, false);
			else
				activity.onBackPressed();
		}
	}
}
