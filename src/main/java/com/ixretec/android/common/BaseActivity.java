/*
 * Common base for the app's activities. onCreate takes the current user and analytics service from
 * the application-wide RoboGuice injector, and attachBaseContext wraps the context so the default
 * font set in WakeMe applies. The other members are helpers that pair activity starts and finishes
 * with matching animations, set results before closing, handle the up button, toggle the soft
 * keyboard, cancel notifications and build a custom action bar once. Subclasses must call
 * super.onCreate before reading currentUser, analytics or injector, which are null until then.
 */
package com.ixretec.android.common;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Injector;
import com.ixretec.android.R;
import com.ixretec.android.analytics.AnalyticsService;
import com.ixretec.android.app.AboutActivity;
import com.ixretec.android.app.SettingsActivity;
import com.ixretec.android.app.WakeMe;
import com.ixretec.android.main.IntroActivity;
import com.ixretec.android.user.WakeMeUser;

import roboguice.RoboGuice;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseActivity extends AppCompatActivity {
    protected WakeMeUser currentUser;
    protected Injector injector;
    protected ActionBar actionBar;
    protected View actionBarView;
    protected TextView actionBarTitle;
    protected Button actionBarButton;
    protected AnalyticsService analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The injector is built from the application object, so it is tied to the process rather
        // than to this activity.
        injector = RoboGuice.getOrCreateBaseApplicationInjector(WakeMe.instance());
        currentUser = injector.getInstance(WakeMeUser.class);
        analytics = injector.getInstance(AnalyticsService.class);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    protected void showSoftKeyboard(View editTextView) {
        InputMethodManager imm = (InputMethodManager) editTextView.getContext().getSystemService(INPUT_METHOD_SERVICE);
        // toggleSoftInput switches the keyboard state, so calling this while the keyboard is
        // already shown can hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    protected void hideSoftKeyboard(View editTextView) {
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view must be attached to a window.
        in.hideSoftInputFromWindow(editTextView.getApplicationWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }

    /** Starts activity with fading animation and finishes current activity */
    public void startActivityAndFinish(Class<?> goTo) {
        startActivityAndFinish(goTo, null);
    }

    public void startActivityAndFinish(Class<?> goTo, Bundle extras) {
        Intent intent = new Intent(this, goTo);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
        // Must follow startActivity so the fade applies to the transition that call begins; finish
        // then removes this activity from the back stack.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    public void startActivitySlideInFromRight(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
    }

    public void startActivitySlideInFromTop(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_from_bottom);
    }

    /** Close activity and return result to the parent. */
    protected void quitActivity(int resultCode, Intent data) {
        // The result is set before finish so the caller's onActivityResult receives it.
        setResult(resultCode, data);
        finish();
    }

    protected void quitActivity(int resultCode) {
        quitActivity(resultCode, null);
    }

    public void quitActivitySlideOutFromRight(int resultCode) {
        quitActivitySlideOutFromRight(resultCode, null);
    }

    public void quitActivitySlideOutFromRight(int resultCode, Intent data) {
        quitActivity(resultCode, data);
        // Called after finish so the slide-out replaces the default closing animation.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
    }

    public void quitActivitySlideOutFromTop(int resultCode, Intent data) {
        quitActivity(resultCode, data);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_from_top);
    }

    /** Sets action bar title */
    protected void updateActionBar(int actionBarTitle) {
        // Does nothing when the activity has no support action bar.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(actionBarTitle);
        }
    }

    protected void cancelNotification(int notificationId) {
        // Negative ids are skipped without touching the NotificationManager.
        if (notificationId >= 0) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.cancel(notificationId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up acts like cancel, returning RESULT_CANCELED with a slide-out to the right;
                // subclasses such as AboutActivity override this.
                quitActivitySlideOutFromRight(Activity.RESULT_CANCELED);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void startSettingsActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    public void startAboutActivity() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    public void onSignout() {
        // Sign-out happens before navigation, and finishing removes this screen so back does not
        // return to it.
        currentUser.signOut();
        startActivityAndFinish(IntroActivity.class);
    }

    protected View setupActionBar() {
        // Setup runs once; later calls return the cached custom view.
        if (actionBar != null) {
            return actionBarView;
        }

        // Assumes a support action bar exists; without one this dereferences null.
        actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_layout);
        actionBarView = actionBar.getCustomView();

        actionBarTitle = (TextView) actionBarView.findViewById(R.id.actionbar_title);
        actionBarButton = (Button) actionBarView.findViewById(R.id.actionbar_button);
        return actionBarView;
    }
}
