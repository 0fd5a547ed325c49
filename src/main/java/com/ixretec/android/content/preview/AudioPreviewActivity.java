/*
 * Plays a content item's audio file for preview, downloading it first when the local file is
 * missing. The parent onCreate reads the object id and builds the UI, then loadMedia looks the
 * item up in the content manager cache, so it must already be cached. One MediaPlayer plays the
 * file and is released on completion, on prepare failure, and before select or dismiss return a
 * result.
 */
package com.ixretec.android.content.preview;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixretec.android.R;
import com.ixretec.android.alarm.ContentCallback;
import com.ixretec.android.content.Content;
import com.ixretec.android.log.Logger;

import java.io.File;
import java.io.IOException;

public class AudioPreviewActivity
	extends PreviewActivity {


	private MediaPlayer mediaPlayer;
	private File mediaFile;

	private ImageView audioIcon;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must follow super.onCreate, which sets objectId and binds the progress bar and icon
		// views.
		loadMedia();
	}


	@Override
	protected void buildUI() {

		setContentView(R.layout.audio_preview);

		audioIcon = (ImageView) findViewById(R.id.audio_icon);

		initCommonPreviewItems();
	}


	private void loadMedia() {


		// getInstance reads only the cache, so an uncached id gives null here.
		Content content = contentManager.getInstance(objectId);
		String path = content.getFileName();
		this.mediaFile = new File(path);

		if (!mediaFile.exists()) {

			Logger.d("file does not exist, need to download the file");


			onLoading();

			// A download error hides the loader and shows the error instead of playing.
			content.loadFromCloud(new ContentCallback() {
										 @Override
										 public void onResult(String contentCloudId,
															  String error) {

											 if (error == null) {
												 // playMedia checks again that the file now exists
												 // after the download.
												 playMedia(mediaFile);
											 }
											 else {
												 progressBar.setVisibility(View.GONE);
												 Toast.makeText(AudioPreviewActivity.this, error, Toast.LENGTH_LONG).show();
											 }
										 }


										 @Override
										 public void onProgress(Integer percentComplete) {
										 }
									 }
			);
		}
		else {
			playMedia(mediaFile);
		}
	}


	private void playMedia(File fileToPreview) {

		// A missing file is only logged; the loader stays visible.
		if (!fileToPreview.exists()) {

			Logger.e("file does not exist");
		}
		else {
			progressBar.setVisibility(View.GONE);
			audioIcon.setVisibility(View.VISIBLE);

			Logger.d("file is ready to be played");

			mediaPlayer = new MediaPlayer();
			try {
				mediaPlayer.setDataSource(fileToPreview.getAbsolutePath());
				// prepare blocks until the file is ready to play.
				mediaPlayer.prepare();
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
														@Override
														public void onCompletion(MediaPlayer mp) {

															Logger.d("media player end of file");

															releaseMediaPlayer();
														}
													}
				);
			}
			catch (IOException ie) {
				Logger.e("prepare player failed");
				// Releasing here leaves mediaPlayer null, so later release calls do nothing.
				releaseMediaPlayer();
				return;
			}

			mediaPlayer.start();
		}
	}


	@Override
	protected void onSelect() {

		// Stops audio before the activity finishes so it does not keep playing.
		releaseMediaPlayer();
		trackResult("Content.Explore.Preview.Audio.Select");
		super.onSelect(null);
	}


	@Override
	protected void onDismiss() {

		releaseMediaPlayer();
		trackResult("Content.Explore.Preview.Audio.Dismiss");
		super.onDismiss(null);
	}


	private void releaseMediaPlayer() {

		if (mediaPlayer != null) {
			mediaPlayer.release();
			// Nulling the field makes repeated calls harmless.
			mediaPlayer = null;
		}
	}
}
