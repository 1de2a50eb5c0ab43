/*
 * Builds a tabbed reports screen. onCreateView inflates the layout and creates five report
 * fragments, each with a matching title string. It hands both lists to a pager adapter, which the
 * ViewPager uses to show one report per page. The TabLayout is then bound to the pager, so each
 * tab takes its label from getPageTitle and tab selection follows swiping.
 */
package com.ralrobex.linkblucon.connect;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.fragment.lowevents.DailyGraphFragment;
import com.ralrobex.linkblucon.fragment.lowevents.DailyPatternFragment;
import com.ralrobex.linkblucon.fragment.lowevents.EstimatedA1cFragment;
import com.ralrobex.linkblucon.fragment.lowevents.LowEventsFragment;
import com.ralrobex.linkblucon.fragment.lowevents.TimeInTargetFragment;

import java.util.ArrayList;
import java.util.List;

public class ReportsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reports, container, false);

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

        // These are parallel lists: entry i of one must match entry i of the other. Adding a
        // report means adding to both in the same order; for example, the third page is the
        // estimated A1c report with the third title.
        List<Fragment> fragments = new ArrayList<Fragment>();
        List<String> fragmentTitles = new ArrayList<String>();

        DailyGraphFragment dailyGraphFragment = new DailyGraphFragment();
        fragments.add(dailyGraphFragment);
        fragmentTitles.add(getString(R.string.dailyGraphTitle));

        DailyPatternFragment dailyPatternFragment = new DailyPatternFragment();
        fragments.add(dailyPatternFragment);
        fragmentTitles.add(getString(R.string.dailyPatternTitle));

        EstimatedA1cFragment estimatedA1cFragment = new EstimatedA1cFragment();
        fragments.add(estimatedA1cFragment);
        fragmentTitles.add(getString(R.string.estimatedA1cTitle));

        TimeInTargetFragment timeInTargetFragment = new TimeInTargetFragment();
        fragments.add(timeInTargetFragment);
        fragmentTitles.add(getString(R.string.timeInTargetTitle));

        LowEventsFragment lowEventsFragment = new LowEventsFragment();
        fragments.add(lowEventsFragment);
        fragmentTitles.add(getString(R.string.lowGlucoseEventsTitle));

        // The child fragment manager is used because the report pages live inside this fragment
        // rather than directly in the activity.
        ReportsPagerAdapter reportsPagerAdapter = new ReportsPagerAdapter(
                this.getChildFragmentManager(), fragments, fragmentTitles);

        viewPager.setAdapter(reportsPagerAdapter);

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        return rootView;
    }

    private class ReportsPagerAdapter extends FragmentPagerAdapter {

        /**
         * The constructor replaces these empty lists with the caller's own list references. Later
         * changes to those lists therefore show through the adapter.
         */
        private List<Fragment> fragments = new ArrayList<Fragment>();
        private List<String> titles = new ArrayList<String>();

        public ReportsPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
            super(fm);
            this.fragments = fragments;
            this.titles = titles;
        }

        // page count
        @Override
        public int getCount() {
            // The count comes only from the fragments list, so titles must hold at least as many
            // entries or getPageTitle throws IndexOutOfBoundsException.
            return this.fragments.size();
        }

        // page at the given position
        @Override
        public Fragment getItem(int position) {
            // The instance returned here is the one built in onCreateView, not a new one.
            return this.fragments.get(position);
        }

        // tab title for the given position
        @Override
        public CharSequence getPageTitle(int position) {
            return this.titles.get(position);
        }
    }
}
