/*
 * Video content that keeps its thumbnail in step between the cloud object and a local thumbnail
 * store. init takes the cloud thumbnail file, or builds one from local bytes, and downloads a
 * cloud thumbnail into the store when the local copy is missing. saveDataInCloud uploads that
 * thumbnail first, attaches it to the cloud object, then runs the parent save. Icon lookups prefer
 * the local thumbnail URI and fall back to the description icon.
 */
package com.ixretec.android.content;

import com.google.inject.Injector;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.ixretec.android.alarm.ContentCallback;
import com.ixretec.android.app.WakeMe;
import com.ixretec.android.content.thumbnails.ThumbnailsService;
import com.ixretec.android.log.Logger;

import roboguice.RoboGuice;

public class VideoContent
	extends Content {

	/**
	 * Null when the video has no file name or neither a cloud nor a local thumbnail exists.
	 */
	private ParseFile contentThumb;
	private ThumbnailsService thumbnailsService;


	@Override
	public void logSaving() {

		analytics.logEvent("Content.Video.Saved");
	}


	public VideoContent(String objectId, ContentDescription metaData, ParseObject cloudObject) {

		super(objectId, metaData, cloudObject);
	}


	@Override
	protected void init() {

		super.init();

		// The thumbnail service is pulled from the application injector because this object is
		// created with new, not by injection.
		Injector injector = RoboGuice.getOrCreateBaseApplicationInjector(WakeMe.instance());

		thumbnailsService = injector.getInstance(ThumbnailsService.class);

		final String videoFileName = contentDesc.getDataFileName();

		// Content without a data file name gets no thumbnail, leaving contentThumb null.
		if (!videoFileName.isEmpty()) {

			contentThumb = cloudObject.getParseFile("thumbnail");

			if (contentThumb == null) {

				if (thumbnailsService.hasThumbnail(videoFileName)) {

					byte[] contentBytes = thumbnailsService.getContentBytes(videoFileName);

					Logger.d("Create ParseFile for the thumbnail - [%s][%d]",
							videoFileName,
							contentBytes.length);

					// The local thumbnail is wrapped in a new, unsaved ParseFile named after the
					// video file; saveDataInCloud uploads it later.
					contentThumb = new ParseFile(videoFileName, contentBytes);
				}
				else {
					Logger.e("Thumb file does not exist [%s]", videoFileName);
				}
			}
			else if (!thumbnailsService.hasThumbnail(videoFileName)) {

				// The cloud has a thumbnail but the local store does not, so its bytes are fetched
				// and written to the store in the background.
				contentThumb.getDataInBackground(new GetDataCallback() {
												  @Override
												  public void done(byte[] bytes,
																   ParseException e) {

													  thumbnailsService.createThumbnailInBackground(videoFileName, bytes, null);
												  }
											  }
				);
			}
		}
	}


	@Override
	protected void saveDataInCloud(final ContentCallback callback) {

		// without a thumbnail there is nothing extra to upload
		if (contentThumb == null) {
			super.saveDataInCloud(callback);
			return;
		}

		Logger.d("Start Save the video thumbnail [%s]", contentThumb.getName());

		contentThumb.saveInBackground(new SaveCallback() {
										  @Override
										  public void done(ParseException e) {

											  if (e == null) {
												  Logger.d("Thumbnail saved OK [%s]", contentThumb.getName());

												  // The file is attached only when the upload
												  // succeeded; otherwise the object is saved without
												  // it.
												  cloudObject.put("thumbnail", contentThumb);
											  }
											  else {
												  Logger.e("Error saving thumbnail [%s]", e.getMessage());
											  }

											  // The parent save runs in both branches, so a
											  // thumbnail failure does not block saving the
											  // content.
											  VideoContent.super.saveDataInCloud(callback);
										  }
									  }
		);
	}


	@Override
	public void deleteLocalFiles() {

		super.deleteLocalFiles();

		// Also drops the local thumbnail stored under this video's file name.
		if (thumbnailsService.clear(contentDesc.getDataFileName())) {

			Logger.d("removed unused thumbnail");
		}
	}


	@Override
	public boolean checkThumbnail() {
		return true;
	}


	@Override
	public String getIconUrl() {

		final String videoFileName = contentDesc.getDataFileName();
		String path = thumbnailsService.getUri(videoFileName);

		// An empty URI means there is no local thumbnail.
		if (path.isEmpty()) {
			path = contentDesc.getIcon();
		}
		return path;
	}
}
