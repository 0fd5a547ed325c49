/*
 * Shows an about screen with the signed-in user's details and the app version, under a toolbar
 * whose up arrow closes the screen.
 */
package com.ixretec.android.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ixretec.android.R;
import com.ixretec.android.common.BaseActivity;

public class AboutActivity extends BaseActivity {

    private TextView channel;
    private TextView userName;
    private TextView mobile;
    private TextView email;
    private TextView version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first because the base class fills currentUser there, and
        // setValues reads it.
        super.onCreate(savedInstanceState);
        buildUI();
        setValues();
    }

    private void buildUI() {
        setContentView(R.layout.about);
        setSupportActionBar((Toolbar) findViewById(R.id.about_toolbar));
        getSupportActionBar().setTitle(R.string.about_wakeme);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        channel = (TextView) findViewById(R.id.about_channel);
        userName = (TextView) findViewById(R.id.about_username);
        mobile = (TextView) findViewById(R.id.about_mobile);
        email = (TextView) findViewById(R.id.about_email);
        version = (TextView) findViewById(R.id.about_version);
    }

    private void setValues() {
        // Username, email and channel are visible only when Config.isTestBuild() is true, and it
        // always returns false, so only the phone number and version stay on screen.
        userName.setText(getString(R.string.about_username, currentUser.getUsername()));
        userName.setVisibility(Config.isTestBuild() ? View.VISIBLE : View.GONE);

        mobile.setText(getString(R.string.about_phone, currentUser.getMobile()));

        email.setText(getString(R.string.about_email, currentUser.getEmail()));
        email.setVisibility(Config.isTestBuild() ? View.VISIBLE : View.GONE);

        channel.setText(getString(R.string.about_channel, currentUser.getChannel()));
        channel.setVisibility(Config.isTestBuild() ? View.VISIBLE : View.GONE);

        // The version is fixed text here rather than read from the installed package.
        version.setText("0.9.0");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up closes with RESULT_CANCELED and the default transition, replacing the slide-out
            // animation the base class uses.
            case android.R.id.home:
                quitActivity(Activity.RESULT_CANCELED);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
