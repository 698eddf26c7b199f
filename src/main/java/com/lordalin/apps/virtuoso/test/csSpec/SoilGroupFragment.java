/*
 * Shows soil-type choices. A tap stores that soil's code (12 to 16) in direction on the shared
 * ActivityCalculator model, then calls onGroupSelected on the host. onAttach requires
 * OnSoilGroupSelectListener, but onClick casts the listener to CsSpecGroupActivity, so the host
 * must be that class. The asphalt/concrete choice is hidden when the view is built.
 */
package com.lordalin.apps.virtuoso.test.csSpec;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lordalin.apps.virtuoso.R;

import app.comm.ActivityCalculator;
import app.comm.ServiceHelper;
import app.help2.OnSoilGroupSelectListener;

public class SoilGroupFragment extends Fragment implements View.OnClickListener {
    /**
     * Host activity captured in onAttach and used by onClick.
     */
    OnSoilGroupSelectListener listener;


    /**
     * If the host does not implement the interface, it throws a ClassCastException whose message
     * names the host.
     */
    @Override
    public final void onAttach(Activity host) {
        super.onAttach(host);

        try {
            listener = (OnSoilGroupSelectListener) host;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.valueOf(host).concat(
                    " must implement OnSoilGroupSelectListener"));
        }
    }


    @Override
    public final void onCreate(Bundle holder) {
        super.onCreate(holder);
    }


    /**
     * Five choices get this fragment as their listener. The asphalt/concrete view is hidden and
     * gets no listener.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup holder, Bundle savedInstanceState) {
        View reporter = inflater.inflate(R.layout.cs_spec_soil_group, holder, false);

        TextView choice;

        choice = (TextView) reporter.findViewById(R.id.gruntImg);
        choice.setOnClickListener(this);

        choice = (TextView) reporter.findViewById(R.id.gazonImg);
        choice.setOnClickListener(this);

        choice = (TextView) reporter.findViewById(R.id.bolotoImg);
        choice.setOnClickListener(this);

        choice = (TextView) reporter.findViewById(R.id.pisokImg);
        choice.setOnClickListener(this);

        choice = (TextView) reporter.findViewById(R.id.shchebinImg);
        choice.setOnClickListener(this);

        choice = (TextView) reporter.findViewById(R.id.asfaltBetonImg);
        choice.setVisibility(View.GONE);

        return reporter;
    }


    @Override
    public final void onDestroy() {
        super.onDestroy();
    }


    @Override
    public final void onPause() {
        super.onPause();
    }


    @Override
    public final void onResume() {
        super.onResume();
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
    public final void onClick(View v) {
        final int soilType;

        // Each case maps a view to its soil code, for example the ground view to 12 and the lawn
        // view to 13. Any other id returns and leaves the model unchanged.
        switch (v.getId()) {
            case R.id.bolotoImg:
                soilType = 14;
                break;
            case R.id.pisokImg:
                soilType = 15;
                break;
            case R.id.shchebinImg:
                soilType = 16;
                break;
            case R.id.asfaltBetonImg:
                soilType = 17;
                break;
            case R.id.gruntImg:
                soilType = 12;
                break;
            case R.id.gazonImg:
                soilType = 13;
                break;
            default:
                return;
        }

        // direction is written before onGroupSelected, so the host reads the new code.
        CsSpecGroupActivity activity = (CsSpecGroupActivity) listener;
        ((ActivityCalculator) ServiceHelper.calcGroupB.model).direction = (byte) soilType;
        activity.onGroupSelected();
    }
}
