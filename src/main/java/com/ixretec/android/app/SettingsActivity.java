/*
 * The settings screen: the snooze length in whole minutes, stored as a string under
 * snooze_options_key in the default shared preferences.
 */
package com.ixretec.android.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.ixretec.android.R;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
