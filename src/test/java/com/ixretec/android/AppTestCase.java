package com.ixretec.android;

import com.parse.ParseTestReset;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the app's tests: each test starts a new WakeMe, so Parse is reset after each. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    @After
    public void resetParse() {
        ParseTestReset.reset();
    }
}
