/*
 * Exercises the app against the local backend through Backend's helpers. A class-wide setup writes
 * a per-run store link into the server config before any test runs. Each test then drives one app
 * component and polls with Backend.await until its asynchronous answer arrives on the main looper.
 * The tests cover remote config reaching the SMS invitation, sign-up with the phone-existence
 * check and a push round trip, and a YouTube search.
 */
package com.ixretec.android;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.api.services.youtube.model.SearchResult;
import com.google.inject.Injector;
import com.ixretec.android.app.Config;
import com.ixretec.android.app.WakeMe;
import com.ixretec.android.content.youtube.YoutubeSearchRepository;
import com.ixretec.android.push.PushGateway;
import com.ixretec.android.push.PushHandler;
import com.ixretec.android.utils.IntentUtils;
import com.ixretec.android.user.WakeMeUser;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BackendTest extends AppTestCase {
    /**
     * The nanoTime suffix makes the link differ on each run, so a match in Config shows that this
     * run's value was fetched and not one left by an earlier run.
     */
    private static final String STORE_URL = "market://details?id=com.ixretec.android&run=" + System.nanoTime();

    @BeforeClass
    public static void setRemoteConfig() throws Exception {
        Backend.setConfig("android_dl_play_store", STORE_URL);
    }

    @Test
    public void remoteConfigStoreLinkReachesTheSmsInvitation() {
        // The config arrives asynchronously, so Config.getPlayStoreUrl is polled; await fails the
        // test after 20 seconds.
        Backend.await(() -> STORE_URL.equals(Config.getPlayStoreUrl()));
        Intent sms = IntentUtils.getSmsIntent(WakeMe.instance(), Collections.singletonList("+12125550100"));
        assertTrue(sms.getStringExtra("sms_body").contains(STORE_URL));
    }

    @Test
    public void signedUpUserIsOnTheServerAndPushesAreRecorded() throws Exception {
        Injector injector = RoboGuice.getOrCreateBaseApplicationInjector(WakeMe.instance());
        WakeMeUser user = injector.getInstance(WakeMeUser.class);
        Backend.signUp(user);

        // -1 means no answer yet. The asserts expect the callback to write 1 for the signed-up
        // phone and 0 for an unknown one.
        final int[] exists = {-1, -1};
        user.checkIfUserPhoneExist(user.getMobile(), result -> exists[0] = result);
        // A freshly generated number stands for a phone with no account, so it should report 0.
        user.checkIfUserPhoneExist("+1" + Backend.randomPhone(), result -> exists[1] = result);
        Backend.await(() -> exists[0] != -1 && exists[1] != -1);
        assertEquals(1, exists[0]);
        assertEquals(0, exists[1]);

        Map<String, Object> params = new HashMap<>();
        params.put(PushHandler.KEY_RECEIVER, "RoundTrip");
        params.put("alarmId", 7);
        injector.getInstance(PushGateway.class).sendActionPush(user.getChannel(), params);
        Backend.await(() -> Backend.lastPush(user.getChannel()) != null);
        JSONObject data = Backend.lastPush(user.getChannel()).getJSONObject("data");
        assertEquals("RoundTrip", data.getString("receiver"));
        assertEquals(7, data.getInt("alarmId"));
    }

    @Test
    public void youtubeSearchListsTheCatalogueMatches() {
        final List<Integer> events = new ArrayList<>();
        // The handler callback records each message's what value; returning true marks the message
        // as handled.
        YoutubeSearchRepository repository = new YoutubeSearchRepository(new Handler(Looper.getMainLooper(), msg -> {
            events.add(msg.what);
            return true;
        }));
        repository.searchQuery("birds");
        Backend.await(() -> events.contains(YoutubeSearchRepository.QUERY_SUCCESS));
        List<String> titles = new ArrayList<>();
        for (SearchResult result : repository.getItems()) {
            titles.add(result.getSnippet().getTitle());
        }
        // List equality compares order, so the repository must return the matches in this order.
        assertEquals(Arrays.asList("Morning birds", "Birds singing in the forest"), titles);
    }
}
