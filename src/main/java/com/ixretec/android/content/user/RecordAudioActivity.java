/*
 * Records a microphone clip into a new 3GP file, lets the user play it back, and either returns it
 * as a private audio ContentDescription or discards it. The right button steps through start
 * recording, stop, and use the file. The left button cancels, and the play button cycles
 * playbackState through Idle, Play and Pause. Recording and playback share the base class's
 * chronometer, progress messages and seekProgress, so each start path starts the chronometer and
 * the ticks, and each stop path pauses or resets them. MediaRecorder and MediaPlayer are created
 * on start and released and nulled on stop, and null checks on those fields decide whether a stop
 * is still needed.
 */
package com.ixretec.android.content.user;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.ixretec.android.R;
import com.ixretec.android.content.ContentDescription;
import com.ixretec.android.content.ContentType;
import com.ixretec.android.log.Logger;

import java.io.IOException;

public class RecordAudioActivity extends UserContentActivity implements View.OnClickListener {
	/**
	 * Both constants are placed in the ContentDescription built by exitWithContentDesc; the user
	 * does not enter them.
	 */
	private static final String AUDIO_ICON = "http://media-host.example/mic.png";
	private static final String AUDIO_TITLE = "Audio Content";

	private ImageButton playButton;
	private Button leftButton;
	private Button rightButton;
	private ProgressBar mediaProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		analytics.logEvent("Content.Audio.Record.Open");
	}

	@Override
	protected void buildUI() {
		setContentView(R.layout.record_audio);

		chronometer = (Chronometer) findViewById(R.id.record_audio_time);
		mediaProgressBar = (ProgressBar) findViewById(R.id.record_audio_progress);

		playButton = (ImageButton) findViewById(R.id.record_audio_play_btn);
		playButton.setOnClickListener(this);

		leftButton = (Button) findViewById(R.id.record_audio_left_btn);
		leftButton.setOnClickListener(this);

		rightButton = (Button) findViewById(R.id.record_audio_right_btn);
		rightButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.record_audio_play_btn:
				onPlayButtonClicked();
				break;
			case R.id.record_audio_left_btn:
				onLeftButtonClick();
				break;
			case R.id.record_audio_right_btn:
				onRightButtonClick();
				break;
		}
	}

	/**
	 * setViewsOnIdle shows the play button only when the recorded file is on disk, so currentFile
	 * is set when Idle starts playback.
	 */
	private void onPlayButtonClicked() {
		switch (playbackState) {
			case Idle:
				startMediaPlay();
				break;
			case Play:
				pauseMediaPlay();
				break;
			case Pause:
				resumeMediaPlay();
				break;
		}
	}

	private void onLeftButtonClick() {
		exitWithoutSave();
	}

	/**
	 * Stops any playback first, then quits with RESULT_OK and a description naming the file that
	 * setNewFile chose.
	 */
	private void exitWithContentDesc() {
		if (mediaPlayer != null) {
			stopPlaying();
		}
		Intent data = new Intent();
		// Stored under the same extra key that RecordVideoActivity uses, so the caller reads audio
		// and video results the same way.
		ContentDescription contentDesc = new ContentDescription(currentUser.getMobile(), ContentDescription.PRIVATE,
				ContentType.Audio.ordinal(), "", AUDIO_ICON, AUDIO_TITLE, "", 0, 0, fileName);
		data.putExtra("AddContentActivity.videoData", contentDesc);

		quitActivitySlideOutFromRight(RESULT_OK, data);

		analytics.logEvent("Content.Audio.Record.Success");
	}

	private void onRightButtonClick() {
		// Works as a three-step control. A stop that captured no data deletes the file, so the
		// next press records again instead of finishing.
		if (recording) {
			stopRecording();
		} else if (fileExist()) {
			exitWithContentDesc();
		} else {
			startRecording();
		}
	}

	@Override
	protected void exitWithoutSave() {
		if (recording) {
			stopRecording();
		}
		if (mediaPlayer != null) {
			stopPlaying();
		}
		closeCurrentFile(true);
		quitActivitySlideOutFromTop(RESULT_CANCELED, null);

		analytics.logEvent("Content.Audio.Record.Cancel");
	}

	@Override
	public void startRecording() {
		try {
			super.startRecording();
			// setNewFile deletes any earlier clip still on disk before choosing a fresh
			// timestamped name, so recording again replaces the old clip.
			setNewFile("3gp");
			// If prepare throws, the views are not switched, and the recorder is released and
			// recording cleared below.
			setNewRecorder();
			setViewsOnRecording();
			startProgress();
		} catch (IOException e) {
			Logger.e("prepare mediaRecorder failed");
			mediaRecorder.release();
			mediaRecorder = null;
			recording = false;
		}
	}

	private void setViewsOnRecording() {
		rightButton.setEnabled(true);
		rightButton.setText(R.string.stop);
		leftButton.setVisibility(View.GONE);
	}

	protected void startProgress() {
		startChronometer();
		sendProgressMessage();
	}

	/**
	 * MediaRecorder needs the audio source and output format set before the output file, encoder
	 * and prepare, or its calls throw IllegalStateException.
	 */
	private void setNewRecorder() throws IOException {
		mediaRecorder = new MediaRecorder();

		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mediaRecorder.setOutputFile(currentFile.getAbsolutePath());
		// The limit is in milliseconds and comes from a resource. When it is reached, the info
		// listener below stops the recording as if Stop had been pressed.
		mediaRecorder.setMaxDuration(getResources().getInteger(R.integer.max_record_duration));
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
					stopRecording();
				}
			}
		});

		// prepare can throw IOException, which startRecording catches.
		mediaRecorder.prepare();
		mediaRecorder.start();
	}

	@Override
	public void stopRecording() {
		super.stopRecording();

		// stop is called before release; the recorder field is nulled so it is not used again. A
		// stop with no recorded data throws, and its file is then deleted.
		try {
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			Logger.e("no data recorded");
			closeCurrentFile(true);
		}
		mediaRecorder.release();
		mediaRecorder = null;

		// Resets the chronometer and progress so the next recording or playback counts from zero.
		stopProgress();

		setViewsOnIdle();
	}

	/**
	 * Unlike pauseProgress, this also zeroes the saved chronometer time and seekProgress, so a
	 * later start begins from the start.
	 */
	protected void stopProgress() {
		resetChronometer();
		pauseProgress();
		seekProgress = 0;
	}

	private void setViewsOnIdle() {
		// The play button is shown and enabled only when the file exists; for example, it stays
		// hidden after a stop that captured no data. pauseMediaPlay reuses this method to show the
		// play icon.
		playButton.setEnabled(fileExist());
		playButton.setVisibility(fileExist() ? View.VISIBLE : View.GONE);
		playButton.setImageResource(R.drawable.ic_action_play);

		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText(R.string.use_audio);

		leftButton.setVisibility(View.VISIBLE);

		mediaProgressBar.setProgress(seekProgress);
	}

	private boolean fileExist() {
		return currentFile != null && currentFile.exists();
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = true;

		switch (msg.what) {
			case PROGRESS_MESSAGE:
				// arg1 is the 500 ms interval from sendProgressMessage, so seekProgress tracks
				// elapsed milliseconds. During playback the bar's max is mediaDuration, so after 4
				// ticks it shows 2000.
				seekProgress += msg.arg1;
				Logger.d("message received [%d][%d][%d][%d]",
					msg.what, msg.arg1, msg.arg2, seekProgress);
				mediaProgressBar.setProgress(seekProgress);
				// Posts the next tick, keeping the chain of delayed messages alive until
				// pauseProgress removes the pending ones.
				sendProgressMessage();
				break;
			default:
				handled = false;
				break;
		}

		return handled;
	}

	private void startMediaPlay() {
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(currentFile.getAbsolutePath());
			mediaPlayer.prepare();
			// When playback reaches the end, the player is released and the screen returns to
			// Idle.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Logger.d("media player end of file");

					stopPlaying();
				}
			});
			// The duration is in milliseconds, the same unit the progress ticks add, so the bar
			// fills as playback runs.
			mediaDuration = mediaPlayer.getDuration();
			mediaProgressBar.setMax(mediaDuration);
			mediaPlayer.start();

			playButton.setImageResource(R.drawable.ic_action_stop);
			playbackState = MediaState.Play;
			setViewsOnPlaying();

			startChronometer();
			sendProgressMessage();
		} catch (IOException e) {
			Logger.e("prepare player failed");
			// playbackState is still Idle on failure, so the next press tries a fresh player.
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void setViewsOnPlaying() {
		playButton.setImageResource(R.drawable.ic_action_pause);
	}

	private void pauseMediaPlay() {
		// pauseProgress keeps the elapsed chronometer time and seekProgress, so resuming continues
		// from the same point.
		playbackState = MediaState.Pause;
		mediaPlayer.pause();
		setViewsOnIdle();
		pauseProgress();
	}

	private void resumeMediaPlay() {
		playbackState = MediaState.Play;
		// startProgress backdates the chronometer by the time saved at pause and posts ticks
		// again.
		mediaPlayer.start();
		setViewsOnPlaying();
		startProgress();
	}

	public void stopPlaying() {
		// Callers check mediaPlayer for null first, because release is called on it without a
		// check.
		playbackState = MediaState.Idle;
		mediaPlayer.release();
		mediaPlayer = null;

		stopProgress();

		setViewsOnIdle();
	}
}
