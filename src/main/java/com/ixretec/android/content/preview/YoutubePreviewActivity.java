/*
 * Previews a YouTube video in the player view, taking the video id from the intent or, when
 * absent, from the cached content's URL. The list position from the intent is returned with both
 * select and dismiss so the caller can find the item, and reaching the end of the video dismisses
 * the screen.
 */
package com.ixretec.android.content.preview;

import android.os.Bundle;
import android.view.View;

import com.google.android.youtube.player.YouTubePlayerView;
import com.ixretec.android.R;
import com.ixretec.android.app.Config;
import com.ixretec.android.content.Content;

public class YoutubePreviewActivity
	extends PreviewActivity
	implements View.OnClickListener {

	public static final String EXTRA_VIDEO_ID = "YoutubePreviewActivity.extraVideoId";
	public static final String EXTRA_POSITION = "YoutubePreviewActivity.extraPosition";

	protected int itemPosition;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		prepareVideoId();
		// prepareVideoId runs first so videoId is set before the player starts with the API key
		// and this activity as listener.
		youTubePlayerView.initialize(Config.getGoogleApiKey(), this);
	}


	@Override
	protected void readArguments() {

		super.readArguments();

		// Position defaults to 0 when the extra is absent.
		itemPosition = getIntent().getExtras().getInt(EXTRA_POSITION);
		videoId = getIntent().getExtras().getString(EXTRA_VIDEO_ID, null);
	}


	private void prepareVideoId() {

		if (videoId == null) {
			Content content = contentManager.getInstance(objectId);
			videoId = content.getContentUrl();
		}
	}


	@Override
	protected void buildUI() {

		setContentView(R.layout.youtube_preview);

		// Bound here because the base onCreate calls buildUI before this class initializes the
		// player.
		youTubePlayerView = (YouTubePlayerView) findViewById(R.id.youtube_preview_player);

		initCommonPreviewItems();
	}


	@Override
	public void onVideoEnded() {

		super.onVideoEnded();
		// Reaching the end acts like pressing dismiss.
		onDismiss();
	}


	@Override
	protected void onDismiss() {

		Bundle args = new Bundle();
		args.putInt(EXTRA_POSITION, itemPosition);
		trackResult("Content.Explore.Preview.Youtube.Dismiss");
		super.onDismiss(args);
	}


	@Override
	protected void onSelect() {

		Bundle args = new Bundle();
		args.putString(EXTRA_VIDEO_ID, videoId);
		args.putInt(EXTRA_POSITION, itemPosition);
		trackResult("Content.Explore.Preview.Youtube.Select");
		super.onSelect(args);
	}
}
