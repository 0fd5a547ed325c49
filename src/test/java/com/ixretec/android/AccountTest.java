/*
 * Robolectric tests that drive sign-up, sign-in, code confirmation, sign-out and the about screen.
 * They check screens, toasts, the current ParseUser, and what the Backend helper finds on the
 * server side. The tests chain activities by hand. Each one reads the intent an activity started
 * through its shadow, builds the next activity from that intent, and then feeds results back up
 * the chain with receiveResult. Asynchronous steps, such as the country code appearing, a push
 * alert arriving or a server record changing, are waited on with Backend.await conditions rather
 * than assumed.
 */
package com.ixretec.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.countrypicker.CountryPicker;
import com.ixretec.android.app.AboutActivity;
import com.ixretec.android.app.Config;
import com.ixretec.android.app.WakeMe;
import com.ixretec.android.main.HomeActivity;
import com.ixretec.android.main.IntroActivity;
import com.ixretec.android.user.ConfirmCodeActivity;
import com.ixretec.android.user.SigninActivity;
import com.ixretec.android.user.WakeMeUser;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestCase {
    private WakeMeUser user;

    @Before
    public void setUp() {
        // The user is taken from the application's RoboGuice injector, so the test checks the same
        // object the activities use.
        user = RoboGuice.getOrCreateBaseApplicationInjector(WakeMe.instance()).getInstance(WakeMeUser.class);
        // Each test starts with a ready SIM whose country is "us", which is why the sign-in
        // screens are expected to show "+1".
        setSim(TelephonyManager.SIM_STATE_READY);
    }

    @Test
    public void signUpWithTheCodeFromThePushLandsOnHome() throws Exception {
        IntroActivity intro = Robolectric.setupActivity(IntroActivity.class);
        SigninActivity signin = openSignin(intro, R.id.intro_signup);
        final TextView country = (TextView) signin.findViewById(R.id.signup_country_code);
        // This waits for the country code to fill in before typing, so the number is submitted
        // with the +1 prefix.
        Backend.await(() -> "+1".contentEquals(country.getText()));

        String phone = Backend.randomPhone();
        submit(signin, phone);
        ConfirmCodeActivity confirm = openConfirmCode(signin);
        String mobile = "+1" + phone;
        assertEquals(mobile, user.getMobile());
        Backend.await(() -> Backend.lastAlert(user.getChannel()) != null);
        String alert = Backend.lastAlert(user.getChannel());
        // The confirmation code is taken as the last four characters of the push alert text sent
        // to the user's channel.
        String code = alert.substring(alert.length() - 4);

        ((EditText) confirm.findViewById(R.id.confirm_code_text)).setText(code);
        // Setting the text alone, with no editor action, is expected to finish the code screen
        // with RESULT_OK.
        assertTrue(confirm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());

        // Results are passed back up the chain, from confirm to signin and then from signin to
        // intro. After that, intro is expected to start HomeActivity.
        deliverResult(signin, confirm, Activity.RESULT_OK);
        assertEquals(Activity.RESULT_OK, shadowOf(signin).getResultCode());
        deliverResult(intro, signin, Activity.RESULT_OK);
        assertEquals(HomeActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        Backend.await(() -> {
            JSONObject server = Backend.find("_User", "{\"mobile\":\"" + mobile + "\"}");
            // The server record must show the code confirmed, a channel id made of "wa1" followed
            // by the local number, and the country "US".
            return server.optBoolean("codeConfirmed") && server.getString("channelId").equals("wa1" + phone)
                    && server.getString("countryCode").equals("US");
        });
    }

    @Test
    public void signInAgainWithTheSameNumberSetsAnalyticsAndAsksTheCode() throws Exception {
        String mobile = Backend.signUp(user);
        ParseUser.logOut();

        IntroActivity intro = Robolectric.setupActivity(IntroActivity.class);
        SigninActivity signin = openSignin(intro, R.id.intro_signin);
        Backend.await(() -> "+1".contentEquals(((TextView) signin.findViewById(R.id.signup_country_code)).getText()));
        // substring(2) drops the leading "+1" from the stored mobile, since the country field
        // already supplies it.
        submit(signin, mobile.substring(2));
        ConfirmCodeActivity confirm = openConfirmCode(signin);
        assertEquals(mobile, ParseUser.getCurrentUser().getUsername());
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(signin.getApplication(), Config.getMixpanelToken());
        JSONObject superProperties = mixpanel.getSuperProperties();
        assertEquals("user", superProperties.getString("signinState"));
        assertEquals(mobile, superProperties.getString("mobile"));
        // Flushing sends queued analytics events, so the Backend helper can find the User.Signin
        // event.
        mixpanel.flush();
        Backend.await(() -> Backend.trackedEvent("User.Signin", mobile) != null);
        assertEquals("user", Backend.trackedEvent("User.Signin", mobile).getString("signinState"));

        ((EditText) confirm.findViewById(R.id.confirm_code_text)).setText(user.getConfirmationCode());
        // Here the code comes from the user object rather than from a push, and delivering the
        // result should mark the user confirmed.
        deliverResult(signin, confirm, Activity.RESULT_OK);
        assertTrue(user.isCodeConfirmed());
        assertEquals(Activity.RESULT_OK, shadowOf(signin).getResultCode());
    }

    @Test
    public void signInWithAnUnknownNumberShowsTheServerError() {
        SigninActivity signin = openSignin(Robolectric.setupActivity(IntroActivity.class), R.id.intro_signin);
        Backend.await(() -> "+1".contentEquals(((TextView) signin.findViewById(R.id.signup_country_code)).getText()));
        submit(signin, Backend.randomPhone());
        Backend.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sign in failed: "));
        // A failed sign-in must not open the code screen or leave a logged-in user.
        assertNull(shadowOf(signin).peekNextStartedActivityForResult());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void invalidNumberAndMissingSimAreRefused() {
        SigninActivity signin = openSignin(Robolectric.setupActivity(IntroActivity.class), R.id.intro_signup);
        Backend.await(() -> "+1".contentEquals(((TextView) signin.findViewById(R.id.signup_country_code)).getText()));
        // A five-digit number is expected to be rejected on the device with the
        // invalid_phone_number toast.
        submit(signin, "12345");
        assertEquals(signin.getString(R.string.invalid_phone_number), ShadowToast.getTextOfLatestToast());
        assertNull(ParseUser.getCurrentUser());

        // With the SIM absent, merely opening the sign-up screen is expected to show the sim_error
        // toast.
        setSim(TelephonyManager.SIM_STATE_ABSENT);
        openSignin(Robolectric.setupActivity(IntroActivity.class), R.id.intro_signup);
        assertEquals(signin.getString(R.string.sim_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void countryPickerSetsTheCountryCode() {
        SigninActivity signin = openSignin(Robolectric.setupActivity(IntroActivity.class), R.id.intro_signup);
        TextView country = (TextView) signin.findViewById(R.id.signup_country_code);
        country.performClick();
        Backend.await(() -> signin.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER") != null);
        CountryPicker picker = (CountryPicker) signin.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        ListView list = (ListView) picker.getView();
        for (int i = 0; i < list.getCount(); i++) {
            if ("Israel".equals(list.getItemAtPosition(i))) {
                // This clicks the row whose item is "Israel", which should switch the prefix to
                // "+972".
                list.performItemClick(null, i, i);
            }
        }
        Backend.await(() -> "+972".contentEquals(country.getText()));
        submit(signin, "0502345678");
        // The local leading zero is expected to be dropped: +972 followed by 502345678. The test
        // reads the private userInfo field by reflection.
        assertEquals("+972502345678", ((ParseUser) ReflectionHelpers.getField(signin, "userInfo")).getString("mobile"));
    }

    @Test
    public void wrongOrEmptyCodeKeepsTheCodeScreen() {
        Backend.signUp(user);
        user.requestConfirmationCode();
        ConfirmCodeActivity confirm = Robolectric.setupActivity(ConfirmCodeActivity.class);
        EditText code = (EditText) confirm.findViewById(R.id.confirm_code_text);

        // Pressing Done with an empty field shows the invalid-number toast.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(confirm.getString(R.string.confirm_code_invalid_number), ShadowToast.getTextOfLatestToast());
        // This picks a four-digit code that is sure to differ from the real one: "1001" when the
        // real code is "1000", otherwise "1000".
        code.setText(user.getConfirmationCode().equals("1000") ? "1001" : "1000");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(confirm.isFinishing());
    }

    @Test
    public void startRoutesBySigninState() {
        Backend.signUp(user);
        IntroActivity intro = Robolectric.setupActivity(IntroActivity.class);
        Intent code = shadowOf(intro).getNextStartedActivityForResult().intent;
        // A signed-up but unconfirmed user is sent to SigninActivity in CODE start mode.
        assertEquals(SigninActivity.StartMode.CODE.ordinal(), code.getIntExtra(SigninActivity.KEY_START_MODE, -1));

        // Once confirmed, the intro screen finishes immediately and opens HomeActivity.
        user.updateUserCodeConfirmed(true);
        intro = Robolectric.setupActivity(IntroActivity.class);
        assertTrue(intro.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signOutLogsOutOnTheServerAndReturnsToTheIntro() throws Exception {
        String mobile = Backend.signUp(user);
        String channel = user.getChannel();
        user.updateUserCodeConfirmed(true);
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);

        shadowOf(home).clickMenuItem(R.id.options_menu_signout);
        assertTrue(home.isFinishing());
        assertEquals(IntroActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNull(ParseUser.getCurrentUser());
        // After sign-out the server record must show the code no longer confirmed, and no
        // installation may still subscribe to the user's channel.
        Backend.await(() -> !Backend.find("_User", "{\"mobile\":\"" + mobile + "\"}").optBoolean("codeConfirmed")
                && Backend.find("_Installation", "{\"channels\":{\"$all\":[\"" + channel + "\"]}}") == null);
    }

    @Test
    public void aboutShowsThePhoneAndVersionAndUpCloses() {
        String mobile = Backend.signUp(user);
        user.updateUserCodeConfirmed(true);
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        shadowOf(home).clickMenuItem(R.id.options_menu_about);
        Intent about = shadowOf(home).getNextStartedActivity();

        // AboutActivity is built from the intent the home menu started, so it receives whatever
        // extras HomeActivity passed.
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.about_mobile)).getText().toString().contains(mobile));
        assertEquals("0.9.0", ((TextView) activity.findViewById(R.id.about_version)).getText().toString());
        // android.R.id.home is the Up button, which is expected to finish the about screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    private void setSim(int state) {
        TelephonyManager telephony = (TelephonyManager) WakeMe.instance().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(state);
        // The "us" country is what leads the sign-in screens to show +1 in the other tests.
        shadowOf(telephony).setSimCountryIso("us");
    }

    /** Clicks an intro button and starts the SigninActivity it asked for. */
    private static SigninActivity openSignin(IntroActivity intro, int button) {
        intro.findViewById(button).performClick();
        // This reads the intent that the button click started for a result, and setup runs the new
        // activity through create, start and resume.
        Intent intent = shadowOf(intro).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SigninActivity.class, intent).setup().get();
    }

    private static void submit(SigninActivity signin, String phone) {
        ((EditText) signin.findViewById(R.id.signup_main_phone)).setText(phone);
        signin.findViewById(R.id.signin_submit).performClick();
    }

    /** Waits for the code screen the sign-in asks for and starts it. */
    private static ConfirmCodeActivity openConfirmCode(SigninActivity signin) {
        // The sign-in request is asynchronous, so the test waits until SigninActivity has started
        // something for a result.
        Backend.await(() -> shadowOf(signin).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(signin).getNextStartedActivityForResult();
        assertEquals(ConfirmCodeActivity.class.getName(), next.intent.getComponent().getClassName());
        // Exactly one activity must have been started; a second pending start fails here.
        assertNull(shadowOf(signin).peekNextStartedActivityForResult());
        ActivityController<ConfirmCodeActivity> controller = Robolectric.buildActivity(ConfirmCodeActivity.class, next.intent);
        return controller.setup().get();
    }

    private static void deliverResult(Activity caller, Activity callee, int resultCode) {
        // The callee's own starting intent is passed so the shadow can match it to the request the
        // caller made, along with the callee's result intent.
        shadowOf(caller).receiveResult(callee.getIntent(), resultCode, shadowOf(callee).getResultIntent());
    }
}
