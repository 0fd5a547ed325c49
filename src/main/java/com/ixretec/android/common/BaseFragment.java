/*
 * Base for fragments: once attached, it fetches the current user and analytics from the
 * application injector, and it forwards navigation and sign-out to its host activity.
 */
package com.ixretec.android.common;

import android.app.Activity;
import android.app.Fragment;

import com.google.inject.Injector;
import com.ixretec.android.analytics.AnalyticsService;
import com.ixretec.android.app.WakeMe;
import com.ixretec.android.main.IntroActivity;
import com.ixretec.android.user.WakeMeUser;

import roboguice.RoboGuice;

public abstract class BaseFragment extends Fragment {
    protected Injector injector;
    protected WakeMeUser user;
    protected AnalyticsService analytics;

    public BaseActivity getParentActivity() {
        // The host must be a BaseActivity, or this cast throws ClassCastException.
        return (BaseActivity) getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // These fields stay null until onAttach runs, so they can't be used from a constructor.
        injector = RoboGuice.getOrCreateBaseApplicationInjector(WakeMe.instance());
        user = injector.getInstance(WakeMeUser.class);
        analytics = injector.getInstance(AnalyticsService.class);
    }

    public Injector getInjector() {
        return injector;
    }

    protected void startSettingsActivity() {
        getParentActivity().startSettingsActivity();
    }

    protected void startAboutActivity() {
        getParentActivity().startAboutActivity();
    }

    protected void onSignout() {
        // Sign-out uses this fragment's own user instance, and then the host finishes into
        // IntroActivity.
        user.signOut();
        getParentActivity().startActivityAndFinish(IntroActivity.class);
    }
}
