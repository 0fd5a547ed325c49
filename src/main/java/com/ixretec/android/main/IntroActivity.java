/*
 * Entry screen that routes by sign-in state. A signed-in, confirmed user goes straight to
 * HomeActivity; everyone else sees the intro with sign-in and sign-up buttons. Each button starts
 * SigninActivity for a result with a StartMode, and any RESULT_OK that comes back leads to
 * HomeActivity.
 */
package com.ixretec.android.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixretec.android.R;
import com.ixretec.android.common.BaseActivity;
import com.ixretec.android.user.SigninActivity;
import com.ixretec.android.utils.AppUtils;

public class IntroActivity extends BaseActivity implements View.OnClickListener {

    private static final int REQUEST_CODE_SIGNIN_ACTIVITY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (needIntroActivity()) {
            buildUI();
        }
    }

    /**
     * Returns false only for a confirmed user, after handing off to HomeActivity, so no layout is
     * built. A signed-in user without a confirmed code is sent to the code step but still gets
     * true, so the intro UI is built behind it.
     */
    private boolean needIntroActivity() {
        if (currentUser.isSignedIn()) {
            if (currentUser.isCodeConfirmed()) {
                startActivityAndFinish(HomeActivity.class);
                return false;
            } else {
                startSigninActivity(SigninActivity.StartMode.CODE);
            }
        }
        return true;
    }

    private void buildUI() {
        setContentView(R.layout.intro_layout);

        final RelativeLayout introContainer = (RelativeLayout) findViewById(R.id.intro_container);
        final TextView tvLogo = (TextView) findViewById(R.id.intro_ixretec_text);

        final Button btnSignin = (Button) findViewById(R.id.intro_signin);
        btnSignin.setOnClickListener(this);
        final Button btnSignup = (Button) findViewById(R.id.intro_signup);
        btnSignup.setOnClickListener(this);

        AppUtils.fadeInAnimation(introContainer);
        AppUtils.flyInAnimation(tvLogo);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.intro_signin:
                analytics.logEvent("User.Signin.Clicked");
                startSigninActivity(SigninActivity.StartMode.SIGNIN);
                break;
            case R.id.intro_signup:
                analytics.logEvent("User.Signup.Clicked");
                startSigninActivity(SigninActivity.StartMode.SIGNUP);
                break;
        }
    }

    private void startSigninActivity(SigninActivity.StartMode mode) {
        Intent intent = new Intent(this, SigninActivity.class);
        // The mode travels as its ordinal, so the receiving side must decode it with the same
        // StartMode order.
        intent.putExtra("loginState", mode.ordinal());
        startActivityForResult(intent, REQUEST_CODE_SIGNIN_ACTIVITY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked: any RESULT_OK moves on to HomeActivity and finishes this
        // screen. Any other result leaves the intro showing.
        switch (resultCode) {
            case RESULT_OK:
                startActivityAndFinish(HomeActivity.class);
                break;
            default:
                // Do nothing.
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
