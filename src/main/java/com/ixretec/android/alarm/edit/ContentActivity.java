/*
 * Provides the base screen for editing the content attached to an alarm's feed item. It reads the
 * feed item from the intent extras and loads the matching content through ContentManager. It shows
 * the content's title, circular thumbnail and privacy switch, and offers an animated menu for
 * attaching YouTube, recorded audio or video, explored content, or a system ringtone. Picker
 * results come back through onActivityResult, which replaces `content`, sets contentUpdated and
 * refreshes the views. Saving either writes the object id straight to the feed row for Default
 * content, or uploads through saveInCloud and then reports the outcome to the subclass through
 * onContentSaved.
 */
package com.ixretec.android.alarm.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.ixretec.android.R;
import com.ixretec.android.alarm.Alarm;
import com.ixretec.android.alarm.Alarms;
import com.ixretec.android.alarm.ContentCallback;
import com.ixretec.android.common.BaseActivity;
import com.ixretec.android.content.Content;
import com.ixretec.android.content.ContentDescription;
import com.ixretec.android.content.ContentManager;
import com.ixretec.android.content.ContentType;
import com.ixretec.android.content.DeviceAlarmContent;
import com.ixretec.android.content.user.RecordAudioActivity;
import com.ixretec.android.content.user.RecordVideoActivity;
import com.ixretec.android.content.youtube.SearchYoutubeActivity;
import com.ixretec.android.explore.ExploreActivity;
import com.ixretec.android.feed.FeedItem;
import com.ixretec.android.log.Logger;
import com.ixretec.android.utils.AppUtils;
import com.ixretec.android.utils.CropCircularTransformation;
import com.ixretec.android.utils.DeviceUtils;

/**
 * Subclasses must assign selectedContent in initSelectedContent, because readParams fills it in
 * next. They receive the save outcome through onContentSaved. As the OnClickListener, this
 * activity handles every attach-menu button, and each button's tag is one of the ADD_ constants.
 */
public abstract class ContentActivity extends BaseActivity implements View.OnClickListener, ContentCallback {

    // request code
    public static final int REQUEST_CODE_YOUTUBE_SEARCH = 100;
    /**
     * These request codes are passed to startActivityForResult and dispatched in handleSuccess, so
     * each value must stay distinct.
     */
    public static final int REQUEST_CODE_AUDIO_CONTENT = 101;
    public static final int REQUEST_CODE_VIDEO_CONTENT = 102;
    public static final int REQUEST_CODE_EXPLORE_CONTENT = 103;
    public static final int REQUEST_CODE_SELECT_RINGTONE = 104;

    // results
    public static final int RESULT_CANCELED = 0;
    /**
     * RESULT_OK equals the platform value, so a child activity's standard OK result matches it.
     * RESULT_ERROR makes onActivityResult call handleError instead. The 0 used for RESULT_CANCELED
     * is the same value the platform uses for a canceled result.
     */
    public static final int RESULT_OK = Activity.RESULT_OK;
    public static final int RESULT_ERROR = 2;
    public static final int RESULT_SAVED = 3;

    // extras
    public static final String EXTRA_OBJECT_ID = "ContentActivity.objectId";
    /**
     * handleError reads this extra from a child activity's result; addFromExplore reads
     * EXTRA_OBJECT_ID.
     */
    public static final String EXTRA_ERROR_DESC = "ContentActivity.errorDesc";

    // bundle
    public static final String KEY_CHANNEL = "owner.channel";
    /**
     * readContentParams reads these keys from the launching intent. When a key is missing it falls
     * back to a default: -1 for ids, an empty string for text, false for validity and 0 for the
     * content type.
     */
    public static final String KEY_USERNAME = "owner.username";
    public static final String KEY_NAME = "owner.name";
    public static final String KEY_PHONE = "owner.phone";
    public static final String KEY_ALARM = "alarm.id";
    public static final String KEY_CONTENT_TYPE = "feed.item.contentType";
    public static final String KEY_MESSAGE = "feed.item.message";
    public static final String KEY_OBJECT = "object.id";
    public static final String KEY_ID = "feed.item._id";
    public static final String KEY_VALID = "feed.item.valid";

    // menu items
    private static final int ADD_YOUTUBE = 0;
    /**
     * initContentMenu sets these as the button tags, and onClick switches on them.
     */
    private static final int ADD_AUDIO = 1;
    private static final int ADD_VIDEO = 2;
    private static final int ADD_EXPLORE = 3;
    private static final int ADD_ALERT = 4;
    private static final int REMOVE_ALERT = 5;

    /**
     * This must equal the number of animations used in showScaleEffectOnMenuItems, which reads
     * indexes 0 to 4.
     */
    private static final int NUMBER_OF_MENU_ITEMS = 5;
    /**
     * Both the circular reveal and the conceal use this duration; the fade fallback uses 300 ms
     * instead.
     */
    private static final int MENU_ANIMATION_DURATION = 400; // milliseconds

    /**
     * This is set when the open or close animation starts, not when it ends. onAttachClicked and
     * onBackPressed decide whether to open or close the menu from it.
     */
    private boolean menuOpen = false;

    /**
     * This becomes true when the message text first differs from the stored one, when privacy is
     * toggled, or when new content is picked or cleared. It keeps the Save item visible and forces
     * a cloud upload in saveContent, which resets it once the upload starts.
     */
    protected boolean contentUpdated = false;
    /**
     * Set only by addFromExplore, when explore returns an object id different from the current
     * one.
     */
    protected boolean newContent = false;
    /**
     * This holds the content currently attached. initContent sets it to a Default instance when no
     * stored content is found, and picker results replace it.
     */
    protected Content content = null;
    protected ContentManager contentManager;

    // view
    protected EditText contentMessage; // message to show when alarm triggered
    private ImageView contentThumbnail; // thumbnail for content
    private TextView contentTitle; // title for content

    private View contentPrivacy;
    private TextView contentPrivacyDesc;
    private SwitchCompat contentPrivacySwitch;

    private View theMenu; // the container for the add content menu
    private ProgressDialog progressDialog;
    private Target thumbnailTarget; // held here, since the image loader keeps targets only weakly

    /**
     * This is the feed item being edited. The subclass creates it, readContentParams fills it from
     * the extras, and asyncUpdateFeed persists it.
     */
    protected FeedItem selectedContent;
    protected ContentMenuItem addDefault;
    private ContentMenuItem addYoutube;
    private ContentMenuItem addAudio;
    private ContentMenuItem addVideo;
    private ContentMenuItem addExplore;
    /**
     * Loaded by the alarm id taken from the extras. The ringtone picker and saveContentType both
     * read or update it.
     */
    private Alarm alarm;
    /**
     * Holds the launching intent's extras; it is null when the intent carried none, and then
     * nothing is read.
     */
    protected Bundle bundle;

    /**
     * The flag is set once, the first time the text differs from the stored message, and the menu
     * is refreshed so Save appears. For example, with a stored message "Wake up", typing "Wake
     * up!" sets the flag. Deleting back to "Wake up" leaves the flag true, because the check only
     * runs while it is false.
     */
    protected TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // selectedContent must already exist when text changes. The setText in initContent
            // writes the stored message itself, so it does not set the flag.
            if (!contentUpdated && !s.toString()
                    .equals(selectedContent.getMessage())) {
                contentUpdated = true;
                invalidateOptionsMenu();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ContentManager is resolved from the activity's injector before any content lookup.
        contentManager = injector.getInstance(ContentManager.class);
        // The order matters. The feed item must exist before readParams fills it, the views must
        // exist before initContent writes into them, and initContent needs the object id read from
        // the extras.
        initSelectedContent();
        readParams();
        buildUI();
        initContent();
    }

    protected void readParams() {
        // When the extras are null, no field is filled and alarm stays null.
        bundle = getIntent().getExtras();
        if (bundle != null) {
            readContentParams();
            // The notification id defaults to -1 when absent, and cancelNotification is still
            // called with that value.
            int notificationId = bundle.getInt("com.ixretec.android.config.KEY_NOTIFICATION_ID", -1);
            cancelNotification(notificationId);
        }
    }

    private void readContentParams() {
        // read params
        selectedContent.setId(bundle.getInt(KEY_ID, -1));
        selectedContent.setOwnerUsername(bundle.getString(KEY_USERNAME));
        selectedContent.setOwnerName(bundle.getString(KEY_NAME, ""));
        selectedContent.setOwnerPhone(bundle.getString(KEY_PHONE, ""));
        selectedContent.setOwnerChannel(bundle.getString(KEY_CHANNEL, ""));
        selectedContent.setAlarmId(bundle.getInt(KEY_ALARM, -1));
        selectedContent.setMessage(bundle.getString(KEY_MESSAGE, ""));
        selectedContent.setObjectId(bundle.getString(KEY_OBJECT, ""));
        selectedContent.setAlarmValid(bundle.getBoolean(KEY_VALID, false));
        selectedContent.setContentType(ContentType.fromInt(bundle.getInt(KEY_CONTENT_TYPE, 0)));
        // Uses the alarm id just read, which is -1 when the extra was missing.
        alarm = Alarms.getAlarm(getContentResolver(), selectedContent.getAlarmId());
    }

    protected void buildUI() {
        // The layout must be set before the findViewById calls in the init methods below.
        setContentView(R.layout.edit_content_layout);
        setupActionBar();
        initContentMenu();
        initContentLayout();
    }

    @Override
    protected View setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.edit_content_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return toolbar;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, 200 ms later. It opens the attach menu automatically whenever
        // no real content is attached, which covers both Default and NA.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!contentExist()) {
                    showContentMenu();
                }
            }
        }, 200);
    }

    protected void initContent() {
        // Writing the stored message here leaves contentUpdated false, since the watcher sees
        // equal text.
        contentMessage.setText(selectedContent.getMessage());
        // An unknown or empty object id yields null, and a Default instance with empty values
        // takes its place.
        content = contentManager.getInstance(selectedContent.getObjectId());
        if (content == null) {
            // no ID, default
            content = contentManager.createNewInstanceFromType(ContentType.Default, "", null, null);
        }
        updateViewsFromContent();
    }

    protected void updateViewsFromContent() {
        setTitleFromContent();
        setThumbnailFromContent();

        // Only Youtube, Audio and Video refresh the message and the privacy fields. For other
        // types the privacy view keeps its current state.
        switch (content.getContentType()) {
            case Youtube:
            case Audio:
            case Video:
                updateViewsAfterContentAdded(content.getContentType());
                break;
        }

        // Re-prepares the options menu, so the Save and Delete items reflect the new content.
        invalidateOptionsMenu();
    }

    private void setThumbnailFromContent() {
        // checkThumbnail decides whether the thumbnail is loaded or animated away.
        if (content.checkThumbnail()) {
            showContentThumbnail();
        } else {
            hideContentThumbnail();
        }
    }

    private void showContentThumbnail() {
        // A new target is created for each load and replaces the field, so only the latest load is
        // kept referenced.
        thumbnailTarget = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap newBitmap, Picasso.LoadedFrom from) {
                Logger.d("Load image to ContentActivity success");
                // If a thumbnail is already visible it crossfades to the new bitmap. Otherwise the
                // bitmap is set, the view is made visible and it scales in.
                if (contentThumbnail.getVisibility() == View.VISIBLE) {
                    animateChangeImage(newBitmap);
                    Logger.d("Animate thumbnail changes");
                } else {
                    contentThumbnail.setImageBitmap(newBitmap);
                    contentThumbnail.setVisibility(View.VISIBLE);
                    Animation inAnimation = AnimationUtils.loadAnimation(ContentActivity.this,
                            R.anim.scale_in_content);

                    contentThumbnail.startAnimation(inAnimation);
                    Logger.d("Show thumbnail image");
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                Logger.e("Load image to ContentActivity failed");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        Logger.d("Load image %s", content.getIconUrl());

        // The loaded image passes through CropCircularTransformation before it reaches the target.
        Picasso.with(this).load(content.getIconUrl()).transform(
                new CropCircularTransformation(0, Color.BLACK)).into(thumbnailTarget);
    }

    private void animateChangeImage(final Bitmap newBitmap) {

        // The out animation's end listener swaps the bitmap and then starts the fade-in, so the
        // image changes only while it is faded out.
        final Animation anim_out = AnimationUtils.loadAnimation(this, R.anim.fade_out_fast);
        final Animation anim_in = AnimationUtils.loadAnimation(this, R.anim.fade_in_fast);

        anim_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                contentThumbnail.setImageBitmap(newBitmap);
                anim_in.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });

                contentThumbnail.startAnimation(anim_in);
            }
        });
        contentThumbnail.startAnimation(anim_out);
    }

    private void hideContentThumbnail() {

        // After the scale-out ends, the thumbnail and the privacy view are both set INVISIBLE. The
        // privacy view is only animated if it is visible, but it is hidden either way.
        Animation outAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_out_content);
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                contentThumbnail.setVisibility(View.INVISIBLE);
                contentPrivacy.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        contentThumbnail.startAnimation(outAnimation);
        if (contentPrivacy.getVisibility() == View.VISIBLE) {
            contentPrivacy.startAnimation(outAnimation);
        }
    }

    private void setTitleFromContent() {
        // An empty or null title removes the title view with GONE, so it takes no layout space.
        if (!TextUtils.isEmpty(content.getContentTitle())) {
            contentTitle.setText(content.getContentTitle());
            contentTitle.setVisibility(View.VISIBLE);
        } else {
            contentTitle.setVisibility(View.GONE);
        }
    }

    protected void initContentMenu() {
        // The menu starts INVISIBLE and only appears through showContentMenu.
        theMenu = findViewById(R.id.attach_content_container);
        theMenu.setVisibility(View.INVISIBLE);
        // init content menu
        addYoutube = new ContentMenuItem(findViewById(R.id.content_btn_youtube), R.drawable.youtube_logo, R.string.content_activity_menu_youtube, ADD_YOUTUBE);
        addAudio = new ContentMenuItem(findViewById(R.id.content_btn_audio), R.drawable.mic, R.string.content_activity_menu_audio, ADD_AUDIO);
        addVideo = new ContentMenuItem(findViewById(R.id.content_btn_video), R.drawable.video_camera, R.string.content_activity_menu_video, ADD_VIDEO);
        addExplore = new ContentMenuItem(findViewById(R.id.content_btn_explore), R.drawable.ic_explore_content, R.string.content_activity_menu_explore, ADD_EXPLORE);
        addDefault = new ContentMenuItem(findViewById(R.id.content_btn_default), R.drawable.android, R.string.content_activity_menu_system, ADD_ALERT);
    }

    protected void initContentLayout() {
        // The watcher is attached here, before initContent sets the stored text.
        contentMessage = (EditText) findViewById(R.id.edit_content_message);
        contentMessage.addTextChangedListener(watcher);

        contentPrivacy = findViewById(R.id.edit_content_privacy);
        contentPrivacyDesc = (TextView) findViewById(R.id.edit_content_privacy_desc);
        contentPrivacySwitch = (SwitchCompat) findViewById(R.id.edit_content_privacy_switch);
        // The toggle updates the content, the label text and the updated flag. showPrivacyFields
        // calls setChecked with the value the content now holds, which already equals isChecked,
        // so the listener does not fire again.
        contentPrivacySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                content.setPrivacy(isChecked);
                showPrivacyFields(isChecked);
                contentUpdated = true;
            }
        });

        contentThumbnail = (ImageView) findViewById(R.id.edit_content_thumbnail);
        contentTitle = (TextView) findViewById(R.id.edit_content_title);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu_save, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem saveItem = menu.findItem(R.id.options_menu_save);
        if (saveItem != null && content != null) {
            // Save is visible when the content has something to save or when anything was changed.
            saveItem.setVisible(content.hasContent() || contentUpdated);
        }
        MenuItem deleteContent = menu.findItem(R.id.options_menu_delete);
        // Delete is shown only when real content is attached, as decided by contentExist.
        deleteContent.setVisible(contentExist());
        return true;
    }

    private boolean contentExist() {
        // Default and NA both count as no attached content.
        return content != null && content.getContentType() != ContentType.Default && content.getContentType() != ContentType.NA;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean handled = true;
        switch (itemId) {
            case R.id.options_menu_save:
                // The item is disabled before saving starts, so a second tap cannot start another
                // save.
                item.setEnabled(false); // prevent double tap
                onSaveClicked();
                break;
            case R.id.options_menu_attach:
                onAttachClicked();
                break;
            case R.id.options_menu_delete:
                // Delete drops any attached media back to device alarm content.
                clearContent();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void onAttachClicked() {
        if (!menuOpen) {
            showContentMenu();
        } else {
            hideContentMenu();
        }
    }

    private boolean supportReveal() {
        // Circular reveal animations require Android 5.0 (API 21), so older devices use the fade
        // instead.
        return DeviceUtils.isLollipop();
    }

    private void showContentMenu() {
        // The flag is set before the animation starts, so a quick second tap closes the menu.
        menuOpen = true;
        if (supportReveal()) {
            revealMenu();
        } else {
            displayMenu();
        }
        showScaleEffectOnMenuItems();
    }

    private void revealMenu() {
        // The menu is kept invisible while the animator is built and shown just before start, so
        // the first visible frame has radius 0.
        theMenu.setVisibility(View.INVISIBLE);
        // The circle is centred 200 px left of the menu's right edge, at its top. The radius is
        // the larger side: for a 1080 x 600 menu it grows from 0 to 1080.
        int cx = theMenu.getRight() - 200;
        int cy = theMenu.getTop();
        int finalRadius = Math.max(theMenu.getWidth(), theMenu.getHeight());
        Animator anim = ViewAnimationUtils.createCircularReveal(theMenu, cx, cy, 0, finalRadius);
        anim.setDuration(MENU_ANIMATION_DURATION);
        theMenu.setVisibility(View.VISIBLE);
        anim.start();
    }

    private void displayMenu() {
        // Alpha is reset to 0 first, because hideMenu leaves it at 0 after closing.
        theMenu.setAlpha(0);
        theMenu.setVisibility(View.VISIBLE);
        theMenu.animate().alpha(1).setDuration(300).start();
    }

    private void showScaleEffectOnMenuItems() {
        // The items pop up staggered 50 ms apart, at offsets of 50, 100, 150, 200 and 250 ms. The
        // order is video, audio, default, YouTube, explore.
        Animation[] animations = new Animation[NUMBER_OF_MENU_ITEMS];
        for (int index = 0; index < animations.length; ++index) {
            animations[index] = AnimationUtils.loadAnimation(this, R.anim.pope_up);
            animations[index].setStartOffset((index + 1) * 50);
        }

        animateScale(addVideo, animations[0]);
        animateScale(addAudio, animations[1]);
        animateScale(addDefault, animations[2]);
        animateScale(addYoutube, animations[3]);
        animateScale(addExplore, animations[4]);

    }

    private void animateScale(ContentMenuItem contentMenuItem, Animation animation) {
        // Items hidden by the layout or by a subclass are skipped.
        if (contentMenuItem.container.getVisibility() == View.VISIBLE) {
            contentMenuItem.container.startAnimation(animation);
        }
    }

    private void hideContentMenu() {

        menuOpen = false;

        if (supportReveal()) {
            concealMenu();
        } else {
            hideMenu();
        }
    }

    private void concealMenu() {
        int cx = theMenu.getRight() - 200;
        int cy = theMenu.getTop();
        // The circle shrinks from the menu's width to 0, and the menu becomes GONE when the
        // animation ends.
        int initialRadius = theMenu.getWidth();
        Animator anim = ViewAnimationUtils.createCircularReveal(theMenu, cx, cy, initialRadius, 0);
        anim.setDuration(MENU_ANIMATION_DURATION);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                theMenu.setVisibility(View.GONE);
            }
        });
        anim.start();
    }

    private void hideMenu() {
        // The menu fades to alpha 0 and becomes GONE at the end. It stays at alpha 0 until
        // displayMenu resets it.
        ObjectAnimator animator = ObjectAnimator.ofFloat(theMenu, "alpha", 0f);
        animator.setDuration(300);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                theMenu.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * When we save, we always want to finish the activity. If there is new content, we first save
     * it to the cloud and then quit from Activity.
     */
    protected boolean onSaveClicked() {
        // update feed item
        selectedContent.setMessage(contentMessage.getText()
                .toString());
        // The message and content type are copied into the feed item first. saveContentType then
        // writes the type to the alarm row before the branch. The method returns true only on the
        // Default path, where the activity quits immediately. On the cloud path it returns false,
        // and onContentReady finishes later.
        selectedContent.setContentType(content.getContentType());
        saveContentType();

        boolean finished = false;

        // if this is a standard android clock compatibility, we can just save the fact that the
        // user changed the alarm id
        if (content.getContentType() == ContentType.Default) {
            // Default content needs no upload. The feed row is updated in the background, and the
            // activity quits without waiting for it.
            selectedContent.setObjectId(content.getObjectId());
            updateObjectId();
            quitActivity(RESULT_OK);
            finished = true;
        }
        // we need ot save the content to the cloud
        else {
            saveContent();
        }
        return finished;
    }

    protected void updateObjectId() {
        // Stores the message, the object id and the content type's ordinal in the feed row.
        ContentValues values = new ContentValues(2);
        values.put("message", selectedContent.getMessage());
        values.put("objectId", selectedContent.getObjectId());
        values.put("contentType", selectedContent.getContentType()
                .ordinal());
        asyncUpdateFeed(values);
    }

    protected void showToast(String message, int duration) {
        Toast.makeText(this, message, duration)
                .show();
    }

    protected void clearContent() {
        // For Youtube, Audio and Video, the content is replaced with DeviceAlarmContent and its
        // object id is copied into the feed item. For other types the content stays as it is, but
        // the views are still refreshed.
        switch (content.getContentType()) {
            case Youtube:
            case Audio:
            case Video:
                content = new DeviceAlarmContent();
                selectedContent.setObjectId(content.getObjectId());
                contentUpdated = true;
                break;
        }
        updateViewsFromContent();
    }

    @Override
    public void onClick(View v) {

        // The tag was set by ContentMenuItem, so it is always one of the ADD_ integers.
        int tag = (Integer) v.getTag();

        // Every handled case closes the menu before opening its picker, and an unknown tag does
        // nothing.
        switch (tag) {
            case ADD_AUDIO:
                hideContentMenu();
                addAudioContent();
                break;
            case ADD_VIDEO:
                hideContentMenu();
                addVideoContent();
                break;
            case ADD_YOUTUBE:
                hideContentMenu();
                addYoutubeContent();
                break;
            case ADD_EXPLORE:
                hideContentMenu();
                openExploreActivity();
                break;
            case ADD_ALERT:
                hideContentMenu();
                startRingTonePicker();
                break;
        }

    }

    private void addYoutubeContent() {
        Logger.d();
        Intent i = new Intent(this, SearchYoutubeActivity.class);
        startActivitySlideInFromRight(i, REQUEST_CODE_YOUTUBE_SEARCH);
    }

    private void startRingTonePicker() {
        // NO_RINGTONE_URI is passed as null, so the picker shows no existing selection. Alarm
        // ringtones are listed, and the default entry is hidden.
        final Uri currentUri = Alarm.NO_RINGTONE_URI.equals(alarm.alert) ? null : alarm.alert;
        final Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentUri);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
        startActivityForResult(ringtoneIntent, REQUEST_CODE_SELECT_RINGTONE);
    }

    @Override
    public void onBackPressed() {
        // With the menu open, the first back press only closes it. The next press leaves with
        // RESULT_CANCELED.
        if (menuOpen) {
            hideContentMenu();
        } else {
            quitActivitySlideOutFromRight(RESULT_CANCELED);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK and ERROR results are handled, so a canceled child leaves the state unchanged.
        if (resultCode == RESULT_OK) {
            handleSuccess(requestCode, resultCode, data);
        } else if (resultCode == RESULT_ERROR) {
            handleError(data);
        }
    }

    private void handleSuccess(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_YOUTUBE_SEARCH:
                onActivityResultSearchYoutube(resultCode, data);
                break;
            case REQUEST_CODE_AUDIO_CONTENT:
            case REQUEST_CODE_VIDEO_CONTENT:
                onAddNewUserContent(data);
                break;
            case REQUEST_CODE_EXPLORE_CONTENT:
                onActivityResultExplore(resultCode, data);
                break;
            case REQUEST_CODE_SELECT_RINGTONE:
                // A ringtone choice first drops any attached media, so the alarm falls back to
                // device content, and then stores the chosen URI.
                clearContent();
                saveRingtoneUri(data, true);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    protected void handleError(Intent data) {
        // show error
        String errorMessage = data.getStringExtra(EXTRA_ERROR_DESC);
        if (errorMessage == null) {
            errorMessage = getString(R.string.unknown_error_desc);
        }
        AppUtils.showToast(this, errorMessage, Toast.LENGTH_LONG,
                getResources().getColor(R.color.red), Color.WHITE);
    }

    public void saveRingtoneUri(final Intent intent, final boolean success) {

        if (success) {
            // A null picked URI means silent was chosen, and it is stored as NO_RINGTONE_URI.
            // Nothing happens when success is false.
            Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri == null) {
                uri = Alarm.NO_RINGTONE_URI;
            }

            alarm.alert = uri;

            // Save the last selected ringtone as the default.
            if (!Alarm.NO_RINGTONE_URI.equals(uri)) {
                // The last real choice also becomes the system's default alarm ringtone; silent
                // does not.
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, uri);
            }
            // The alarm row is updated in the background with the new alert URI.
            Alarms.asyncUpdateAlarm(this, alarm, false);
        }
    }

    private void onActivityResultExplore(int resultCode, Intent data) {
        if (resultCode == RESULT_CANCELED) {
            Logger.d("explore canceled");
        } else if (resultCode == Activity.RESULT_OK) {
            addFromExplore(data);
        }
    }

    private void onActivityResultSearchYoutube(int resultCode, Intent data) {
        if (resultCode == RESULT_CANCELED) {
            Logger.d("youtube search canceled");
        } else if (resultCode == RESULT_OK) {
            setYoutubeContent(data);
        }
    }

    protected void setYoutubeContent(Intent data) {
        Logger.v("youtube content added");
        // get content description from intent
        Bundle extras = data.getExtras();
        // YouTube and recorded content both pass their ContentDescription under this same extra
        // key.
        ContentDescription contentDesc = extras.getParcelable("AddContentActivity.videoData");
        // Building new content and setting the flag makes saveContent upload it.
        content = contentManager.createNewInstanceFromType(contentDesc);
        contentUpdated = true;
        updateViewsFromContent();
    }

    protected void saveContentType() {
        // Stores the content type's ordinal in the alarm's hasContent column. Reordering the
        // ContentType enum would therefore change the meaning of values already stored.
        ContentValues values = new ContentValues(1);
        values.put("hasContent", content.getContentType()
                .ordinal());
        Alarms.asyncUpdateAlarm(this, alarm, values);
    }

    private void addFromExplore(Intent data) {
        String newObjectId = data.getExtras()
                .getString(EXTRA_OBJECT_ID);
        // Only a non-null id that differs from the current one marks new content. The content is
        // reloaded from the current id either way, so a missing extra just reloads what was
        // already selected.
        if (newObjectId != null && !newObjectId.equals(selectedContent.getObjectId())) {
            newContent = true;
            selectedContent.setObjectId(newObjectId);
        }
        content = contentManager.getInstance(selectedContent.getObjectId());
        updateViewsFromContent();
    }

    private void addAudioContent() {
        Logger.d();
        Intent i = new Intent(this, RecordAudioActivity.class);
        startActivitySlideInFromTop(i, REQUEST_CODE_AUDIO_CONTENT);
    }

    private void addVideoContent() {
        Logger.d();
        Intent i = new Intent(this, RecordVideoActivity.class);
        startActivitySlideInFromRight(i, REQUEST_CODE_VIDEO_CONTENT);
    }

    protected void onAddNewUserContent(Intent data) {
        Logger.v("user content added");
        // Deletes the local files of the content being replaced, before the newly recorded content
        // takes its place.
        clearUnusedFiles();
        // get content description from intent
        Bundle extras = data.getExtras();
        ContentDescription contentDesc = extras.getParcelable("AddContentActivity.videoData");
        content = contentManager.createNewInstanceFromType(contentDesc);
        contentUpdated = true;
        updateViewsFromContent();
    }

    private void clearUnusedFiles() {
        content.deleteLocalFiles();
    }

    private void openExploreActivity() {
        Logger.d();
        Intent i = new Intent(this, ExploreActivity.class);
        startActivitySlideInFromRight(i, REQUEST_CODE_EXPLORE_CONTENT);
    }

    protected void updateViewsAfterContentAdded(final ContentType contentType) {
        // A message the user has edited is kept.
        if (!contentUpdated) {
            contentMessage.setText(selectedContent.getMessage());
        }
        // Audio and Video show the privacy switch with their current flag, while the other types
        // hide it.
        switch (contentType) {
            case Audio:
            case Video:
                showPrivacyFields(content.isPrivate());
                break;
            case NA:
            case Youtube:
            case WakeClip:
            case Default:
                hidePrivacyFields();
                break;
        }
    }

    private void hidePrivacyFields() {
        contentPrivacy.setVisibility(View.INVISIBLE);
    }

    private void showPrivacyFields(final boolean isChecked) {
        contentPrivacy.setVisibility(View.VISIBLE);
        // The label follows isChecked, while the switch follows the content's stored privacy
        // value.
        contentPrivacyDesc.setText(isChecked ? R.string.edit_content_private : R.string.edit_content_public);
        contentPrivacySwitch.setChecked(content.isPrivate());
    }

    protected void saveContent() {

        Logger.d("Save content for [%s] to the cloud", selectedContent.getOwnerName());
        content.logSaving();
        // upload to the cloud only if the content was changed or has no cloud id yet
        if (contentUpdated || TextUtils.isEmpty(selectedContent.getObjectId())) {
            startProgressDialog();

            // On completion the callback caches the content and stores the returned cloud id, or
            // an empty string when none came back, then calls onContentReady. Progress updates go
            // to the dialog opened just before.
            content.saveInCloud(true, new ContentCallback() {
                @Override
                public void onResult(String contentCloudId, String error) {
                    //cache result
                    contentManager.cacheContent(content);
                    selectedContent.setObjectId(
                            TextUtils.isEmpty(contentCloudId) ? "" : contentCloudId);
                    onContentReady(error);
                }

                @Override
                public void onProgress(Integer percentComplete) {
                    Logger.d("load progress [%d]", percentComplete);
                    progressDialog.setProgress(percentComplete);
                }
            });

            // The flag is reset as soon as the upload starts, before the callback runs.
            contentUpdated = false;
        } else {
            // With nothing changed and a cloud id already present, success is reported at once,
            // without a dialog or an upload.
            onContentReady(null);
        }
    }

    private void startProgressDialog() {
        String title = getString(R.string.content_saving_title);
        String message = getString(R.string.content_saving_message);
        // Keeps the dialog so that progress can update it and dismissProgressDialog can close it.
        progressDialog = ProgressDialog.show(this, title, message, false);
    }

    private void dismissProgressDialog() {
        // The null check lets this run safely when no dialog was ever shown.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void onContentReady(final String error) {
        dismissProgressDialog();
        // On success, the subclass gets RESULT_OK and the content type's ordinal, and the activity
        // closes. On error, it gets RESULT_ERROR with the NA ordinal, and the activity stays open.
        if (error == null) {
            onContentSaved(RESULT_OK, null, content.getContentType().ordinal());
            quitActivitySlideOutFromRight(RESULT_OK);
        } else {
            onContentSaved(RESULT_ERROR, error, ContentType.NA.ordinal());
        }
    }

    protected void asyncUpdateFeed(final ContentValues values) {
        // The feed row is saved off the main thread, and the saved count is only logged.
        AsyncTask<Void, Void, Integer> saveFeedItemTask = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                int saved = selectedContent.save(getApplicationContext(), values);
                selectedContent.setId(selectedContent.getId());
                Logger.d("Feed item saved [%d]", saved);
                return saved;
            }

        };
        saveFeedItemTask.execute();
    }

    /**
     * Must assign selectedContent, because readContentParams writes into it right after this
     * returns.
     */
    protected abstract void initSelectedContent();

    /**
     * Called after a cloud save with RESULT_OK or RESULT_ERROR, the error text (null on success)
     * and a content type ordinal.
     */
    protected abstract void onContentSaved(int resultCode, String error, int contentTypeId);

    /**
     * Wraps one attach-menu entry. The root view must contain children with the ids
     * content_btn_image and content_btn_text. The button's tag is what onClick dispatches on.
     */
    protected class ContentMenuItem {

        public View container;
        public ImageButton button;
        public TextView title;

        public ContentMenuItem(View root, int icon, int titleText, int tag) {
            container = root;
            button = (ImageButton) container.findViewById(R.id.content_btn_image);
            title = (TextView) container.findViewById(R.id.content_btn_text);

            button.setImageResource(icon);
            button.setOnClickListener(ContentActivity.this);
            button.setTag(tag);
            title.setText(titleText);
        }
    }
}
