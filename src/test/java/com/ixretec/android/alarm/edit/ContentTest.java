/*
 * Robolectric tests drive the alarm content editors, the audio and video recorders and the push
 * and feed handling end to end against a backend reached through the Backend helper. Each test
 * signs a user in and builds each activity from the intent the previous screen started. Results
 * are handed back between activities with receiveResult, as the real flow would do. Recorded and
 * downloaded bytes are compared with CLIP, the fixed payload written into each clip file the tests
 * create. Private helpers open an editor and wait for its content to load, press attach buttons,
 * build invitation and recorder results, and query the feed provider.
 */
package com.ixretec.android.alarm.edit;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixretec.android.AppTestCase;
import com.ixretec.android.Backend;
import com.ixretec.android.FakeMediaStore;
import com.ixretec.android.R;
import com.ixretec.android.alarm.Alarm;
import com.ixretec.android.alarm.AlarmActivity;
import com.ixretec.android.alarm.AlarmReceiver;
import com.ixretec.android.alarm.Alarms;
import com.ixretec.android.alarm.DaysOfWeek;
import com.ixretec.android.app.Config;
import com.ixretec.android.content.ContentDescription;
import com.ixretec.android.content.ContentType;
import com.ixretec.android.content.user.RecordAudioActivity;
import com.ixretec.android.content.user.RecordVideoActivity;
import com.ixretec.android.feed.FeedItem;
import com.ixretec.android.feed.FeedItemTypes;
import com.ixretec.android.feed.FeedItemsFactory;
import com.ixretec.android.main.AlarmsScreen;
import com.ixretec.android.main.HomeActivity;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContentTest extends AppTestCase {
    /**
     * Payload written into each clip file the tests create; uploads, downloads and files written
     * back to disk are checked against these exact bytes.
     */
    private static final byte[] CLIP = "a recorded clip".getBytes();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void recordedAudioSavedToMyAlarmIsOnTheServer() throws Exception {
        String mobile = signIn();
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        AlarmsScreen alarms = new AlarmsScreen(home);
        // Adds an alarm at 7:00 through the floating button; the returned id keys both the local
        // alarm row and the MY_CONTENT feed row checked later.
        int alarmId = alarms.addFromFab(7, 0);
        alarms.row(0).findViewById(R.id.my_alarm_content).performClick();
        // The content button starts the editor for a result; its intent is kept so the editor can
        // be reopened at the end with the same extras.
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        MyContentEditor editor = openEditor(MyContentEditor.class, open);
        // A fresh editor with nothing attached must not offer the save item.
        assertFalse(saveOffered(editor));
        ((EditText) editor.findViewById(R.id.edit_content_message)).setText("wake up!");

        Intent record = attach(editor, R.id.content_btn_audio);
        RecordAudioActivity recorder = Robolectric.buildActivity(RecordAudioActivity.class, record).setup().get();
        // The first press of the right button starts recording; the recorder is read by reflection
        // so the shadow's output path can be filled with CLIP before the second press stops it.
        recorder.findViewById(R.id.record_audio_right_btn).performClick();
        MediaRecorder mic = ReflectionHelpers.getField(recorder, "mediaRecorder");
        write(new File(shadowOf(mic).getOutputPath()), CLIP);
        recorder.findViewById(R.id.record_audio_right_btn).performClick();
        // Registers a 2000 ms clip with no preparation delay for the recorded path, so the shadow
        // player can prepare and play it when play is pressed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shadowOf(mic).getOutputPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        recorder.findViewById(R.id.record_audio_play_btn).performClick();
        MediaPlayer playback = ReflectionHelpers.getField(recorder, "mediaPlayer");
        assertTrue(playback.isPlaying());
        // Pressing play again stops playback; the right button must then read as the use-audio
        // label, and pressing it once more finishes the recorder with RESULT_OK.
        recorder.findViewById(R.id.record_audio_play_btn).performClick();
        assertEquals(app.getString(R.string.use_audio), ((TextView) recorder.findViewById(R.id.record_audio_right_btn)).getText());
        recorder.findViewById(R.id.record_audio_right_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        // The recorder's result is fed back to the editor together with the request intent it was
        // started with.
        shadowOf(editor).receiveResult(record, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());

        assertTrue(saveOffered(editor));
        shadowOf(editor).clickMenuItem(R.id.options_menu_save);
        // The editor finishes only once saving completes, so the test polls until it is finishing.
        Backend.await(editor::isFinishing);

        // Looks up the Content object by creator mobile; its type must be the Audio ordinal and
        // its data url must serve exactly CLIP.
        JSONObject saved = Backend.find("Content", "{\"creator_mobile\":\"" + mobile + "\"}");
        assertEquals(ContentType.Audio.ordinal(), saved.getInt("type"));
        assertArrayEquals(CLIP, download(saved.getJSONObject("data").getString("url")));
        // The local alarm row and the MY_CONTENT feed row are updated after the save returns, so
        // both are polled before the feed row's object id and message are compared with the server
        // object.
        Backend.await(() -> Alarms.getAlarm(app.getContentResolver(), alarmId).hasContent == ContentType.Audio.ordinal());
        Backend.await(() -> myContentRow(alarmId) != null);
        FeedItem row = myContentRow(alarmId);
        assertEquals(saved.getString("objectId"), row.getObjectId());
        assertEquals("wake up!", row.getMessage());

        // Reopening with the same intent must reload the saved message and show the audio title.
        MyContentEditor again = openEditor(MyContentEditor.class, open);
        assertEquals("wake up!", ((EditText) again.findViewById(R.id.edit_content_message)).getText().toString());
        assertEquals("Audio Content", ((TextView) again.findViewById(R.id.edit_content_title)).getText().toString());
    }

    @Test
    public void friendsContentReachesMyAlarmAndPlaysWhenItRings() throws Exception {
        // Phase one runs as the alarm owner: channel and username are noted for the invitation, an
        // alarm is created, and the owner logs out so the friend can sign up.
        String me = signIn();
        String myChannel = user().getChannel();
        String myName = user().getUsername();
        int alarmId = newAlarm();
        ParseUser.logOut();

        // Phase two runs as the friend; the invitation push is delivered locally and the intent of
        // the notification it posts opens the contact editor.
        String friend = Backend.signUp(user());
        String friendChannel = user().getChannel();
        Intent invitation = invitationFrom(myName, me, myChannel, alarmId);

        ContactContentEditor editor = openEditor(ContactContentEditor.class, invitation);
        Intent search = attach(editor, R.id.content_btn_youtube);
        // A YouTube pick is simulated by returning a ContentDescription under the videoData extra;
        // saving must push ContentAdded to the owner's channel carrying the friend's phone, the
        // friend's channel and the alarm id.
        ContentDescription video = new ContentDescription(friend, 0, ContentType.Youtube.ordinal(), "vid001",
                "http://127.0.0.1:1337/thumbs/vid001.png", "Morning birds", 0, 0);
        shadowOf(editor).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("AddContentActivity.videoData", video));
        shadowOf(editor).clickMenuItem(R.id.options_menu_save);
        JSONObject youtube = Backend.receivedPush(myChannel, "ContentAdded", ContentType.Youtube.ordinal());
        assertEquals(friend, youtube.getString("ownerPhone"));
        assertEquals(friendChannel, youtube.getString("ownerChannel"));
        assertEquals(alarmId, youtube.getInt("alarmId"));

        editor = openEditor(ContactContentEditor.class, invitation);
        Intent record = attach(editor, R.id.content_btn_audio);
        // The clip file is named with the friend's channel as prefix and placed in the content
        // folder; the recorder result refers to it by that name.
        String clipName = friendChannel + "_clip.3gp";
        File clip = write(new File(Config.getContentFolder(), clipName), CLIP);
        shadowOf(editor).receiveResult(record, Activity.RESULT_OK, audioResult(friend, clipName));
        ((EditText) editor.findViewById(R.id.edit_content_message)).setText("good morning");
        shadowOf(editor).clickMenuItem(R.id.options_menu_save);
        // A second ContentAdded push carries the audio; both pushes are kept so they can be
        // delivered after switching users.
        JSONObject audio = Backend.receivedPush(myChannel, "ContentAdded", ContentType.Audio.ordinal());
        ParseUser.logOut();

        // Phase three runs as the owner: after both pushes are delivered there must be a single
        // CONTENT_ADDED feed row, whose object id is the audio push's, and one notification that
        // opens the feed tab.
        ParseUser.logIn(me, "1111");
        Backend.deliver(youtube);
        Backend.deliver(audio);
        Cursor rows = feedRows(FeedItemTypes.CONTENT_ADDED);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals(audio.getString("objectId"), FeedItemsFactory.createFromCursor(rows).getObjectId());
        assertEquals(1, feedTabNotifications());

        // The local clip is deleted before the alarm rings; once playback runs, the same path must
        // hold CLIP again.
        assertTrue(clip.delete());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(clip)), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The receiver is fired directly with the alarm id, and the ringing screen is built from
        // the activity intent it started on the application.
        new AlarmReceiver().onReceive(app, new Intent().putExtra("intent.extra.alarm_raw", alarmId));
        AlarmActivity ringing = Robolectric.buildActivity(AlarmActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // mediaPlayer is set only after the screen loads its content, so the wait checks that the
        // field exists before asking whether it plays.
        Backend.await(() -> ReflectionHelpers.getField(ringing, "mediaPlayer") != null
                && ((MediaPlayer) ReflectionHelpers.getField(ringing, "mediaPlayer")).isPlaying());
        assertArrayEquals(CLIP, java.nio.file.Files.readAllBytes(clip.toPath()));
        assertEquals("good morning", ((TextView) ringing.findViewById(R.id.alarm_activity_message)).getText().toString());

        // Ringing with the friend's content pushes ContentUsedInAlarm to the friend's channel
        // naming the owner's phone; delivering it adds one CONTENT_USED row and brings feed-tab
        // notifications to two.
        JSONObject used = Backend.receivedPush(friendChannel, "ContentUsedInAlarm", ContentType.Audio.ordinal());
        assertEquals(me, used.getString("ownerPhone"));
        Backend.deliver(used);
        assertEquals(1, feedRows(FeedItemTypes.CONTENT_USED).getCount());
        assertEquals(2, feedTabNotifications());

        // Snooze must release the player and clear the field.
        ringing.findViewById(R.id.alarm_activity_snooze).performClick();
        assertNull(ReflectionHelpers.getField(ringing, "mediaPlayer"));
    }

    @Test
    public void leavingTheRecorderWhileRecordingReleasesIt() {
        signIn();
        RecordAudioActivity recorder = Robolectric.buildActivity(RecordAudioActivity.class).setup().get();
        recorder.findViewById(R.id.record_audio_right_btn).performClick();
        MediaRecorder mic = ReflectionHelpers.getField(recorder, "mediaRecorder");
        // Backing out while recording must release the recorder, leave no message with code 3 on
        // its handler and return RESULT_CANCELED.
        recorder.onBackPressed();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mic).getState());
        assertFalse(((Handler) ReflectionHelpers.getField(recorder, "handler")).hasMessages(3));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
    }

    @Test
    public void recordedVideoReturnsUnderTheSizeLimitAndIsRefusedOverIt() throws Exception {
        signIn();
        FakeMediaStore.install();
        ActivityController<RecordVideoActivity> screen = Robolectric.buildActivity(RecordVideoActivity.class).setup();
        // On setup the screen starts a video-capture request; the file URI in EXTRA_OUTPUT is
        // where the capture is expected to be written.
        Intent capture = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        File output = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // After recreation no second capture request may be started, so the original request is
        // still the one answered.
        screen.recreate();
        RecordVideoActivity camera = screen.get();
        assertNull(shadowOf(camera).getNextStartedActivityForResult());
        // With CLIP written to the output file and a null result intent, the screen must finish
        // with RESULT_OK and a Video description naming that file.
        write(output, CLIP);
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        Backend.await(camera::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        ContentDescription video = shadowOf(camera).getResultIntent().getParcelableExtra("AddContentActivity.videoData");
        assertEquals(ContentType.Video.ordinal(), video.getType());
        assertEquals(output.getName(), video.getDataFileName());

        camera = Robolectric.buildActivity(RecordVideoActivity.class).setup().get();
        capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        output = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // A 10 MiB file (10 * 1024 * 1024 bytes), which the test expects to exceed the size limit,
        // must yield result code 2 with the size error text under errorDesc, and the file must be
        // deleted.
        write(output, new byte[10 * 1024 * 1024]);
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(camera).getResultCode());
        assertEquals(app.getString(R.string.max_file_size_exceeded),
                shadowOf(camera).getResultIntent().getStringExtra("ContentActivity.errorDesc"));
        assertFalse(output.exists());
    }

    @Test
    public void alarmSoundChoiceClearsTheAttachedContent() throws Exception {
        signIn();
        int alarmId = newAlarm();
        // The editor is opened directly with the alarm id, the owner's phone and feed.item.valid
        // set.
        Intent open = new Intent(app, MyContentEditor.class).putExtra("alarm.id", alarmId)
                .putExtra("owner.phone", user().getMobile()).putExtra("feed.item.valid", true);
        MyContentEditor editor = openEditor(MyContentEditor.class, open);
        Intent search = attach(editor, R.id.content_btn_youtube);
        ContentDescription video = new ContentDescription(user().getMobile(), 0, ContentType.Youtube.ordinal(),
                "vid002", "", "Morning coffee jazz", 0, 0);
        shadowOf(editor).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("AddContentActivity.videoData", video));
        assertTrue(saveOffered(editor));

        // The default-sound button opens the system ringtone picker; picking a media URI must hide
        // the content title and, once stored, become the alarm's alert.
        Intent picker = attach(editor, R.id.content_btn_default);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertEquals(View.GONE, editor.findViewById(R.id.edit_content_title).getVisibility());
        Backend.await(() -> sound.equals(Alarms.getAlarm(app.getContentResolver(), alarmId).alert));
    }

    @Test
    public void failedUploadShowsItsError() throws Exception {
        // The signed-in user acts as the friend here, answering an invitation from fixed owner
        // details for alarm 3.
        String friend = signIn();
        ContactContentEditor editor = openEditor(ContactContentEditor.class,
                invitationFrom("someone", "+12125550100", "wa12125550100", 3));
        Intent record = attach(editor, R.id.content_btn_audio);
        // Saving this clip is expected to fail: the editor shows a toast, stays open and no longer
        // offers save.
        write(new File(Config.getContentFolder(), "clip.html"), CLIP);
        shadowOf(editor).receiveResult(record, Activity.RESULT_OK, audioResult(friend, "clip.html"));
        shadowOf(editor).clickMenuItem(R.id.options_menu_save);
        Backend.await(() -> ShadowToast.getLatestToast() != null);
        assertFalse(editor.isFinishing());
        assertFalse(saveOffered(editor));
    }

    /**
     * Builds and fully starts the editor, then polls until its content field is set, because it
     * can still be null when setup returns and attaching and saving depend on it.
     */
    private <T extends ContentActivity> T openEditor(Class<T> editorClass, Intent intent) {
        T editor = Robolectric.buildActivity(editorClass, intent).setup().get();
        Backend.await(() -> ReflectionHelpers.getField(editor, "content") != null);
        return editor;
    }

    /** Taps an item of the editor's attach menu and returns what it started. */
    private static Intent attach(ContentActivity editor, int item) {
        // Each attach item is a container view; the click goes to its inner image button, and the
        // intent it starts for a result is returned so the test can answer it with receiveResult.
        editor.findViewById(item).findViewById(R.id.content_btn_image).performClick();
        return shadowOf(editor).getNextStartedActivityForResult().intent;
    }

    private static boolean saveOffered(ContentActivity editor) {
        // Rebuilds the options menu and lets pending work settle so the save item's visibility
        // reflects the editor's current state; the item is read from the editor's own toolbar.
        editor.invalidateOptionsMenu();
        Backend.settle();
        Toolbar toolbar = (Toolbar) editor.findViewById(R.id.edit_content_toolbar);
        return toolbar.getMenu().findItem(R.id.options_menu_save).isVisible();
    }

    /** What RecordAudioActivity returns for a recorded clip. */
    private static Intent audioResult(String mobile, String fileName) {
        // The type is Audio and the title Audio Content, which the editor later shows; the file
        // name goes last, and callers write that file into the content folder first.
        return new Intent().putExtra("AddContentActivity.videoData", new ContentDescription(mobile, 1,
                ContentType.Audio.ordinal(), "", "", "Audio Content", "", 0, 0, fileName));
    }

    /** The editor intent of the notification that an AddContentInvitation push from this owner posts. */
    private Intent invitationFrom(String username, String mobile, String channel, int alarmId) throws Exception {
        // The push is delivered with the IXRETEC_MESSAGE action; the last active notification is
        // then read, and the last intent saved in its PendingIntent is the editor intent.
        Backend.deliver(new JSONObject().put("receiver", "AddContentInvitation").put("ownerUsername", username)
                .put("ownerPhone", mobile).put("ownerChannel", channel).put("alarmId", alarmId)
                .put("action", "com.ixretec.android.IXRETEC_MESSAGE"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        StatusBarNotification[] shown = manager.getActiveNotifications();
        Intent[] stack = shadowOf(shown[shown.length - 1].getNotification().contentIntent).getSavedIntents();
        return stack[stack.length - 1];
    }

    private int newAlarm() {
        // Inserts a local alarm row and takes its id from the URI's last path segment, then
        // enables it at 7:00 with the alert the new row was given.
        Uri uri = Alarms.addAlarmToLocalDb(app, app.getContentResolver());
        int id = Integer.parseInt(uri.getLastPathSegment());
        Alarm alarm = Alarms.getAlarm(app.getContentResolver(), id);
        Alarms.setAlarm(app, id, true, 7, 0, new DaysOfWeek(0), false, "", alarm.alert.toString(), 0);
        return id;
    }

    /** How many posted notifications open Home on its feed tab. */
    private int feedTabNotifications() {
        int count = 0;
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            // The first saved intent of each notification's PendingIntent is the Home intent; the
            // tab extra defaults to -1, so notifications without it are not counted.
            Intent home = shadowOf(shown.getNotification().contentIntent).getSavedIntents()[0];
            if (home.getIntExtra("com.ixretec.android.config.KEY_TAB_ID", -1) == HomeActivity.WakeMeTabs.Feed.ordinal()) {
                count++;
            }
        }
        return count;
    }

    private Cursor feedRows(FeedItemTypes type) {
        // Returns an open cursor over feed rows of one type; callers count or read it.
        return app.getContentResolver().query(FeedItem.Columns.CONTENT_URI, FeedItem.Columns.QUERY_COLUMNS,
                "type=?", new String[]{Integer.toString(type.ordinal())}, null);
    }

    private FeedItem myContentRow(int alarmId) {
        // Returns the first MY_CONTENT row for the alarm, or null while none exists, so callers
        // can poll it.
        Cursor cursor = app.getContentResolver().query(FeedItem.Columns.CONTENT_URI, FeedItem.Columns.QUERY_COLUMNS,
                "type=? AND alarmId=?", new String[]{Integer.toString(FeedItemTypes.MY_CONTENT.ordinal()),
                        Integer.toString(alarmId)}, null);
        return cursor.moveToFirst() ? FeedItemsFactory.createFromCursor(cursor) : null;
    }

    private static File write(File file, byte[] bytes) throws Exception {
        // Overwrites the file with the bytes and returns it so calls can be chained.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    private static byte[] download(String url) throws Exception {
        // Reads the URL to end of stream in 4 KiB chunks; callers compare the result byte for byte
        // with CLIP.
        try (InputStream in = new URL(url).openStream()) {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return Arrays.copyOf(bytes.toByteArray(), bytes.size());
        }
    }
}
