/*
 * Supplies the three home tab fragments by position. It also records the tag the FragmentManager
 * gives each one, so HomeActivity can look up the live fragment for a tab.
 */
package com.ixretec.android.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.ixretec.android.common.WakeMeTabFragment;
import com.ixretec.android.explore.ExploreFragment;
import com.ixretec.android.feed.NotificationsFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * Must equal WakeMeTabs.values().length, since getItem indexes that enum by position.
     */
    public static final int NUM_OF_FRAGMENTS = 3;
    /**
     * Each entry stays null until instantiateItem has run for that position; until then
     * getFragmentTag returns null.
     */
    private String[] tags = new String[NUM_OF_FRAGMENTS];

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public WakeMeTabFragment getItem(int position) {
        WakeMeTabFragment fragment = null;
        HomeActivity.WakeMeTabs tab = HomeActivity.WakeMeTabs.values()[position];

        switch (tab) {
            case MyAlarms:
                fragment = MyAlarmsFragment.getInstance();
                break;
            case Feed:
                fragment = NotificationsFragment.getInstance();
                break;
            case Explore:
                fragment = ExploreFragment.getInstance(0);
                break;
        }
        return fragment;
    }

    @Override
    public Fragment instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // The tag is recorded on every call, including when the base class reuses an existing
        // fragment instead of calling getItem. This way the tags also fill in after recreation.
        tags[position] = fragment.getTag();
        return fragment;
    }

    @Override
    public int getCount() {
        return NUM_OF_FRAGMENTS;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Empty titles leave the tabs showing only the icons set by HomeActivity.
        return "";
    }

    public String getFragmentTag(int position) {
        return tags[position];
    }
}
