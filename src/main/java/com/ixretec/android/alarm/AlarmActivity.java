/*
 * Shows a full-screen alarm over the lock screen and plays media that other users attached to the
 * alarm, or falls back to the default alarm sound in AlarmService. onCreate sets the window flags,
 * registers a kill receiver, reads the alarm id and starts a cursor loader over the alarm's feed
 * items. When the loader finishes, the layout is built, each item becomes a Content object, and a
 * shared counter of not-yet-ready contents decides when startAlarm runs. startAlarm picks one item
 * at random and plays it as YouTube, audio or video. Snooze and dismiss both release the media
 * player and finish, and onDestroy unregisters the receiver and releases the wake lock.
 */
package com.ixretec.android.alarm;

import android.app.ActivityManager;
import android.app.LoaderManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.inject.Injector;
import com.ixretec.android.R;
import com.ixretec.android.app.Config;
import com.ixretec.android.app.Loaders;
import com.ixretec.android.app.WakeMe;
import com.ixretec.android.content.Content;
import com.ixretec.android.content.youtube.VideoActivity;
import com.ixretec.android.feed.FeedItem;
import com.ixretec.android.feed.FeedItemTypes;
import com.ixretec.android.feed.FeedItemsFactory;
import com.ixretec.android.log.Logger;
import com.ixretec.android.push.PushGateway;
import com.ixretec.android.push.PushHandler;
import com.ixretec.android.push.receivers.ContentUsedInAlarm;
import com.ixretec.android.user.WakeMeUser;
import com.ixretec.android.utils.PhoneUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import roboguice.RoboGuice;

/**
 * youTubePlayerView, videoView, progressBar, videoId, contentManager and analytics are not
 * declared here, so they are inherited from VideoActivity. This class supplies the YouTube
 * initialization callbacks, the cursor loader callbacks and the click handling for the snooze and
 * dismiss buttons.
 */
public class AlarmActivity extends VideoActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    private TextView contentFrom;

    private TextView messageView;
    private FrameLayout mediaContainer;

    private Alarm alarm;

    /**
     * Stays -1 when the intent has no extras, so the kill receiver never matches in that case. If
     * extras exist but lack the key, getInt yields 0.
     */
    private int alarmId = -1;

    /**
     * alarmContentList and feedItemList are filled in step, so the same index refers to the same
     * row; playContents depends on this pairing.
     */
    private List<Content> alarmContentList = new ArrayList<Content>();
    private List<FeedItem> feedItemList = new ArrayList<FeedItem>();
    /**
     * Chosen by playContents, then read by the YouTube, audio and video players for the URL or
     * file name.
     */
    private Content currentContent = null;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A kill broadcast for the alarm being shown dismisses this screen. Passing true skips
            // cancelling the notification and stopping the service.
            int alarmId = intent.getIntExtra("intent.extra.alarm", -1);
            if (alarmId == AlarmActivity.this.alarmId && alarm != null) {
                onDismiss(true);
            }
        }
    };
    /**
     * Used only for audio content and set back to null by releaseMediaPlayer, so a null value
     * means no audio player is active.
     */
    private MediaPlayer mediaPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered before the loader starts, so a kill broadcast that arrives
        // while content is still loading still closes the screen.
        setWindowState();
        registerReceiver(mReceiver, new IntentFilter("alarm_killed"));
        // readParams must run before initLoader because createContentLoader puts alarmId into the
        // query's selection arguments.
        readParams();
        getLoaderManager().initLoader(Loaders.QUERY_ALARM_CONTENT, null, this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void readParams() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            alarmId = extras.getInt("intent.extra.alarm");
            // alarm stays null when there are no extras, and buildUI and the snooze and dismiss
            // paths then dereference it.
            alarm = Alarms.getAlarm(getContentResolver(), alarmId);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case Loaders.QUERY_ALARM_CONTENT:
                return createContentLoader();
            default:
                String message = String.format(Locale.US, "wrong id on createLoader [%d]", id);
                Logger.e(message);

                // Only QUERY_ALARM_CONTENT is handled; any other loader id is logged and rejected.
                throw new IllegalArgumentException(message);
        }
    }

    /**
     * The counter is reset here so that counts from an earlier load do not carry into the new one.
     */
    private Loader<Cursor> createContentLoader() {
        //add references as much as resources
        contentReadyReferenceCount = 0;

        Uri uri = FeedItem.Columns.CONTENT_URI;

        //filter by
        String selection = String.format(Locale.US, "(%s=? OR %s=?) AND %s=?", "type", "type", "alarmId");
        // For alarmId 7, the arguments are the CONTENT_ADDED ordinal, the MY_CONTENT ordinal and
        // "7". This matches rows of either feed type for that alarm, newest first.
        String[] selectionArgs = new String[]{Integer.toString(FeedItemTypes.CONTENT_ADDED.ordinal()), Integer.toString(FeedItemTypes.MY_CONTENT.ordinal()), Integer.toString(alarmId)};
        String sortOrder = "createTime DESC";

        return new CursorLoader(this, uri, null, selection, selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        //start alarm
        buildUI();

        // buildUI runs before the content is read so that the text views and media container
        // already exist when setMessage and the players use them. Each delivery calls
        // setContentView again, which replaces any earlier views.
        Logger.d("loader finished for [%d] with [%d] results", alarmId, cursor.getCount());

        switch (loader.getId()) {
            case Loaders.QUERY_ALARM_CONTENT:
                loadContent(loader, cursor);
                break;
            default:
                String message = String.format(Locale.US, "wrong id onLoadFinished [%d]", loader.getId());
                Logger.e(message);

                throw new IllegalArgumentException(message);
        }
    }

    /**
     * Counts each usable row, then subtracts the contents that are already ready and starts cloud
     * loads for the rest. For example, with 3 rows of which 1 is ready, the count goes 3, then 2,
     * and the two loadFromCloud callbacks bring it to 0, which starts the alarm.
     */
    private void loadContent(Loader<Cursor> loader, Cursor cursor) {
        Logger.v("Loader [%d] onLoadFinished with [%d] items", loader.getId(), cursor.getCount());
        // Both lists are cleared together so they stay index-aligned across reloads.
        alarmContentList.clear();
        feedItemList.clear();

        //play default alarm
        if (cursor.getCount() == 0) {
            //nothing to load
            startAlarm();
        } else {
            FeedItem feedItem = null;

            while (cursor.moveToNext()) {
                feedItem = FeedItemsFactory.createFromCursor(cursor);
                // Rows without an object id have no content to play, so they are left out of both
                // lists and are not counted.
                if (TextUtils.isEmpty(feedItem.getObjectId())) {
                    continue;
                }

                // A cached Content for the id is reused when contentManager has one; otherwise a
                // fresh instance of the row's content type is created, which may still need
                // loading.
                Content contentItem = contentManager.getInstance(feedItem.getObjectId());

                if (contentItem == null) {
                    contentItem = contentManager.createNewInstanceFromType(feedItem.getContentType(), feedItem.getObjectId(), null, null);
                }

                alarmContentList.add(contentItem);
                feedItemList.add(feedItem);

                contentReadyReferenceCount++;
            }

            // Every row lacked an object id. feedItem is the last row read, which is non-null
            // because the cursor had rows, so its sender and message are still shown over the
            // default alarm.
            if (alarmContentList.size() == 0) {
                //feed Item without object id play default
                playDefaultAlarmInService(this, getAlarmUri(), alarmId, feedItem);
            } else {
                for (Content content : alarmContentList) {
                    if (content.isReady()) {
                        contentReadyReferenceCount--;
                    } else {
                        content.loadFromCloud(contentReadyCallback);
                    }
                }

                // Reaches zero here only when all contents were already ready; otherwise
                // contentReadyCallback starts the alarm when the last load reports back.
                if (contentReadyReferenceCount == 0) {
                    startAlarm();
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Logger.v("loader [%d] reset", loader.getId());

        // Drops the state built from the old cursor so a later load starts its count from zero.
        contentReadyReferenceCount = 0;
        alarmContentList.clear();
    }

    private void setWindowState() {
        /* Get the Window object */
        final Window window = getWindow();

        /* Show over the lock screen and dismiss the keyguard */
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        /* Turn the screen on and keep it on */
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    private void buildUI() {
        setContentView(R.layout.alarm_activity);

        TextView labelView = (TextView) findViewById(R.id.alarm_activity_label);
        // Requires alarm to be non-null, because readParams leaves it unset when the intent has no
        // extras.
        labelView.setText(alarm.label);

        contentFrom = (TextView) findViewById(R.id.alarm_activity_content_from);
        messageView = (TextView) findViewById(R.id.alarm_activity_message);

        mediaContainer = (FrameLayout) findViewById(R.id.alarm_activity_media_container);

        Button dismissBtn = (Button) findViewById(R.id.alarm_activity_dismiss);
        dismissBtn.setOnClickListener(this);

        Button snoozeBtn = (Button) findViewById(R.id.alarm_activity_snooze);
        snoozeBtn.setOnClickListener(this);
    }

    private void startAlarm() {
        // Without playable content, the default alarm is played with no sender or message.
        if (alarmContentList.size() == 0) {
            playDefaultAlarmInService(this, getAlarmUri(), alarmId, null);
        } else {
            playContents();
        }
    }

    @SuppressWarnings("deprecation")
    private void playContents() {
        // nextInt(size) returns 0 to size-1; for 3 items it picks 0, 1 or 2. An empty list would
        // throw, which is why startAlarm only calls this when the list is non-empty.
        Random r = new Random();
        int randomIndex = r.nextInt(alarmContentList.size());

        currentContent = alarmContentList.get(randomIndex);
        FeedItem currentFeedItem = feedItemList.get(randomIndex);
        setMessage(currentFeedItem.getOwnerPhone(), currentFeedItem.getMessage());
        // Runs before playback starts, so the owner is notified even if the player later falls
        // back to the default alarm.
        notifyContentUsedIfNeeded(currentFeedItem, currentContent);

        switch (currentContent.getContentType()) {
            case Youtube:
                playYoutube();
                break;
            case Audio:
                //add image
                addImageView(R.drawable.audio_icon, false);
                // Audio has nothing to display, so a static audio icon is added to the media
                // container before playback.
                playAudio();
                break;
            case Video:
                playVideo();
                break;
            // Any other content type plays the default alarm instead.
            default:
                playDefaultAlarmInService(this, getAlarmUri(), alarmId, null);
                break;
        }
    }

    /**
     * Acts only when the feed item's owner phone differs from the current user's mobile, so the
     * user's own content is not reported. It sends an action push to the owner's channel naming
     * the ContentUsedInAlarm receiver, with the current user's username and mobile and the item's
     * alarm id, object id and content type ordinal, and then increments the content's view count.
     */
    private void notifyContentUsedIfNeeded(FeedItem currentFeedItem, Content content) {
        Injector injector = RoboGuice.getOrCreateBaseApplicationInjector(WakeMe.instance());
        WakeMeUser currentUser = injector.getInstance(WakeMeUser.class);

        if (!currentFeedItem.getOwnerPhone().equals(currentUser.getMobile())) {
            Map<String, Object> params = new HashMap<String, Object>();

            params.put(PushHandler.KEY_RECEIVER, ContentUsedInAlarm.class.getSimpleName());
            params.put("ownerUsername", currentUser.getUsername());
            params.put("ownerPhone", currentUser.getMobile());
            params.put("alarmId", currentFeedItem.getAlarmId());
            params.put("objectId", currentFeedItem.getObjectId());
            params.put("contentType", currentFeedItem.getContentType().ordinal());

            PushGateway pushGateway = injector.getInstance(PushGateway.class);
            pushGateway.sendActionPush(currentFeedItem.getOwnerChannel(), params);

            content.incrementViewsCount();
        }
    }

    /**
     * Each text view is hidden when its value is empty. The "from" line shows the name looked up
     * for the owner's phone rather than the raw number.
     */
    private void setMessage(String owner, String message) {
        if (TextUtils.isEmpty(owner)) {
            contentFrom.setVisibility(View.GONE);
        } else {
            contentFrom.setText(getString(R.string.alarm_content_from, PhoneUtils.getNameForPhone(owner, this)));
            contentFrom.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The progress bar sits in the container while the player initializes. initialize reports back
     * through onInitializationSuccess or onInitializationFailure on this activity.
     */
    private void playYoutube() {
        addYoutubePlayer();
        addProgressBar();
        youTubePlayerView.initialize(Config.getGoogleApiKey(), this);
        analytics.logEvent("Alarm.Alert.Youtube");
    }

    protected void addYoutubePlayer() {
        youTubePlayerView = new YouTubePlayerView(this);
        final FrameLayout.LayoutParams youtubeLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // The same margin is applied on all four sides, and the player is centred and spans the
        // container's width.
        int margin = getResources().getDimensionPixelSize(R.dimen.alarm_activity_youtube_view_margin);
        youtubeLp.setMargins(margin, margin, margin, margin);
        youtubeLp.gravity = Gravity.CENTER;

        mediaContainer.addView(youTubePlayerView, youtubeLp);
        // The scale-in runs over 2000 ms for the YouTube player, while the video and image views
        // below use 1000 ms.
        animateIn(youTubePlayerView, 2000);
    }

    @SuppressWarnings("deprecation")
    private void addVideoView() {
        videoView = new VideoView(this);
        final int videoHeightWidth = getResources().getDimensionPixelSize(R.dimen.alarm_video_view);
        // The video view is a square whose side is the alarm_video_view dimension.
        final FrameLayout.LayoutParams videoLP = new FrameLayout.LayoutParams(videoHeightWidth, videoHeightWidth);
        videoLP.gravity = Gravity.CENTER;
        mediaContainer.addView(videoView, videoLP);
        animateIn(videoView, 1000);
    }

    private void addImageView(int icon_id, boolean startPulseAnimation) {
        ImageView iv = new ImageView(this);
        iv.setImageResource(icon_id);
        final int imageHeightWidth = getResources().getDimensionPixelSize(R.dimen.alarm_image_view);
        final FrameLayout.LayoutParams audioImageLP = new FrameLayout.LayoutParams(imageHeightWidth, imageHeightWidth);
        audioImageLP.gravity = Gravity.CENTER;
        mediaContainer.addView(iv, audioImageLP);
        animateIn(iv, 1000);

        if (startPulseAnimation) {
            startPulseAnimation();
        }
    }

    private void startPulseAnimation() {
    }

    protected void addProgressBar() {
        progressBar = new ProgressBar(this);
        final FrameLayout.LayoutParams progressBarLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        progressBarLP.gravity = Gravity.CENTER;
        mediaContainer.addView(progressBar, progressBarLP);
    }

    private void animateIn(View view, int duration) {
        Animation scaleInAnim = AnimationUtils.loadAnimation(this, R.anim.scale_in);
        scaleInAnim.setDuration(duration);
        view.startAnimation(scaleInAnim);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // Failing to set up the YouTube player falls back to the default alarm sound.
        Logger.e("Youtube initialize fail [%s]", result.toString());
        playDefaultAlarmInService(this, getAlarmUri(), alarmId, null);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        youTubePlayerView.setVisibility(View.VISIBLE);
        // The URL of the chosen content is stored in videoId before the superclass handler runs,
        // so that value is in place when it runs.
        videoId = currentContent.getContentUrl();
        super.onInitializationSuccess(provider, player, wasRestored);
    }

    /**
     * The alert URI is only logged; AlarmService receives nothing but the alarm id. The app icon
     * with a pulse request is added to the media container, and the sender and message come from
     * feedItem when one is given.
     */
    private void playDefaultAlarmInService(Context context, Uri alert, int alarmId, FeedItem feedItem) {
        addImageView(R.drawable.ic_wakeme_big, true);

        if (feedItem != null) {
            setMessage(feedItem.getOwnerPhone(), feedItem.getMessage());
        } else {
            setMessage(null, null);
        }

        if (alert != null) {
            Logger.d("play default alarm with alert [%s]", alert.toString());
        }

        // Fire the Alarm service
        Intent playAlarm = new Intent(getApplicationContext(), AlarmService.class);
        playAlarm.putExtra("intent.extra.alarm", alarmId);

        // The service is started only when serviceRunning finds no AlarmService instance already
        // running, so repeated fallbacks do not start it again.
        if (!serviceRunning()) {
            context.startService(playAlarm);
        }

        analytics.logEvent("Alarm.Alert.Default");
    }

    /**
     * Plays the chosen content's local file asynchronously: onPrepared starts playback, and an
     * error either during setup or from the player releases it and falls back to the default
     * alarm. The analytics event is logged whether or not setup succeeded.
     */
    private void playAudio() {
        try {
            Uri fileUri = Uri.fromFile(new File(currentContent.getFileName()));

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Logger.e("media player error [%d][%d]", what, extra);
                    releaseMediaPlayer();
                    playDefaultAlarmInService(AlarmActivity.this, getAlarmUri(), alarmId, null);
                    // Returning true marks the error as handled, so the player does not also
                    // report completion.
                    return true;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Logger.d("media player end of file");
                    // The audio plays once; at the end of the file the player is released and is
                    // not restarted.
                    releaseMediaPlayer();
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Logger.d("media player prepared");
                    mp.start();
                }
            });

            mediaPlayer.setDataSource(this, fileUri);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Logger.e("Exception with Media player [%s]", e.getMessage());
            releaseMediaPlayer();
            playDefaultAlarmInService(this, getAlarmUri(), alarmId, null);
        }

        analytics.logEvent("Alarm.Alert.Audio");
    }

    private void playVideo() {
        addVideoView();
        videoView.setVideoPath(currentContent.getFileName());
        videoView.start();
        analytics.logEvent("Alarm.Alert.Video");
    }

    private boolean serviceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the full list, so every running service is compared by class
        // name.
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo service : runningServices) {
            if (AlarmService.class.getName().equals(service.service.getClassName())) {
                Logger.d("AlarmService already running [%d] services", runningServices.size());
                return true;
            }
        }

        return false;
    }

    /**
     * Tries the alarm, then the notification, then the ringtone default in turn; the result can
     * still be null if none is set.
     */
    private Uri getAlarmUri() {
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        if (alert == null) {
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            if (alert == null) {
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }

        return alert;
    }

    //Listener for snooze and dismiss buttons
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alarm_activity_snooze:
                onSnooze();
                break;
            case R.id.alarm_activity_dismiss:
                onDismiss(false);
                break;
            default:
                break;
        }
    }

    //if snooze button pressed
    private void onSnooze() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(WakeMe.instance());
        String snooze = sharedPref.getString("snooze_options_key", getString(R.string.pref_snooze_default_value));
        // The preference holds minutes as a string, falling back to the resource default when it
        // is unset.
        int snoozeMinutes = Integer.parseInt(snooze);

        // Minutes are converted to milliseconds; for 10 minutes this adds 600,000 ms to the
        // current time.
        final long snoozeTime = System.currentTimeMillis() + (1000 * 60 * snoozeMinutes);
        Alarms.saveSnoozeAlert(this, alarm.id, snoozeTime);

        // Get the display time for the snooze and update the notification.
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(snoozeTime);

        String label = alarm.label;

        label = getString(R.string.alarm_notify_snooze_label, label);

        // Notify the user that the alarm has been snoozed.
        setSnoozeNotification(c, label);

        final String displayTime = getString(
                R.string.alarm_alert_snooze_set, snoozeMinutes);
        Logger.v(displayTime);

        // Display the snooze minutes in a toast.
        Toast.makeText(this, displayTime, Toast.LENGTH_LONG).show();
        // Stopping the service silences the default sound, and releasing the player stops any
        // audio content before the activity finishes.
        stopService(new Intent(getApplicationContext(), AlarmService.class));
        releaseMediaPlayer();
        finish();
    }

    //show notification about snoozing
    private void setSnoozeNotification(final Calendar c, final String label) {
        //broadcast receiver for stopping snooze
        Intent cancelSnooze = new Intent(this, AlarmReceiver.class);
        cancelSnooze.setAction("cancel_snooze");
        cancelSnooze.putExtra("alarm_id", alarm.id);
        // The alarm id serves as the request code, so each alarm gets its own PendingIntent. With
        // flags 0, a matching intent that already exists is returned as it is.
        PendingIntent broadcast = PendingIntent.getBroadcast(this, alarm.id, cancelSnooze, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentIntent(broadcast);

        String title = getString(R.string.alarm_notify_snooze_text_title, Alarms.formatTime(this, c));
        String body = getString(R.string.alarm_notify_snooze_text_body);

        builder.setSmallIcon(R.drawable.ic_wakeme)
                .setTicker(label)
                .setContentTitle(title)
                .setContentText(body);

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification note = builder.build();
        // Assigning flags replaces any the builder set, leaving auto-cancel plus ongoing.
        note.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;

        // The notification id is the alarm id, which lets onDismiss cancel it with the same id.
        mNotifyMgr.notify(alarm.id, note);
    }

    /**
     * killed is true when the kill broadcast triggered the dismissal; the notification and service
     * are then left alone and only local playback is stopped.
     */
    private void onDismiss(boolean killed) {
        if (!killed) {
            NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(
                    Context.NOTIFICATION_SERVICE);
            nm.cancel(alarm.id);

            stopService(new Intent(getApplicationContext(), AlarmService.class));
        }

        releaseMediaPlayer();

        finish();
    }

    private void releaseMediaPlayer() {
        // Does nothing when no player exists, so it can be called from several paths in turn;
        // clearing the field marks it released.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Back does nothing, so the screen closes only through snooze, dismiss or the kill broadcast.
     */
    @Override
    public void onBackPressed() {
        //dont use back button
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate. releaseWakeLock does nothing when no wake
        // lock is held.
        unregisterReceiver(mReceiver);

        AlarmAlertWakeLock.releaseWakeLock();
    }

    @Override
    public void finish() {
        Logger.d();

        super.finish();
    }

    /**
     * Counts the contents still waiting to load; startAlarm runs when it drops to zero.
     */
    int contentReadyReferenceCount = 0;

    ContentCallback contentReadyCallback = new ContentCallback() {

        @Override
        public void onResult(String contentCloudId, String error) {
            // The count drops on every result, including one with an error, so a failed download
            // still lets the alarm start once the others finish.
            contentReadyReferenceCount--;

            if (contentReadyReferenceCount == 0) {
                startAlarm();
            }
        }

        @Override
        public void onProgress(Integer percentComplete) {
            Logger.d("load progress [%d]", percentComplete);
        }
    };
}
