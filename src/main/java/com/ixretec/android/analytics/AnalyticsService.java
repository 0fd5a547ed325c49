/*
 * Declares the analytics contract: event-name constants, plus methods that log an event with or
 * without JSON parameters and that replace the user properties attached to later events. Guice
 * uses AnalyticsServiceImpl when nothing else binds this interface.
 */
package com.ixretec.android.analytics;

import com.google.inject.ImplementedBy;

import org.json.JSONObject;

@ImplementedBy(AnalyticsServiceImpl.class)
public interface AnalyticsService {

	String PARAM_OBJECT_ID = "ParseObjectId";

	// Common events
	String EVENT_ACTIVITY_CREATED = "Activity.Create";

	/**
	 * Each string value is the event name recorded when passed to logEvent, so changing a value
	 * changes the reported name, while renaming the constant does not.
	 */
	String EVENT_ALARM_CONTACTS_OPEN = "Alarm.Contacts.Open";
	String EVENT_ALARM_CONTACTS_SELECT = "Alarm.Contacts.Selected";
	String EVENT_ALARM_CONTACTS_REMOVE = "Alarm.Contacts.Removed";
	String EVENT_ALARM_CONTACTS_CANCEL = "Alarm.Contacts.Canceled";

	/**
	 * The alert events are split by media kind: default, YouTube, video and audio.
	 */
	String EVENT_ALARM_ALERT_DEFAULT = "Alarm.Alert.Default";
	String EVENT_ALARM_ALERT_YOUTUBE = "Alarm.Alert.Youtube";
	String EVENT_ALARM_ALERT_VIDEO = "Alarm.Alert.Video";
	String EVENT_ALARM_ALERT_AUDIO = "Alarm.Alert.Audio";

    String EVENT_ALARM_CONTENT_REQUEST = "Alarm.Contacts.Content.Request";
    String EVENT_ALARM_CONTENT_RESPONSE = "Alarm.Contacts.Content.Response";
    String EVENT_CONTENT_YOUTUBE_SAVED = "Content.Youtube.Saved";

    String EVENT_CONTENT_VIDEO_SAVED = "Content.Video.Saved";
	String EVENT_CONTENT_VIDEO_REC_OPEN = "Content.Video.Record.Open";
	String EVENT_CONTENT_VIDEO_REC_SUCCESS = "Content.Video.Record.Success";
	String EVENT_CONTENT_VIDEO_REC_TOO_BIG = "Content.Video.Oversize";
	String EVENT_CONTENT_VIDEO_REC_CANCEL = "Content.Video.Record.Cancel";

    String EVENT_CONTENT_AUDIO_SAVED = "Content.Audio.Saved";
	String EVENT_CONTENT_AUDIO_REC_OPEN = "Content.Audio.Record.Open";
	String EVENT_CONTENT_AUDIO_REC_SUCCESS = "Content.Audio.Record.Success";
	String EVENT_CONTENT_AUDIO_REC_CANCEL = "Content.Audio.Record.Cancel";

	String EVENT_EXPLORE_PREVIEW_VIDEO = "Content.Explore.Preview.Video";
	String EVENT_EXPLORE_PREVIEW_VIDEO_SELECT = "Content.Explore.Preview.Video.Select";
	String EVENT_EXPLORE_PREVIEW_VIDEO_DISMISS = "Content.Explore.Preview.Video.Dismiss";

	String EVENT_EXPLORE_PREVIEW_AUDIO = "Content.Explore.Preview.Audio";
	String EVENT_EXPLORE_PREVIEW_AUDIO_SELECT = "Content.Explore.Preview.Audio.Select";
	String EVENT_EXPLORE_PREVIEW_AUDIO_DISMISS = "Content.Explore.Preview.Audio.Dismiss";

	String EVENT_EXPLORE_PREVIEW_YOUTUBE = "Content.Explore.Preview.Youtube";
	String EVENT_EXPLORE_PREVIEW_YOUTUBE_SELECT = "Content.Explore.Preview.Youtube.Select";
	String EVENT_EXPLORE_PREVIEW_YOUTUBE_DISMISS = "Content.Explore.Preview.Youtube.Dismiss";

	/**
	 * The sign-up events cover the flow from the first click, through the code request and
	 * confirmation, to the submit and its outcome.
	 */
	String EVENT_SIGNUP_CLICK = "User.Signup.Clicked";
	String EVENT_SIGNUP_CODE_REQUEST = "User.Signup.Code.Request";
	String EVENT_SIGNUP_CODE_CONFIRMED = "User.Signup.Code.Confirmed";
	String EVENT_SIGNUP_CODE_MISMATCH = "User.Signup.Code.Error";
	String EVENT_SIGNUP_SUBMIT = "User.Signup.Submit";
	String EVENT_SIGNUP_SUCCESS = "User.Signup.Success";
	String EVENT_SIGNUP_FAILED = "User.Signup.Failed";
	String EVENT_SIGNUP_ERROR = "User.Signup.Error";

	String SIGNUP_CHANNEL_CREATED = "User.Signup.Channel.Create";

	String EVENT_SIGNIN_CLICK = "User.Signin.Clicked";
	String EVENT_SIGNIN_FAILED = "User.Signin.Failed";

	String EVENT_SIGNED_IN = "User.Signin";
	String EVENT_SIGNED_OUT = "User.Signout";

	/**
	 * Short form for events without parameters; the implementation forwards null as the
	 * parameters.
	 */
	void logEvent(String pEvent);

	/**
	 * pParams may be null. The implementation drops the event when analytics is disabled in
	 * Config.
	 */
	void logEvent(String pEvent, JSONObject pParams);

	/**
	 * Replaces rather than merges: the implementation clears existing super properties before
	 * registering pUserFields, and may copy them into Crashlytics.
	 */
	void updateSuperProperties(JSONObject pUserFields);

}
