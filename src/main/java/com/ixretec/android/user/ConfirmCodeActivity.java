/*
 * Screen where the user types the numeric confirmation code, checked against the current user when
 * Done is pressed or as soon as the typed text equals the expected code. A valid code logs an
 * analytics event and finishes with RESULT_OK, while back finishes with RESULT_CANCELED; both
 * paths hide the keyboard first. The keyboard is opened after a short delay, and the delayed task
 * reads etCode, so buildUI must run before it.
 */
package com.ixretec.android.user;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixretec.android.R;
import com.ixretec.android.common.BaseActivity;
import com.ixretec.android.log.Logger;
import com.ixretec.android.utils.AppUtils;

/**
 * Activity to let user input the verification code
 */

public class ConfirmCodeActivity extends BaseActivity implements TextWatcher,
        TextView.OnEditorActionListener {

    private EditText etCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildUI();
        // The 300 ms delay defers showing the keyboard until after onCreate has returned.
        openSoftKeyboardDelayed(300);
    }

    private void openSoftKeyboardDelayed(int delay) {
        // Created on the main thread during onCreate, so the posted runnable also runs on the UI
        // thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftKeyboard(etCode);
            }
        }, delay);
    }

    private void buildUI() {
        setContentView(R.layout.confirm_code_layout);
        etCode = (EditText) findViewById(R.id.confirm_code_text);
        etCode.addTextChangedListener(this);
        etCode.setOnEditorActionListener(this);
        etCode.requestFocus();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        switch (v.getId()) {

            case R.id.confirm_code_text:
                // Only the Done action of the code field is consumed; any other action returns
                // false so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Logger.d("Done clicked");
                    verifyCode();
                    handled = true;
                }
                break;
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        exitWithResultCode(RESULT_CANCELED);
    }

    private void exitWithResultCode(int resultCode) {
        hideSoftKeyboard(etCode);
        setResult(resultCode);
        finish();
    }

    /**
     * Grab the number entered, verify the code, and if correct
     * continue. Otherwise log the error
     */
    private void verifyCode() {
        String numberString = etCode.getText().toString();

        // Empty input shows a short red toast and keeps the screen open, with no analytics event.
        if(numberString.isEmpty()) {
            AppUtils.showToast(this, getString(R.string.confirm_code_invalid_number),
                    Toast.LENGTH_SHORT, getResources().getColor(R.color.red), Color.WHITE);
            return;
        }

        // The text becomes a plain int, so for example "0123" is checked as 123.
        int codeNumber = Integer.parseInt(numberString);
        if(currentUser.validateConfirmationCode(codeNumber)) {
            analytics.logEvent("User.Signup.Code.Confirmed");
            exitWithResultCode(RESULT_OK);
            return;
        }

        // A wrong code only logs an error event; the screen stays open for another try.
        analytics.logEvent("User.Signup.Code.Error");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each edit compares the whole text with the expected code, so typing the last matching
        // digit verifies without pressing Done; verifyCode then parses and validates again.
        String confirmationCode = currentUser.getConfirmationCode();
        if(s.toString().equals(confirmationCode)) {
            verifyCode();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
