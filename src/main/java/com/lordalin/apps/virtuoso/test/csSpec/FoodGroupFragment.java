/*
 * Shows eight food-group choices. A tap stores that group's code in direction on the shared
 * ActivityCalculator model, then tells the host activity. onAttach requires the host to implement
 * OnFoodGroupSelectListener, but onClick casts the listener to CsSpecGroupActivity, so in practice
 * the host must be that class.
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
import app.help2.OnFoodGroupSelectListener;

public class FoodGroupFragment extends Fragment implements View.OnClickListener {
    /**
     * Host activity, set in onAttach; onClick depends on it being set.
     */
    OnFoodGroupSelectListener listener;


    /**
     * If the host does not implement the interface, it throws a ClassCastException whose message
     * names the host.
     */
    @Override
    public final void onAttach(Activity host) {
        super.onAttach(host);

        try {
            listener = (OnFoodGroupSelectListener) host;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.valueOf(host).concat(
                    " must implement OnFoodGroupSelectListener"));
        }
    }


    @Override
    public final void onCreate(Bundle holder) {
        super.onCreate(holder);
    }


    /**
     * Each choice gets this fragment as its click listener. Every id wired here must also have a
     * case in onClick, or the tap returns without effect.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup holder, Bundle savedInstanceState) {
        View reporter = inflater.inflate(R.layout.cs_spec_food_group, holder, false);

        TextView choice;

        choice = (TextView) reporter.findViewById(R.id.babyNutritionImg);
        choice.setOnClickListener(this);

        choice = (TextView) reporter.findViewById(R.id.waterMilkImg);
        choice.setOnClickListener(this);

        choice = (TextView) reporter.findViewById(R.id.meatFishImg);
        choice.setOnClickListener(this);

        choice = (TextView) reporter.findViewById(R.id.vegetFruitsImg);
        choice.setOnClickListener(this);

        choice = (TextView) reporter.findViewById(R.id.grainCornImg);
        choice.setOnClickListener(this);

        choice = (TextView) reporter.findViewById(R.id.driedFoodImg);
        choice.setOnClickListener(this);

        choice = (TextView) reporter.findViewById(R.id.grassTeaImg);
        choice.setOnClickListener(this);

        choice = (TextView) reporter.findViewById(R.id.berriesImg);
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
        final int foodType;

        // The codes run from 0 to 7. Water/milk is 0 and baby nutrition is 1, so the order of the
        // codes does not follow the order of the views. Any other view id returns without changing
        // the model.
        switch (v.getId()) {
            case R.id.babyNutritionImg:
                foodType = 1;
                break;
            case R.id.waterMilkImg:
                foodType = 0;
                break;
            case R.id.meatFishImg:
                foodType = 2;
                break;
            case R.id.vegetFruitsImg:
                foodType = 3;
                break;
            case R.id.grainCornImg:
                foodType = 4;
                break;
            case R.id.driedFoodImg:
                foodType = 5;
                break;
            case R.id.grassTeaImg:
                foodType = 6;
                break;
            case R.id.berriesImg:
                foodType = 7;
                break;
            default:
                return;
        }

        // direction is written before onGroupSelected, so the host sees the new code when it is
        // called.
        CsSpecGroupActivity activity = (CsSpecGroupActivity) listener;
        ((ActivityCalculator) ServiceHelper.calcGroupB.model).direction = (byte) foodType;
        activity.onGroupSelected();
    }
}
