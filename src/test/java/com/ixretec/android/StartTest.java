/*
 * Checks that the application object exists under Robolectric and that the intro screen, built
 * through its full lifecycle, shows both the sign-in and the sign-up views.
 */
package com.ixretec.android;

import android.view.View;

import com.ixretec.android.app.WakeMe;
import com.ixretec.android.main.IntroActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest extends AppTestCase {

    @Test
    public void appStartsOnTheIntroWithSigninAndSignup() {
        assertNotNull(WakeMe.instance());
        IntroActivity intro = Robolectric.setupActivity(IntroActivity.class);
        assertEquals(View.VISIBLE, intro.findViewById(R.id.intro_signin).getVisibility());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.intro_signup).getVisibility());
    }
}
