/*
 * Shows the two NORM test entries and a help entry, hiding any test that the default shared
 * preferences switch off, and turns a tap into setup and an activity launch. onAttach keeps the
 * host as the listener, and onClick casts that same object to TestTypeActivity to build each
 * Intent, so the host must be both. Both test entries put a fresh DemoController(2) into the
 * static ServiceHelper.calcGroupD and differ by the testKind they set and the activity they open.
 */
package com.lordalin.apps.virtuoso.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.test.help.NORMHelpActivity;
import com.lordalin.apps.virtuoso.test.norm.NORMGroupActivity;

import app.comm.DemoController;
import app.comm.ServiceHelper;
import listeners.OnTestTypeNORMSelectListener;

public class NormTestTypeFragment extends Fragment implements View.OnClickListener {
    /**
     * Assigned in onAttach; onClick uses it as a TestTypeActivity and as the Context for Intents.
     */
    OnTestTypeNORMSelectListener listener;

    @Override // androidx.fragment.app.Fragment
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host without the interface fails at attach time with a message naming it, rather than
        // at the first click.
        try {
            this.listener = (OnTestTypeNORMSelectListener) activity;
        } catch (ClassCastException e1) {
            throw new ClassCastException(activity + " must implement OnTestTypeNORMSelectListener");
        }
    }

    @Override // androidx.fragment.app.Fragment
    public final void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
    }

    @Override // androidx.fragment.app.Fragment
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceBundle) {
        View view = layoutInflater.inflate(R.layout.test_type_norm, viewGroup, false);
        // Both keys default to true, so an entry shows unless its setting was saved as false; a
        // hidden entry gets no listener and its id never reaches onClick.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean testNormSpecEnabled = preferences.getBoolean("testNORMSpec", true);
        boolean testNormLabEnabled = preferences.getBoolean("testNORMLab", true);
        TextView tv = (TextView) view.findViewById(R.id.normSpecTestText);
        if (testNormSpecEnabled) {
            tv.setOnClickListener(this);
        } else {
            tv.setVisibility(View.GONE);
        }
        TextView tv2 = (TextView) view.findViewById(R.id.normLabTestText);
        if (testNormLabEnabled) {
            tv2.setOnClickListener(this);
        } else {
            tv2.setVisibility(View.GONE);
        }
        // Help always gets the listener, whatever the preferences say.
        View findViewById = view.findViewById(R.id.normHelpText);
        ((TextView) findViewById).setOnClickListener(this);
        return view;
    }

    @Override // androidx.fragment.app.Fragment
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override // androidx.fragment.app.Fragment
    public final void onPause() {
        super.onPause();
    }

    @Override // androidx.fragment.app.Fragment
    public final void onResume() {
        super.onResume();
    }

    @Override // androidx.fragment.app.Fragment
    public final void onStart() {
        super.onStart();
    }

    @Override // androidx.fragment.app.Fragment
    public final void onStop() {
        super.onStop();
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.normHelpText:
                TestTypeActivity activity = (TestTypeActivity) this.listener;
                Intent intent = new Intent();
                intent.setClass(activity, NORMHelpActivity.class);
                // The host's testFlags bundle travels as extras to the help screen.
                intent.putExtras(activity.testFlags);
                activity.startActivity(intent);
                return;
            case R.id.normLabTestText:
                Context labContext = (TestTypeActivity) this.listener;
                // Lab sets testKind 5 and opens MetroWeightActivity, the same screen the Cs lab
                // entry opens, but with calcGroupD and DemoController(2) instead.
                ServiceHelper.calcGroupD = new DemoController(2);
                ServiceHelper.service.testKind = 5;
                Intent intent2 = new Intent();
                intent2.setClass(labContext, MetroWeightActivity.class);
                labContext.startActivity(intent2);
                return;
            case R.id.normSpecTestText:
                Context specContext = (TestTypeActivity) this.listener;
                ServiceHelper.calcGroupD = new DemoController(2);
                // Spec sets testKind 4 after replacing calcGroupD, then opens NORMGroupActivity.
                ServiceHelper.service.testKind = 4;
                Intent intent3 = new Intent();
                intent3.setClass(specContext, NORMGroupActivity.class);
                specContext.startActivity(intent3);
                return;
            // Taps on any other view are ignored.
            default:
                return;
        }
    }
}
