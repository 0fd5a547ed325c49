/*
 * Launches the system camera to record a video into a new timestamped MP4 in the content folder,
 * then returns the result as a private video ContentDescription. When the camera returns OK and
 * the file size is valid, a thumbnail is built in the background, and the activity quits only once
 * the thumbnail callback runs. An oversize result is cleared through clearFiles and reported with
 * RESULT_ERROR. The chosen file name is saved across recreation so that onActivityResult can still
 * find the file.
 */
package com.ixretec.android.content.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import com.ixretec.android.R;
import com.ixretec.android.alarm.edit.ContentActivity;
import com.ixretec.android.app.Config;
import com.ixretec.android.content.ContentDescription;
import com.ixretec.android.content.ContentType;
import com.ixretec.android.content.thumbnails.ThumbnailCallback;
import com.ixretec.android.content.thumbnails.ThumbnailsService;

import java.io.File;

public class RecordVideoActivity extends UserContentActivity {
	private static final String VIDEO_CONTENT = "Video Content";
	private static final String VIDEO_ICON = "http://media-host.example/video_camera_big.png";
	private static final String KEY_FILE_NAME = "RecordVideoActivity.fileName";

	private ThumbnailsService thumbnailsService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		thumbnailsService = injector.getInstance(ThumbnailsService.class);

		// The camera is launched at once; this activity has no screen of its own. Recreated while
		// the camera is open, it keeps waiting for the camera's file.
		if (savedInstanceState == null) {
			startVideoActivity();
		} else {
			fileName = savedInstanceState.getString(KEY_FILE_NAME);
			currentFile = new File(Config.getContentFolder(), fileName);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps fileName across recreation; onCreate restores it and rebuilds currentFile from the
		// content folder.
		outState.putString(KEY_FILE_NAME, fileName);
	}

	@Override
	protected void buildUI() {
		// no own layout; recording is done by the system camera
	}

	private void startVideoActivity() {
		// Only the name and the File object are made here; the camera writes the file through the
		// EXTRA_OUTPUT URI.
		setNewFile("mp4");
		Uri uri = Uri.fromFile(currentFile);

		Intent recordVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		recordVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// Quality 0 asks the camera for low quality.
		recordVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		// onActivityResult does not check this request code and treats any result as the camera's.
		startActivityForResult(recordVideoIntent, 102);

		analytics.logEvent("Content.Video.Record.Open");
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
		if (resultCode == RESULT_OK) {
			final ContentDescription contentDescription = new ContentDescription(
					currentUser.getMobile(), ContentDescription.PRIVATE, ContentType.Video.ordinal(), "", VIDEO_ICON,
					VIDEO_CONTENT, "", 0, 0, fileName);

			if (contentDescription.validFileSize()) {
				// The quit waits for the callback, which also runs when no thumbnail could be
				// made, so the activity still finishes with the camera's resultCode.
				thumbnailsService.createThumbnailInBackground(fileName, new ThumbnailCallback() {
					@Override
					public void thumbnailReady(String thumbName, Bitmap thumbBmp) {
						final Intent i = setResultIntent(data, contentDescription);

						quitActivitySlideOutFromRight(resultCode, i);
					}
				});

				analytics.logEvent("Content.Video.Record.Success");
			} else {
				analytics.logEvent("Content.Video.Oversize");

				Intent i = setResultIntent(data, contentDescription);
				i.putExtra("ContentActivity.errorDesc", getString(R.string.max_file_size_exceeded));

				contentDescription.clearFiles();

				// RESULT_ERROR reports the oversize error; when the camera returned an intent,
				// that intent carries the description but not the error text.
				quitActivitySlideOutFromRight(ContentActivity.RESULT_ERROR, data == null ? i : data);
			}
		} else {
			analytics.logEvent("Content.Video.Record.Cancel");

			// On cancel, the camera's own result code and intent are passed straight through.
			quitActivitySlideOutFromRight(resultCode, data);
		}
	}

	@Nullable
	private Intent setResultIntent(Intent data, ContentDescription contentDescription) {
		Intent intent;

		if (data == null) {
			intent = new Intent();
			intent.putExtra("AddContentActivity.videoData", contentDescription);
		} else {
			data.putExtra("AddContentActivity.videoData", contentDescription);
			intent = data;
		}
		return intent;
	}
}
