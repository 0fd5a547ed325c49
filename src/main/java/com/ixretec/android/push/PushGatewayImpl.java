/*
 * Sends pushes through Parse, either a visible alert or a data-only command. Single-user sends
 * target installations whose channels include the user id, while list sends address the channels
 * directly. Command sends add an action entry matching the one PushBroadcastReceiver checks, and
 * PushHandler then picks the command by its receiver key. Every send runs in the background and
 * reports only to a shared callback that logs the outcome.
 */
package com.ixretec.android.push;

import android.support.annotation.NonNull;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.SendCallback;
import com.ixretec.android.log.Logger;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Singleton
class PushGatewayImpl implements PushGateway {
    private static final String KEY_ACTION = "action";
    private static final String CHANNELS = "channels";
    private static final String IXRETEC_MESSAGE_INTENT = "com.ixretec.android.IXRETEC_MESSAGE";

    /**
     * Outcomes are only logged; the send methods return void, so callers never learn of a failure.
     */
    private final SendCallback pushCallback = new SendCallback() {
        @Override
        public void done(ParseException e) {
            if (e == null)
                Logger.d("confirm push success");
            else
                Logger.e("confirm push failed [%s]", e.getMessage());
        }
    };

    @Inject
    public PushGatewayImpl() {
    }

    @Override
    public void sendAlertPush(String userId, String message) {
        // Find users matching query
        ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
        // Installations whose channel list contains the user id are matched, so each device
        // subscribed to that id gets the alert.
        pushQuery.whereEqualTo(CHANNELS, userId);
        ParsePush push = new ParsePush();
        push.setQuery(pushQuery); // Set our Installation query
        push.setMessage(message);
        push.sendInBackground(pushCallback);
        Logger.d("[%s][%s]", userId, message);
    }

    @Override
    public void sendActionPush(List<String> destinationChannels, @NonNull Map<String, Object> params) {
        // This writes into the caller's map, overwriting any existing "action" value.
        params.put(KEY_ACTION, IXRETEC_MESSAGE_INTENT);
        JSONObject data = new JSONObject(params);
        sendPush(destinationChannels, data);
    }

    private void sendPush(List<String> destinationChannels, JSONObject data) {
        ParsePush push = new ParsePush();
        push.setChannels(destinationChannels);
        push.setData(data);
        push.sendInBackground(pushCallback);
        Logger.d("[%s][%s]", destinationChannels.toString(), data);
    }

    @Override
    public void sendActionPush(String userId, Map<String, Object> params) {
        JSONObject data = null;
        // With null params, data stays null and is passed on to setData unchanged.
        if (params != null) {
            params.put(KEY_ACTION, IXRETEC_MESSAGE_INTENT);
            data = new JSONObject(params);
        }
        sendPush(userId, data);
    }

    /**
     * Targets the user the same way sendAlertPush does, but sends data instead of a message.
     */
    private void sendPush(String userId, JSONObject data) {
        ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
        pushQuery.whereEqualTo(CHANNELS, userId);
        ParsePush push = new ParsePush();
        push.setQuery(pushQuery);
        push.setData(data);
        push.sendInBackground(pushCallback);
        Logger.d("[%s][%s]", userId, data);
    }
}
