/*
 * Shows three wood-condition choices. A tap stores code 24, 25 or 26 in direction on the shared
 * ActivityCalculator model, then calls onGroupSelected on the host. onAttach requires
 * OnWoodGroupSelectListener, while onClick casts the listener to CsSpecGroupActivity, so the host
 * must be that class.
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
import app.help2.OnWoodGroupSelectListener;

public class WoodGroupFragment extends Fragment implements View.OnClickListener {
    /**
     * Host activity captured in onAttach and used by onClick.
     */
    OnWoodGroupSelectListener listener;


    /**
     * If the host does not implement the interface, it throws a ClassCastException whose message
     * names the host.
     */
    @Override
    public final void onAttach(Activity host) {
        super.onAttach(host);

        try {
            listener = (OnWoodGroupSelectListener) host;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.valueOf(host).concat(
                    " must implement OnWoodGroupSelectListener"));
        }
    }


    @Override
    public final void onCreate(Bundle holder) {
        super.onCreate(holder);
    }


    /**
     * All three choices get this fragment as their listener, and each of their ids has a case in
     * onClick.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup holder, Bundle savedInstanceState) {
        View reporter = inflater.inflate(R.layout.cs_spec_wood_group, holder, false);

        TextView choice;

        choice = (TextView) reporter.findViewById(R.id.woodBarkImg);
        choice.setOnClickListener(this);

        choice = (TextView) reporter.findViewById(R.id.woodDryImg);
        choice.setOnClickListener(this);

        choice = (TextView) reporter.findViewById(R.id.woodWetImg);
        choice.setOnClickListener(this);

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
        final int woodCondition;

        // Bark maps to 24, dry wood to 25 and wet wood to 26. Any other id returns without
        // touching the model.
        switch (v.getId()) {
            case R.id.woodBarkImg:
                woodCondition = 24;
                break;
            case R.id.woodDryImg:
                woodCondition = 25;
                break;
            case R.id.woodWetImg:
                woodCondition = 26;
                break;
            default:
                return;
        }

        // direction is written before onGroupSelected, so the host reads the new code.
        CsSpecGroupActivity activity = (CsSpecGroupActivity) listener;
        ((ActivityCalculator) ServiceHelper.calcGroupB.model).direction = (byte) woodCondition;
        activity.onGroupSelected();
    }
}
