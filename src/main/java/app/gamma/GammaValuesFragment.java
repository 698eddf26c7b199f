/*
 * Keeps the value panel of the track screen current. onCreateView fills it at once from the shared
 * GammaReading and shows dashes for the position. After that, EventBus events replace the reading
 * and the position while the fragment is started. The two show methods are the only code here that
 * writes to the views, so formatting changes belong in them.
 */
package app.gamma;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.comm.GammaReading;
import app.comm.ServiceHelper;

import com.lordalin.apps.virtuoso.R;

import events.GammaUpdateEvent;
import events.LocationUpdateEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Values panel of the track screen: dose rate, units and count rate, and the current position.
 * A position of -1 means no fresh fix and is shown as a dash.
 */
public class GammaValuesFragment extends Fragment {
    TextView gammaValueView, gammaUnitsView, cpsView, latView, lonView, accuracyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gamma_values, container, false);
        gammaValueView = view.findViewById(R.id.gammaVal);
        gammaUnitsView = view.findViewById(R.id.gammaUnits);
        cpsView = view.findViewById(R.id.cpsVal);
        latView = view.findViewById(R.id.lat);
        lonView = view.findViewById(R.id.lon);
        accuracyView = view.findViewById(R.id.accuracy);

        // ServiceHelper.service and its model must exist before the view is made. A model still at
        // -1 is passed unchanged to the formatters.
        GammaReading model = ServiceHelper.service.model;
        showReading(model.doseRate, model.intensity);
        showLocation(-1, -1, -1);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only from onStart to onStop, so events are not received while the fragment is
        // stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onEvent(GammaUpdateEvent event) {
        showReading(event.doseRate, event.cps);
    }

    @Subscribe
    public void onEvent(LocationUpdateEvent event) {
        showLocation(event.latitude, event.longitude, event.accuracy);
    }

    private void showReading(float doseRate, short cps) {
        gammaValueView.setText(ServiceHelper.formatDoseRate(doseRate, getActivity()));
        // The unit is chosen from the same dose rate as the number, so the two stay consistent.
        gammaUnitsView.setText(ServiceHelper.unitFor(doseRate, getActivity()));
        cpsView.setText(ServiceHelper.formatCps(getActivity(), cps));
    }

    private void showLocation(double latitude, double longitude, float accuracy) {
        // Only accuracy decides. Any value other than -1, including 0, counts as a fix, and the
        // coordinates themselves are not checked.
        boolean fix = accuracy != -1;
        String dash = getString(R.string.dash);
        latView.setText(fix ? ServiceHelper.formatLatitude(latitude, getActivity()) : dash);
        lonView.setText(fix ? ServiceHelper.formatLongitude(longitude, getActivity()) : dash);
        accuracyView.setText(fix ? ServiceHelper.formatWholeMeters(accuracy, getActivity()) : dash);
    }
}
