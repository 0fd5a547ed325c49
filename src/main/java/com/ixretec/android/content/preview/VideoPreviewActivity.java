/*
 * Plays a content item's video in a VideoView, downloading the file through the content first when
 * it is not on disk. A failed download or a still-missing file hides the player and loader and
 * shows an error text. Select and dismiss return their results through the base class.
 */
package com.ixretec.android.content.preview;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixretec.android.R;
import com.ixretec.android.alarm.ContentCallback;
import com.ixretec.android.content.Content;
import com.ixretec.android.log.Logger;

import java.io.File;

public class VideoPreviewActivity
	extends PreviewActivity {

	private File mediaFile;

	private VideoView videoPlayer;
	private TextView errorMessage;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		loadMedia();
	}


	private void loadMedia() {

		// The item must already be in the content manager cache, since getInstance reads only that
		// cache.
		Content content = contentManager.getInstance(objectId);
		String path = content.getFileName();
		this.mediaFile = new File(path);

		if (!mediaFile.exists()) {

			Logger.d("file does not exist, need to download the file");


			// Shows the loader while the download runs.
			onLoading();

			content.loadFromCloud(new ContentCallback() {
										 @Override
										 public void onResult(String contentCloudId,
															  String error) {

											 if (error == null) {
												 playMedia(mediaFile);
											 }
											 else {
												 onVideoError();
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


	@Override
	protected void buildUI() {

		setContentView(R.layout.video_preview);

		this.videoPlayer = (VideoView) findViewById(R.id.video_preview_player);
		this.errorMessage = (TextView) findViewById(R.id.preview_error__message);
		initCommonPreviewItems();
	}


	private void playMedia(File fileToPreview) {

		if (!fileToPreview.exists()) {

			Logger.e("file does not exist");
			// Also reached after a successful download if the expected path still has no file.
			onVideoError();
		}
		else {
			progressBar.setVisibility(View.GONE);
			videoPlayer.setVideoPath(fileToPreview.getAbsolutePath());
			videoPlayer.start();
		}
	}


	private void onVideoError() {

		videoPlayer.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		errorMessage.setVisibility(View.VISIBLE);
	}


	@Override
	protected void onSelect() {

		// The result is set and finish requested before the event is tracked; finish does not end
		// this method, so tracking still runs.
		super.onSelect(null);
		trackResult("Content.Explore.Preview.Video.Select");
	}


	@Override
	protected void onDismiss() {

		// Stops playback before returning the cancel result.
		videoPlayer.stopPlayback();
		trackResult("Content.Explore.Preview.Video.Dismiss");
		super.onDismiss(null);
	}
}
