/*
 * Hosts three tab pages in a ViewPager tied to a TabLayout, and keeps currentTab as the ordinal of
 * the visible WakeMeTabs value. On recreation the tab comes from the saved state; on first launch
 * it comes from an intent extra. It must be set before buildUI so the pager opens on it. Tab
 * selection tints icons, moves the pager and, through the tags recorded by MainPagerAdapter, tells
 * the matching WakeMeTabFragment it was shown or hidden. Pressing back on any tab other than
 * MyAlarms returns to MyAlarms instead of leaving.
 */
package com.ixretec.android.main;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.View;

import com.parse.ParseAnalytics;
import com.ixretec.android.R;
import com.ixretec.android.common.BaseActivity;
import com.ixretec.android.common.WakeMeTabFragment;
import com.ixretec.android.log.Logger;

public class HomeActivity extends BaseActivity implements TabLayout.OnTabSelectedListener {

    /**
     * The order of these values is the page order: ordinals index pager positions, tab icons and
     * the saved tab id.
     */
    public enum WakeMeTabs {
        MyAlarms,
        Feed,
        Explore;
    }

    private ViewPager fragPager;
    private MainPagerAdapter pagerAdapter;
    private int currentTab;


    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so that a recreated activity reopens the same tab; it is read back in
        // restoreSelectedTab.
        outState.putInt("com.ixretec.android.config.KEY_TAB_ID", currentTab);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ParseAnalytics.trackAppOpenedInBackground(getIntent());

        restoreSelectedTab(savedInstanceState);
        // The notification id defaults to -1 when the launching intent carries none.
        cancelNotification(getIntent().getIntExtra("com.ixretec.android.config.KEY_NOTIFICATION_ID", -1));
        buildUI();
    }

    private void restoreSelectedTab(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt("com.ixretec.android.config.KEY_TAB_ID",
                    WakeMeTabs.MyAlarms.ordinal());
        } else {
            // Without saved state, the launching intent may pick the opening tab through the same
            // key. If the key is absent, the activity opens on MyAlarms.
            currentTab = getIntent().getIntExtra("com.ixretec.android.config.KEY_TAB_ID",
                    WakeMeTabs.MyAlarms.ordinal());
        }
    }

    private void buildUI() {
        setContentView(R.layout.main_activity_layout);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fragPager = (ViewPager) findViewById(R.id.home_pager);
        // With three pages, a limit of 3 keeps every page's fragment alive while another page is
        // shown.
        fragPager.setOffscreenPageLimit(WakeMeTabs.values().length);
        pagerAdapter = new MainPagerAdapter(getFragmentManager());
        fragPager.setAdapter(pagerAdapter);
        fragPager.setCurrentItem(currentTab);
        setupTabLayout();
    }

    private void setupTabLayout() {
        final TypedArray icons = getResources().obtainTypedArray(R.array.tab_icons);
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.home_tabs);
        // Icons are set after setupWithViewPager because that call builds the tabs from the
        // adapter. The loop assumes the tab count equals WakeMeTabs.values().length and that the
        // icon array has at least that many entries.
        tabLayout.setupWithViewPager(fragPager);
        tabLayout.setOnTabSelectedListener(this);
        for (int i = 0; i < WakeMeTabs.values().length; i++) {
            final TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setIcon(icons.getDrawable(i));

            // The tab matching the pager's current page gets the selected tint and currentTab;
            // every other tab gets the unselected tint.
            if (tab.isSelected()) {
                select(tab);
            } else {
                unSelect(tab);
            }
        }

        // Frees the TypedArray once every drawable has been read from it.
        icons.recycle();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        select(tab);

        // select has already set currentTab to this tab's position, so the tag lookup uses the new
        // tab. The fragment is skipped if it has not been instantiated yet or is detached.
        final String tag = pagerAdapter.getFragmentTag(currentTab);
        final WakeMeTabFragment tabFragment = (WakeMeTabFragment) getFragmentManager().findFragmentByTag(tag);
        if (tabFragment != null && !tabFragment.isDetached()) {
            updateActionBar(tabFragment.getActionBarTitle());
            tabFragment.onSelected();
        }
    }

    private void select(TabLayout.Tab tab) {
        currentTab = tab.getPosition();
        fragPager.setCurrentItem(currentTab);

        final Drawable icon = tab.getIcon();
        if (icon != null) {
            setColor(icon, getResources().getColor(R.color.C50));
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        unSelect(tab);

        final String tag = pagerAdapter.getFragmentTag(tab.getPosition());
        final WakeMeTabFragment tabFragment = (WakeMeTabFragment) getFragmentManager().findFragmentByTag(tag);
        if (tabFragment != null && !tabFragment.isDetached()) {
            tabFragment.onUnselected();
        }
    }

    private void unSelect(TabLayout.Tab tab) {
        final Drawable icon = tab.getIcon();
        if (icon != null) {
            setColor(icon, getResources().getColor(R.color.color_primary_dark));
        }
    }

    private void setColor(Drawable icon, int color) {
        // SRC_IN keeps the icon's shape and alpha and replaces its colours with the given one.
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Do nothing.
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d();
        // Only RESULT_OK results reach the base class implementation; all other result codes stop
        // here.
        switch (resultCode) {
            case RESULT_OK:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (currentTab != WakeMeTabs.MyAlarms.ordinal()) {
            // Back from Feed or Explore first switches the pager to MyAlarms; only back pressed on
            // MyAlarms runs the default behaviour.
            fragPager.setCurrentItem(WakeMeTabs.MyAlarms.ordinal());
        } else {
            super.onBackPressed();
        }
    }
}
