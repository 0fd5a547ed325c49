/*
 * Base class for the record screens. It holds the recorder, player, current output file,
 * chronometer, and a Handler that delivers progress ticks to the subclass's handleMessage.
 * onCreate sets up the handler and analytics before calling the subclass's buildUI, so views exist
 * only after that call. Files in the content folder are named from the user's channel and the
 * current time. closeCurrentFile deletes the file and forgets its name. The chronometer helpers
 * remember elapsed time across a pause so a restart resumes where it stopped.
 */
package com.ixretec.android.content.user;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Chronometer;

import com.ixretec.android.R;
import com.ixretec.android.analytics.AnalyticsService;
import com.ixretec.android.app.Config;
import com.ixretec.android.content.AddContentActivity;
import com.ixretec.android.log.Logger;

import java.io.File;
import java.util.Locale;

abstract public class UserContentActivity extends AddContentActivity implements View.OnClickListener,
		Handler.Callback {
	/**
	 * The delay in milliseconds between progress ticks, also sent as arg1 so handlers can add it
	 * to seekProgress.
	 */
	protected static final int RECORD_PROGRESS_INTERVAL = 500;
	/**
	 * The what code of the tick message; pauseProgress removes pending messages with this code.
	 */
	protected static final int PROGRESS_MESSAGE = 3;

	protected MediaPlayer mediaPlayer;
	protected MediaRecorder mediaRecorder;
	protected MediaState playbackState = MediaState.Idle;
	protected boolean recording = false;
	/**
	 * Milliseconds the chronometer had shown when it was last stopped; startChronometer backdates
	 * its base by this amount.
	 */
	protected long timeChronometerStopped = 0;
	protected boolean chronometerRunning = false;
	protected Chronometer chronometer;
	protected int seekProgress = 0;
	protected int mediaDuration = 0;
	protected File currentFile;
	protected String fileName;
	protected Handler handler;
	protected AnalyticsService analytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Handler(Callback) binds to the looper of the thread running onCreate, the main thread,
		// so handleMessage runs there and may touch views.
		handler = new Handler(this);
		analytics = injector.getInstance(AnalyticsService.class);

		// Called last so subclasses can use handler and analytics while building their views.
		buildUI();
	}

	abstract protected void buildUI();

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.user_content_video_btn:
				selectVideo();
				break;
			case R.id.user_content_audio_btn:
				selectAudio();
				break;
			case R.id.user_content_record_btn:
				onRecordButtonClick();
				break;
		}
	}

	private void selectAudio() {
	}

	private void onRecordButtonClick() {
		if (recording) {
			stopRecording();
		} else {
			startRecording();
		}
	}

	private void selectVideo() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_menu_save, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.options_menu_save:
				// Disabling the item blocks a second save while the activity is quitting.
				item.setEnabled(false);
				onContentSaved();
				handled = true;
				break;
		}

		return handled;
	}

	private void onContentSaved() {
		quitActivitySlideOutFromRight(RESULT_OK, null);
	}

	/**
	 * Only sets the flag; subclasses call this first and then start their own recorder.
	 */
	public void startRecording() {
		Logger.d("start record");
		recording = true;
	}

	protected void pauseProgress() {
		stopChronometer();
		handler.removeMessages(PROGRESS_MESSAGE);
	}

	public void stopRecording() {
		Logger.d("stop record");
		recording = false;
	}

	@Override
	public void onBackPressed() {
		exitWithoutSave();
	}

	/**
	 * Deletes any current file before leaving, so a cancelled capture leaves nothing in the
	 * content folder.
	 */
	protected void exitWithoutSave() {
		closeCurrentFile(true);
		quitActivitySlideOutFromRight(RESULT_CANCELED, null);
	}

	/**
	 * For example, channel "c1", time 12345 and ext "3gp" give "c1_12345.3gp". Any existing
	 * earlier file is deleted first. Nothing is written until a recorder or the camera uses the
	 * File.
	 */
	public String setNewFile(String ext) {
		//Creating file name
		if (currentFile != null && currentFile.exists()) {
			closeCurrentFile(true);
		}
		String timeStamp = Long.toString(System.currentTimeMillis());
		this.fileName = String.format(Locale.US, "%s_%s.%s",
				currentUser.getChannel(), timeStamp, ext);

		currentFile = new File(Config.getContentFolder(), fileName);

		Logger.d("Create new content file [%s]", fileName);

		return fileName;
	}

	/**
	 * With deleteFile false nothing changes. With true, the file is deleted if present and both
	 * fields are cleared, so existence checks on currentFile then fail.
	 */
	protected void closeCurrentFile(boolean deleteFile) {
		if (currentFile != null && deleteFile) {
			boolean result = currentFile.delete();
			Logger.d("deleted [%b]", result);
			currentFile = null;
			fileName = null;
		}
	}

	protected void startChronometer() {
		// If the chronometer was stopped after 3000 ms, the base is set 3000 ms in the past so the
		// display resumes at 0:03. After resetChronometer it starts at 0:00.
		chronometer.setBase(SystemClock.elapsedRealtime() - timeChronometerStopped);
		chronometer.start();
		chronometerRunning = true;
	}

	protected void stopChronometer() {
		chronometer.stop();
		// Saves the elapsed time so the next startChronometer continues from it.
		timeChronometerStopped = SystemClock.elapsedRealtime() - chronometer.getBase();
		chronometerRunning = false;
	}

	protected void resetChronometer() {
		chronometer.stop();
		chronometer.setBase(SystemClock.elapsedRealtime());
		timeChronometerStopped = 0;
		chronometerRunning = false;
	}

	protected void sendProgressMessage() {
		Logger.d();
		// arg1 carries the interval. Each delivered tick calls this again to continue the chain.
		Message msg = handler.obtainMessage(PROGRESS_MESSAGE, RECORD_PROGRESS_INTERVAL, 0);
		handler.sendMessageDelayed(msg, RECORD_PROGRESS_INTERVAL);
	}

	protected enum MediaState {
		Idle,
		Play,
		Pause
	}
}
