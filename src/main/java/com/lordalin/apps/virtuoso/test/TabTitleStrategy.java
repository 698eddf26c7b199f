/*
 * Supplies tab labels to a TabLayoutMediator, which calls onConfigureTab once per tab position;
 * the strategy looks up the string resource in the table row chosen by set at construction.
 */
package com.lordalin.apps.virtuoso.test;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.lordalin.apps.virtuoso.R;

/**
 * Labels the tabs of a tabbed screen. Set 1 is the test type screen (Cs, NORM), set 2 the sample
 * group screen (food, soil, wood).
 */
public final class TabTitleStrategy implements TabLayoutMediator.TabConfigurationStrategy {
    /**
     * Rows are indexed by set minus one and columns by tab position; the rows differ in length, so
     * set 1 accepts positions 0..1 and set 2 accepts positions 0..2.
     */
    private static final int[][] LABELS = {
        {R.string.nuclideCs, R.string.nuclidesNORM},
        {R.string.objTypeFood, R.string.objTypeSoil, R.string.objTypeWood}};

    private final Context context;
    private final int set;

    public TabTitleStrategy(Context context, int set) {
        this.context = context;
        this.set = set;
    }

    @Override
    public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
        // For set 2 and position 1 this reads LABELS[1][1], the soil label; a set or position
        // outside the table throws ArrayIndexOutOfBoundsException.
        tab.setText(context.getString(LABELS[set - 1][position]));
    }
}
