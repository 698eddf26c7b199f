/*
 * Shows a list of tests as text entries, hides the ones switched off in the default shared
 * preferences, and turns a tap on an entry into shared setup plus an activity launch. onAttach
 * keeps the host activity as the listener; onClick later casts that same object to
 * TestTypeActivity and uses it as the Context for every Intent, so the host must be both. Each
 * test entry stores a fresh controller in a static ServiceHelper field and sets
 * ServiceHelper.service.testKind before the next activity starts, while the help entry only
 * forwards the host's testFlags.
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
import com.lordalin.apps.virtuoso.test.csDER.CsDERCollectActivity;
import com.lordalin.apps.virtuoso.test.csSpec.CsSpecGroupActivity;
import com.lordalin.apps.virtuoso.test.csSurf.CsSurfGroupActivity;
import com.lordalin.apps.virtuoso.test.help.CsHelpActivity;

import app.comm.DemoController;
import app.comm.ServiceHelper;
import app.comm.TestController;
import listeners.OnTestTypeCsSelectListener;

public class CsTestTypeFragment extends Fragment implements View.OnClickListener {
    /**
     * Set once in onAttach and not cleared here; onClick relies on it being a TestTypeActivity as
     * well as a listener.
     */
    OnTestTypeCsSelectListener listener;

    @Override // androidx.fragment.app.Fragment
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that lacks the interface fails here at attach time, with a message naming the
        // host, instead of later on a click.
        try {
            this.listener = (OnTestTypeCsSelectListener) activity;
        } catch (ClassCastException e1) {
            throw new ClassCastException(activity + " must implement OnTestTypeCsSelectListener");
        }
    }

    @Override // androidx.fragment.app.Fragment
    public final void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
    }

    @Override // androidx.fragment.app.Fragment
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceBundle) {
        View view2 = layoutInflater.inflate(R.layout.test_type_cs, viewGroup, false);
        // All four keys default to true, so with no saved settings every entry is shown and
        // clickable. A disabled entry is hidden with GONE and gets no listener, so onClick never
        // receives its id.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean testCsSpecEnabled = preferences.getBoolean("testCsSpec", true);
        boolean testCsSurfEnabled = preferences.getBoolean("testCsSurf", true);
        boolean testCsDEREnabled = preferences.getBoolean("testCsDER", true);
        boolean testCsLabEnabled = preferences.getBoolean("testCsLab", true);
        TextView tv = (TextView) view2.findViewById(R.id.csSpecTestText);
        if (testCsSpecEnabled) {
            tv.setOnClickListener(this);
        } else {
            tv.setVisibility(View.GONE);
        }
        TextView tv2 = (TextView) view2.findViewById(R.id.csSurfTestText);
        if (testCsSurfEnabled) {
            tv2.setOnClickListener(this);
        } else {
            tv2.setVisibility(View.GONE);
        }
        TextView tv3 = (TextView) view2.findViewById(R.id.csDERTestText);
        if (testCsDEREnabled) {
            tv3.setOnClickListener(this);
        } else {
            tv3.setVisibility(View.GONE);
        }
        TextView tv4 = (TextView) view2.findViewById(R.id.csLabTestText);
        if (testCsLabEnabled) {
            tv4.setOnClickListener(this);
        } else {
            tv4.setVisibility(View.GONE);
        }
        // Help is not governed by any preference and always gets the listener.
        View findViewById = view2.findViewById(R.id.csHelpText);
        ((TextView) findViewById).setOnClickListener(this);
        return view2;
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
        // Cases go by the tapped view's id; every test branch writes static ServiceHelper state
        // first and then starts its activity with an explicit class Intent.
        switch (view.getId()) {
            case R.id.csDERTestText:
                TestTypeActivity activity = (TestTypeActivity) this.listener;
                // The new TestController replaces whatever calcGroupA held and stays there even if
                // the start fails below; testKind 2 is set before startTest runs.
                TestController testController = ServiceHelper.calcGroupA = new TestController();
                ServiceHelper.service.testKind = 2;
                // Any nonzero result from startTest shows an OK dialog with the loadFile title and
                // factBgDamaged text and stops here; only 0 goes on to CsDERCollectActivity.
                if (testController.startTest(activity) != 0) {
                    activity.showOkDialog(activity.getString(R.string.loadFile), activity.getString(R.string.factBgDamaged));
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(activity, CsDERCollectActivity.class);
                activity.startActivity(intent);
                return;
            case R.id.csHelpText:
                TestTypeActivity helpActivity = (TestTypeActivity) this.listener;
                Intent intent2 = new Intent();
                intent2.setClass(helpActivity, CsHelpActivity.class);
                // The host's testFlags bundle goes along as extras, so the help screen gets the
                // same flags.
                intent2.putExtras(helpActivity.testFlags);
                helpActivity.startActivity(intent2);
                return;
            case R.id.csLabTestText:
                // Lab and spec both put a DemoController(0) in calcGroupB and differ only in
                // testKind, 3 versus 0, and in the target: lab opens MetroWeightActivity.
                Context labContext = (TestTypeActivity) this.listener;
                ServiceHelper.calcGroupB = new DemoController(0);
                ServiceHelper.service.testKind = 3;
                Intent intent3 = new Intent();
                intent3.setClass(labContext, MetroWeightActivity.class);
                labContext.startActivity(intent3);
                return;
            case R.id.csSpecTestText:
                Context specContext = (TestTypeActivity) this.listener;
                ServiceHelper.calcGroupB = new DemoController(0);
                ServiceHelper.service.testKind = 0;
                Intent intent4 = new Intent();
                intent4.setClass(specContext, CsSpecGroupActivity.class);
                specContext.startActivity(intent4);
                return;
            case R.id.csSurfTestText:
                Context surfContext = (TestTypeActivity) this.listener;
                // Surface uses its own slot, calcGroupC, with DemoController(1) and testKind 1.
                ServiceHelper.calcGroupC = new DemoController(1);
                ServiceHelper.service.testKind = 1;
                Intent intent5 = new Intent();
                intent5.setClass(surfContext, CsSurfGroupActivity.class);
                surfContext.startActivity(intent5);
                return;
            default:
                return;
        }
    }
}
