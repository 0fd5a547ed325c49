package com.ixretec.android;

import android.Manifest;

import com.ixretec.android.app.WakeMe;
import com.ixretec.android.user.WakeMeUser;
import com.parse.ParseTestReset;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import roboguice.RoboGuice;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests. A device grants the manifest's normal permissions at install and keeps
 * text toasts with their view for an app that targets SDK 22; here too. Each test starts a new
 * WakeMe, so Parse is reset after each.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceToast.class)
public abstract class AppTestCase {

    @Before
    public void installApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK,
                Manifest.permission.VIBRATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The app's current user, from its injector. */
    protected static WakeMeUser user() {
        return RoboGuice.getOrCreateBaseApplicationInjector(WakeMe.instance()).getInstance(WakeMeUser.class);
    }

    /** Signs a new user up with a confirmed code, as after the sign-up screens; returns the mobile. */
    protected static String signIn() {
        String mobile = Backend.signUp(user());
        user().updateUserCodeConfirmed(true);
        return mobile;
    }

    @After
    public void resetParse() {
        ParseTestReset.reset();
    }
}
