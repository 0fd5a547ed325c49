/*
 * Phone-number sign-in and sign-up screen that also drives the confirmation-code step. The start
 * mode is a StartMode ordinal from the launching intent; unless it is CODE, the SIM is checked and
 * its operator country resolved to a dial prefix and flag in a background task. Submitting copies
 * the phone number, country code and prefix into a ParseUser, validates it through currentUser,
 * then signs in or up, with results arriving through the SigninCallback methods. Sign-up results
 * are relayed through a Handler. A confirmed code finishes this screen with RESULT_OK if already
 * signed in, otherwise starts a fresh sign-in.
 */
package com.ixretec.android.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.countrypicker.Country;
import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;
import com.parse.ParseUser;
import com.ixretec.android.R;
import com.ixretec.android.app.WakeMe;
import com.ixretec.android.common.BaseActivity;
import com.ixretec.android.log.Logger;
import com.ixretec.android.main.HomeActivity;
import com.ixretec.android.main.IntroActivity;
import com.ixretec.android.utils.AppUtils;
import com.ixretec.android.utils.PhoneUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SigninActivity extends BaseActivity implements View.OnClickListener, Handler.Callback,
        SigninCallback, TextView.OnEditorActionListener {
    /**
     * Extra key holding a StartMode ordinal; onCreate reads the same literal.
     */
    public static final String KEY_START_MODE = "loginState";

    /**
     * Milliseconds for the logo and description fade-in.
     */
    public static final int FADE_IN_DURATION = 1500;

    /**
     * Flag drawables are looked up by this prefix plus the lower-case country code, for example US
     * gives flag_us.
     */
    public static final String FLAG_PREFIX = "flag_";

    public static final String PARAM_SIGNUP_ERROR = "SigninActivity.Signup.Error";

    /**
     * Matched in onActivityResult to recognise the ConfirmCodeActivity result.
     */
    private static final int REQUEST_CODE_CONFIRM_CODE = 1234;

    /**
     * Ordinals travel in the intent, so the order fixes the values: SIGNIN 0, SIGNUP 1, CODE 2.
     */
    public enum StartMode {
       SIGNIN, SIGNUP, CODE
    };

    /**
     * CODE is consumed once in onResume and then reset to SIGNIN.
     */
    private StartMode mode = StartMode.SIGNIN;
    private Handler handler = null;

    private TextView tvDescText;
    private TextView tvFlag;
    private TextView tvLogo;
    private EditText etUserPhoneNumber;
    private Button submitBtn;
    private ProgressBar progressBar;

    /**
     * Defaults used until the SIM or the country picker supplies other values.
     */
    private String countryCode = "US";
    private int countryCodeNum = 1;
    private Map<String, Country> allCountries;
    /**
     * One ParseUser reused for every submit; setCredentials overwrites its three fields each time.
     */
    private ParseUser userInfo = new ParseUser();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadCountries();
        handler = new Handler(this);

        int startCodeOrdinal = getIntent().getExtras().getInt("loginState");
        // The ordinal indexes values(), so 2 selects CODE.
        mode = StartMode.values()[startCodeOrdinal];

        /* the telephony check is skipped when starting directly with the code confirmation */
        if(mode != StartMode.CODE) {
            checkTelephony();
        }
        buildUI();
    }

    private void loadCountries() {
        // The null guard makes repeated calls skip reparsing.
        if (allCountries == null) {
            try {
                // The map exists before parsing starts, so a parse failure leaves it empty or
                // partly filled rather than null.
                allCountries = new HashMap<String, Country>();
                String allCountriesString = readFileAsString(this);
                JSONObject jsonObject = new JSONObject(allCountriesString);

                Iterator<?> keys = jsonObject.keys();
                while(keys.hasNext()) {
                    // Each JSON key is a country code and its string value the display name; codes
                    // are stored upper-cased.
                    String key = (String)keys.next();
                    Country country = new Country();
                    country.setCode(key.toUpperCase());
                    country.setName(jsonObject.getString(key));
                    allCountries.put(country.getCode(), country);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static String readFileAsString(Context context) throws IOException {
        // The country list is a Base64 string resource, decoded and read as UTF-8 JSON text.
        byte[] data = Base64.decode(context.getResources()
                .getString(R.string.countries), Base64.DEFAULT);
        return new String(data, "UTF-8");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Opens the confirmation screen once; switching to SIGNIN stops later resumes, such as
        // returning from ConfirmCodeActivity, from reopening it.
        if(mode == StartMode.CODE) {
            startConfirmationCode();
            mode = StartMode.SIGNIN;
        }
    }

    private void checkTelephony() {
        Context context = getApplicationContext();
        // An invalid SIM shows the error toast and keeps the default country and prefix.
        if (!PhoneUtils.simStateValid(context)) {
            Logger.e("SIM not valid");
            invalidSim();
            return;
        }

        Logger.d("SIM card valid");
        countryCode = PhoneUtils.getOperatorCountryCodeString(context);

        // With no country code the prefix lookup is skipped and countryCodeNum keeps its previous
        // value.
        if(TextUtils.isEmpty(countryCode)) {
            Logger.e("Error reading country code");
            return;
        }

        updateTelephonyValuesAsync(countryCode);
    }

    private void updateTelephonyValuesAsync(String cc) {
        SetupTelephonyTask telephonyTask = new SetupTelephonyTask(this, cc);
        telephonyTask.execute();
    }

    /**
     * Resolves the dial prefix off the main thread by writing the activity's countryCodeNum, then
     * refreshes the flag and prefix on the main thread in onPostExecute.
     */
    private class SetupTelephonyTask extends AsyncTask<Void, Void, Boolean> {
        final Context mContext;
        final String countryCode;

        public SetupTelephonyTask(Context context, String cc) {
            mContext = context;
            countryCode = cc;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Logger.d("Country code = [%s]", countryCode);
            countryCodeNum = PhoneUtils.getOperatorCountryCodeNum(countryCode);
            // A result of 0 is treated as a failed lookup.
            if(countryCodeNum == 0) {
                Logger.e("Error reading country code number for [%s]", countryCode);
                return false;
            }

            Logger.d("SIM Card valid: CountryCode = [%s], CountryCodeNum = [%d]",
                    countryCode, countryCodeNum);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean simValid) {
            // Failure shows the SIM error toast, also when the country came from the picker.
            if(!simValid) {
                invalidSim();
                return;
            }

            updateUiFromUserInfo();
        }
    }

    private void buildUI() {
        initViews();
        setDisplayMode();
    }

    private void initViews() {
        setContentView(R.layout.signin_layout);
        tvLogo = (TextView) findViewById(R.id.signup_logo);
        // Fades the logo to full opacity over FADE_IN_DURATION ms.
        tvLogo.animate().alpha(1).setDuration(FADE_IN_DURATION);

        tvDescText = (TextView) findViewById(R.id.signup_desc_text);
        tvDescText.animate().alpha(1).setDuration(FADE_IN_DURATION);

        etUserPhoneNumber = (EditText) findViewById(R.id.signup_main_phone);
        // setCredentials stores the text as displayed, including any separators this watcher
        // inserts.
        etUserPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        etUserPhoneNumber.setOnEditorActionListener(this);

        tvFlag = (TextView) findViewById(R.id.signup_country_code);
        tvFlag.setOnClickListener(this);

        submitBtn = (Button) findViewById(R.id.signin_submit);
        submitBtn.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.signup_progress);
        // INVISIBLE rather than GONE keeps the bar's space in the layout.
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void setDisplayMode() {
        tvLogo.setVisibility(View.VISIBLE);
        tvDescText.setVisibility(View.VISIBLE);

        etUserPhoneNumber.setVisibility(View.VISIBLE);
        tvFlag.setVisibility(View.VISIBLE);
    }

    private void updateUiFromUserInfo() {
        // countryCode must be a key of allCountries; for example US with prefix 1 shows +1 and the
        // flag_us drawable.
        Country country = allCountries.get(countryCode);
        String flagName = FLAG_PREFIX + country.getCode().toLowerCase(Locale.ENGLISH);
        String countryCodePrefix = "+" + Integer.toString(countryCodeNum);

        tvFlag.setText(countryCodePrefix);
        // getIdentifier returns 0 when no drawable has that name.
        int flagId = getResId(flagName);
        Drawable flag = getResources().getDrawable(flagId);

        tvFlag.setCompoundDrawablesWithIntrinsicBounds(null, flag, null, null);
    }

    private int getResId(String drawableName) {
        return getResources().getIdentifier(drawableName, "drawable", getPackageName());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signup_country_code:
                selectCountry();
                break;

            case R.id.signin_submit:
                onSubmit(v);
                break;
        }
    }

    private void selectCountry() {
        final CountryPicker picker = CountryPicker.newInstance(allCountries.values(),
                getString(R.string.select_country));

        picker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(String name, String code) {
                // The code changes at once, but the prefix and flag update only when the
                // background task finishes.
                countryCode = code;
                updateTelephonyValuesAsync(code);
                picker.dismiss();
            }
        });

        picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
    }

    private void onButtonClicked() {
        // SIGNUP signs up; SIGNIN and CODE both sign in.
        if(mode == StartMode.SIGNUP) {
                onSignup();
        } else {
                onSignin();
        }
    }

    private void onSignup() {
        setCredentials();
        int errorMsg = currentUser.validateCredentials(userInfo);
        // -1 means valid; any other value is a string resource id for the error message.
        if (errorMsg != -1) {
            trackSignupError(getString(errorMsg));
            showToast(getString(errorMsg));
            return;
        }

        analytics.logEvent("User.Signup.Submit");
        startProgressBar();
        // The listener is registered before signUp so its result reaches onSignUp here.
        currentUser.registerSigninListener(this);
        currentUser.signUp(userInfo);
    }

    private void onSignin() {
        setCredentials();
        int errorMsg = currentUser.validateCredentials(userInfo);
        // Sign-in validation failures show a toast but log no analytics event.
        if (errorMsg != -1) {
            showToast(getString(errorMsg));
            return;
        }

        currentUser.registerSigninListener(this);

        startProgressBar();
        currentUser.signIn(userInfo);
    }

    private void trackSignupError(String errorMsg)
    {
        try {
            JSONObject params = new JSONObject();
            params.put(PARAM_SIGNUP_ERROR, errorMsg);
            analytics.logEvent("User.Signup.Error", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void startProgressBar() {
        // The submit button takes no clicks until stopProgressBar runs on a failure callback.
        submitBtn.setClickable(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void stopProgressBar() {
        submitBtn.setClickable(true);
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void setCredentials() {
        final String mobile = etUserPhoneNumber.getText().toString();
        // Field names come from WakeMeUser so currentUser reads the same keys.
        userInfo.put(WakeMeUser.KEY_MOBILE, mobile);
        userInfo.put(WakeMeUser.KEY_COUNTRY_CODE, countryCode);
        userInfo.put(WakeMeUser.KEY_COUNTRY_CODE_NUM, countryCodeNum);
    }

    @Override
    public void onSignIn(final String username, final int result, final String description) {
        // SIGNIN_SUCCESS is -1, distinct from every other result constant.
        if (result == SIGNIN_SUCCESS) {
            currentUser.cacheUsername(username);
            postSuccessSignin();
        } else {
            stopProgressBar();
            showToast(getString(R.string.signin_failed, description));
        }
    }

    private void postSuccessSignin() {
        /* the user logged in, but we double check that he has passed the code confirm and that
         * this is not the first run; otherwise an extra confirm step is requested
         * */
        if(currentUser.isCodeConfirmed() && !WakeMe.instance().firstRun()) {
            startActivityAndFinish(HomeActivity.class);
            return;
        }


        WakeMe.instance().markNotFirstRun();
        startConfirmationCode();
    }

    @Override
    public void onBackPressed() {
        // Back cancels sign-in for the caller without unregistering the listener here; onDestroy
        // does that.
        setResult(RESULT_CANCELED);
         finish();
    }

    private void invalidSim() {
        showToast(getString(R.string.sim_error));
    }

    private void showToast(String text) {
        AppUtils.showToast(this, text, Toast.LENGTH_LONG, getResources().getColor(R.color.red), Color.WHITE);
    }

    @Override
    public void onSignUp(final int result, final String description, final String code) {
        // The code is relayed through the handler, where handleMessage takes no further action for
        // SIGNUP_SUCCESS.
        if (result == SIGNUP_SUCCESS) {
            handler.sendMessage(handler.obtainMessage(SIGNUP_SUCCESS, code));
            return;
        }

        if (result == SigninCallback.SIGNUP_CHANNEL_CREATED) {
            /* wait a bit and only then start the activity of code confirmation */
            Message msg = handler.obtainMessage(SigninCallback.SIGNUP_CHANNEL_CREATED);
            // After 500 ms handleMessage logs the channel event and opens the code screen.
            handler.sendMessageDelayed(msg, 500);
            return;
        }

        // Any other result re-enables submit and shows the failure description.
        stopProgressBar();
        showToast(getString(R.string.signup_failed, description));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CODE_CONFIRM_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The confirmed flag is stored before choosing the next step, so the next
                    // postSuccessSignin can skip confirmation.
                    currentUser.updateUserCodeConfirmed(true);
                    if(currentUser.isSignedIn()) {
                        startActivityAndFinish(HomeActivity.class);
                    } else {
                        // Not signed in yet, so a no-argument sign-in starts and this screen stays
                        // open for its result.
                        currentUser.signIn();
                    }
                } else {
                    // Cancelling or any other result closes this screen without marking the code
                    // confirmed.
                    finish();
                }
                break;
        }
    }

    @Override
    public void onSignOut() {
        startActivityAndFinish(IntroActivity.class);
    }

    @Override
    public void startActivityAndFinish(Class<?> cls) {
        // The listener is removed before finishing with RESULT_OK, so no further sign-in callbacks
        // reach this screen.
        currentUser.unregisterSigninListener(this);

        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        switch (v.getId()) {
            case R.id.signup_main_phone:
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onSubmit(v);
                    handled = true;
                }
                break;
        }

        return handled;
    }

    private void onSubmit(View v) {
        Logger.d("Done clicked");
        hideSoftKeyboard(v);
        onButtonClicked();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Unknown messages return false so the Handler's own handling applies.
        boolean handled = true;
        switch(msg.what) {

            case SIGNUP_CHANNEL_CREATED:
                analytics.logEvent("User.Signup.Channel.Create");
                startConfirmationCode();
                break;

            case SIGNUP_SUCCESS:
                break;

            default:
                handled = false;
        }

        return handled;
    }

    private void startConfirmationCode() {
        final Intent intent = new Intent(this, ConfirmCodeActivity.class);
        // The result comes back in onActivityResult under REQUEST_CODE_CONFIRM_CODE.
        startActivityForResult(intent, REQUEST_CODE_CONFIRM_CODE);
        /* now we can request the confirmation code, after a small delay */
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                currentUser.requestConfirmationCode();
            } }, 2000);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also unregisters here, covering paths that finish without startActivityAndFinish.
        currentUser.unregisterSigninListener(this);
    }
}
