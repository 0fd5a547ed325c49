/*
 * Dispatches a parsed command push to one of the injected PushCommand objects, chosen by the
 * push's receiver field. The constructor replaces the empty initial map, so only names present in
 * the injected map resolve.
 */
package com.ixretec.android.push;

import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixretec.android.push.receivers.PushCommand;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Singleton
public class PushHandler {
    public static String KEY_RECEIVER = "receiver";
    private final Context context;
    private Map<String, PushCommand> commandsMap = new HashMap<>();

    @Inject
    public PushHandler(Context context, Map<String, PushCommand> commands) {
        this.context = context;
        commandsMap = commands;
    }

    public void execute(JSONObject json) {
        // optString returns "" when the key is absent, so the isEmpty check covers both missing
        // and blank names.
        String commandName = json.optString(KEY_RECEIVER);
        if (!TextUtils.isEmpty(commandName)) {
            PushCommand pushCommand = commandsMap.get(commandName);
            // Unknown command names are ignored without logging.
            if (pushCommand != null) {
                // The command gets the injected context and the whole JSON, including the receiver
                // and action entries.
                pushCommand.execute(context, json);
            }
        }
    }
}
