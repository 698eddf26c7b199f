/*
 * Supplies the two pages of the test type ViewPager2: position 0 holds the Cs test choices and
 * position 1 the NORM choices.
 */
package com.lordalin.apps.virtuoso.test;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

final class TestTypePagerAdapter extends FragmentStateAdapter {
    protected TestTypePagerAdapter(FragmentActivity activity) {
        super(activity);
    }

    @Override // androidx.viewpager2.adapter.FragmentStateAdapter
    public final int getItemCount() {
        // Must stay equal to the number of positions createFragment handles; ViewPager2 only asks
        // for positions below this count.
        return 2;
    }

    @Override // androidx.viewpager2.adapter.FragmentStateAdapter
    public final Fragment createFragment(int position) {
        Fragment fragment;
        if (position == 0) {
            fragment = new CsTestTypeFragment();
        } else if (position != 1) {
            fragment = null;
        } else {
            fragment = new NormTestTypeFragment();
        }
        return fragment;
    }
}
