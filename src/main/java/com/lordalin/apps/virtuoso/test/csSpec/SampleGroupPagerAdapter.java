/*
 * Feeds a ViewPager2 a fixed three pages and builds a new group fragment each time the pager asks
 * for a position.
 */
package com.lordalin.apps.virtuoso.test.csSpec;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * Pages of the group screen: position 0 holds the food groups, 1 the soil groups and 2 the wood
 * groups.
 */
final class SampleGroupPagerAdapter extends FragmentStateAdapter {
    SampleGroupPagerAdapter(FragmentActivity activity) {
        super(activity);
    }

    @Override // androidx.viewpager2.adapter.FragmentStateAdapter
    public final int getItemCount() {
        // Matches the three-entry label row that TabTitleStrategy uses for set 2.
        return 3;
    }

    @Override // androidx.viewpager2.adapter.FragmentStateAdapter
    public final Fragment createFragment(int position) {
        if (position == 0) {
            return new FoodGroupFragment();
        }
        // Every position other than 0 and 1 falls through to the wood page, so the adapter never
        // returns null.
        return position == 1 ? new SoilGroupFragment() : new WoodGroupFragment();
    }
}
