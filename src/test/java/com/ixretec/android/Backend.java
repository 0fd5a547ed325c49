package com.ixretec.android;

import android.content.Intent;
import android.os.Looper;

import com.ixretec.android.user.SigninCallback;
import com.ixretec.android.user.WakeMeUser;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: waiting for callbacks on the main looper and reading the local backend. */
public final class Backend {
    private static final String ROOT = "http://127.0.0.1:1337/";
    private static final Random random = new Random();

    /** Idles the main looper until the condition holds; Parse callbacks arrive there. */
    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for a while, so that loaders reload after the provider changed. */
    public static void settle() {
        long end = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > end);
    }

    /** A valid US number no other run has used, in the national form a user types. */
    public static String randomPhone() {
        return String.format("212%03d%04d", 200 + random.nextInt(800), random.nextInt(10000));
    }

    /** Signs a new user up through the app's WakeMeUser, as SigninActivity does, and returns its mobile. */
    public static String signUp(WakeMeUser user) {
        final int[] result = {0};
        SigninCallback listener = new SigninCallback() {
            public void onSignIn(String username, int code, String description) { }

            public void onSignOut() { }

            public void onSignUp(int code, String description, String confirmation) {
                result[0] = code;
            }
        };
        user.registerSigninListener(listener);
        ParseUser info = new ParseUser();
        info.put(WakeMeUser.KEY_MOBILE, randomPhone());
        info.put(WakeMeUser.KEY_COUNTRY_CODE, "US");
        info.put(WakeMeUser.KEY_COUNTRY_CODE_NUM, 1);
        user.validateCredentials(info);
        user.signUp(info);
        await(() -> result[0] != 0);
        user.unregisterSigninListener(listener);
        if (result[0] != SigninCallback.SIGNUP_CHANNEL_CREATED) {
            fail("sign up failed");
        }
        return user.getMobile();
    }

    /** The last alert push recorded for a channel, or null. */
    public static String lastAlert(String channel) throws Exception {
        JSONObject push = lastPush(channel);
        return push == null ? null : push.getJSONObject("data").optString("alert", null);
    }

    /** The last push recorded for an installation on this channel, or null. */
    public static JSONObject lastPush(String channel) throws Exception {
        JSONArray pushes = pushes();
        for (int i = pushes.length() - 1; i >= 0; i--) {
            JSONArray installations = pushes.getJSONObject(i).getJSONArray("installations");
            for (int j = 0; j < installations.length(); j++) {
                if (installations.getJSONObject(j).getJSONArray("channels").toString().contains("\"" + channel + "\"")) {
                    return pushes.getJSONObject(i);
                }
            }
        }
        return null;
    }

    /** The first object of a class on the server that matches a where clause, read with the master key. */
    public static JSONObject find(String className, String where) throws Exception {
        JSONArray results = new JSONObject(request("GET", "parse/classes/" + className + "?where="
                + java.net.URLEncoder.encode(where, "UTF-8"), null)).getJSONArray("results");
        return results.length() == 0 ? null : results.getJSONObject(0);
    }

    /** Another user of the app with its device: an account and an installation on its channel. */
    public static String otherUser() throws Exception {
        String mobile = "+1" + randomPhone();
        request("POST", "parse/users", "{\"username\":\"" + mobile + "\",\"password\":\"1111\",\"mobile\":\""
                + mobile + "\",\"channelId\":\"wa" + mobile.substring(1) + "\"}");
        request("POST", "parse/classes/_Installation", "{\"installationId\":\"" + java.util.UUID.randomUUID()
                + "\",\"deviceType\":\"android\",\"channels\":[\"wa" + mobile.substring(1) + "\"]}");
        return mobile;
    }

    /**
     * A "Content" object as another device saved it, with its file uploaded (none for null bytes);
     * its usage count puts it ahead of what earlier runs left. Returns its object id.
     */
    public static String createContent(String creatorMobile, boolean isPrivate, String title, String fileName,
                                       byte[] bytes) throws Exception {
        JSONObject content = new JSONObject()
                .put("creator_mobile", creatorMobile).put("privacy", isPrivate ? 1 : 0).put("type", 3)
                .put("url", "").put("icon", "").put("title", title).put("likes", 0)
                .put("usage_count", (int) (System.currentTimeMillis() / 1000)).put("file_name", fileName);
        if (bytes != null) {
            JSONObject file = new JSONObject(request("POST", "parse/files/" + fileName, new String(bytes, "ISO-8859-1")));
            content.put("data", new JSONObject().put("__type", "File").put("name", file.getString("name")).put("url", file.getString("url")));
        }
        return new JSONObject(request("POST", "parse/classes/Content", content.toString())).getString("objectId");
    }

    /** Waits for the push recorded for a channel with that receiver (and content type, unless -1). */
    public static JSONObject receivedPush(String channel, String receiver, int contentType) {
        await(() -> {
            JSONObject push = lastPush(channel);
            return push != null && receiver.equals(push.getJSONObject("data").optString("receiver"))
                    && (contentType == -1 || push.getJSONObject("data").optInt("contentType") == contentType);
        });
        try {
            return lastPush(channel).getJSONObject("data");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Hands a push payload to the app as the phone does: Parse's RECEIVE broadcast with the payload. */
    public static void deliver(JSONObject data) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", data.toString()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The properties of the last event of that name the analytics stand-in received from this mobile, or null. */
    public static JSONObject trackedEvent(String event, String mobile) throws Exception {
        JSONArray received = new JSONArray(request("GET", "mixpanel", null));
        for (int i = received.length() - 1; i >= 0; i--) {
            JSONObject properties = received.getJSONObject(i).optJSONObject("properties");
            if (event.equals(received.getJSONObject(i).optString("event")) && properties != null
                    && mobile.equals(properties.optString("mobile"))) {
                return properties;
            }
        }
        return null;
    }

    /** The pushes the push stand-in recorded. */
    public static JSONArray pushes() throws Exception {
        return new JSONArray(request("GET", "pushes", null));
    }

    /** Sets a value of the server's config with the master key. */
    public static void setConfig(String key, String value) throws Exception {
        request("PUT", "parse/config", "{\"params\":{\"" + key + "\":\"" + value + "\"}}");
    }

    private static String request(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ROOT + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APP_ID");
        connection.setRequestProperty("X-Parse-Master-Key", "wakeme-local-master-key");
        boolean file = path.startsWith("parse/files/");
        connection.setRequestProperty("Content-Type", file ? "application/octet-stream" : "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(file ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}
