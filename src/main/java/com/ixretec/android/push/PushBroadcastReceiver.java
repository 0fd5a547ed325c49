/*
 * Receives Parse push broadcasts and splits them by intent action. Messages carrying the app's own
 * command action are parsed and passed to PushHandler, taken from the application's RoboGuice
 * injector, and every other action goes to the Parse base class.
 */
package com.ixretec.android.push;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Injector;
import com.parse.ParsePushBroadcastReceiver;
import com.ixretec.android.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

public class PushBroadcastReceiver extends ParsePushBroadcastReceiver {
    /**
     * Matches the action string PushGatewayImpl puts into command pushes.
     */
    private static final String ACTION_IXRETEC = "com.ixretec.android.IXRETEC_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        Injector injector = RoboGuice.getInjector(context.getApplicationContext());
        PushHandler pushHandler = injector.getInstance(PushHandler.class);
        try {
            String action = intent.getAction();
            if (ACTION_IXRETEC.equals(action)) {
                Logger.d("Received push [%s]", ACTION_IXRETEC);
                // The payload is a JSON string in the "com.parse.Data" extra; malformed JSON is
                // caught below.
                JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
                pushHandler.execute(json);
            } else {
                Logger.d("Received push [%s]", action);
                super.onReceive(context, intent);
            }
        } catch (JSONException e) {
            // The push is dropped after logging, and no command runs.
            Logger.e("JSONException: " + e.getMessage());
        }
    }
}
