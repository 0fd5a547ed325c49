package com.ixretec.android;

import android.os.Looper;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A valid US number no other run has used, in the national form a user types. */
    public static String randomPhone() {
        return String.format("212%03d%04d", 200 + random.nextInt(800), random.nextInt(10000));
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
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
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
