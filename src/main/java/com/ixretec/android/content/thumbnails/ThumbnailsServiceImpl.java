/*
 * Maps each content file name to a PNG path in the configured thumbnail folder and reads, reports,
 * deletes and creates thumbnails there. Every public method derives its path through
 * getThumbnailPath, so a video and its thumbnail are linked by name alone. Creation runs as an
 * AsyncTask. Its doInBackground builds the bitmap off the main thread, either from the video
 * through ThumbnailUtils or by writing the given bytes to the thumbnail path and decoding them.
 * Its onPostExecute then hands the full path and the bitmap to the callback on the main thread.
 */
package com.ixretec.android.content.thumbnails;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.google.inject.Singleton;
import com.ixretec.android.app.Config;
import com.ixretec.android.log.Logger;
import com.ixretec.android.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

@Singleton
public class ThumbnailsServiceImpl implements ThumbnailsService {
	/**
	 * Characters cut from the end of a name before ".png" is added. For example, "clip.mp4"
	 * becomes "clip.png". A name shorter than four characters makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	private static final int EXT_LENGTH = 4;

	@Override
	public byte[] getContentBytes(String videoFileName) {
		File thumbFile = new File(getThumbnailPath(videoFileName));

		byte[] result = null;
		if (thumbFile.exists()) {
			result = FileUtils.getContentBytes(thumbFile);
		}

		return result;
	}

	@Override
	public boolean hasThumbnail(String videoFileName) {
		File thumbFile = new File(getThumbnailPath(videoFileName));

		return thumbFile.exists();
	}

	@Override
	public void createThumbnailInBackground(String videoFileName, byte[] rawDataBytes, ThumbnailCallback callback) {
		CreateThumbnailFromBytes task = new CreateThumbnailFromBytes(videoFileName, rawDataBytes, callback);

		task.execute();
	}

	@Override
	public void createThumbnailInBackground(String videoFileName, ThumbnailCallback callback) {
		CreateThumbnailFromVideo task = new CreateThumbnailFromVideo(videoFileName, callback);

		task.execute();
	}

	@Override
	public boolean clear(String videoFileName) {
		boolean isDeleted = false;

		if (hasThumbnail(videoFileName)) {
			File fileToDelete = new File(getThumbnailPath(videoFileName));
			isDeleted = fileToDelete.delete();
		}

		return isDeleted;
	}

	@Override
	public String getUri(String videoFileName) {
		String result = "";

		if (hasThumbnail(videoFileName)) {
			File file = new File(getThumbnailPath(videoFileName));

			result = Uri.fromFile(file).toString();
		}

		return result;
	}

	private String makeThumbnailName(String videoFileName) {
		return videoFileName.substring(0, videoFileName.length() - EXT_LENGTH) + ".png";
	}

	/**
	 * With thumbnail folder F, "abc.mp4" maps to "F/abc.png". Locale.US keeps the formatting the
	 * same on every device locale.
	 */
	private String getThumbnailPath(String fileName) {
		return String.format(Locale.US, "%s/%s", Config.getThumbnailFolder(), makeThumbnailName(fileName));
	}

	/**
	 * Errors are logged, not thrown, so callers cannot tell whether the file was written. The
	 * "created" log follows any successful close, even when compress threw.
	 */
	private void saveBitmapToFile(Bitmap thumbnailBmp, String location) {
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(location);

			// PNG is lossless, so the quality argument of 100 has no effect here.
			thumbnailBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			Logger.e("thumbnail error [%s]", e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
					Logger.d("thumbnail created [%s]", location);
				} catch (IOException e) {
					Logger.e("thumbnail error [%s]", e.getMessage());
				}
			}
		}
	}

	/**
	 * The constructor fixes the source and target paths on the calling thread before the
	 * background work starts, so both subclasses share the same naming.
	 */
	private abstract class CreateThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
		protected final String videoFileName;
		protected final String videoFullPath;
		protected final ThumbnailCallback callback;
		protected final String thumbName;
		protected final String thumbFullPath;

		public CreateThumbnailTask(String sourceVideo, ThumbnailCallback callback) {
			this.videoFileName = sourceVideo;
			this.videoFullPath = String.format(Locale.US, "%s/%s", Config.getContentFolder(), videoFileName);
			this.callback = callback;
			thumbName = makeThumbnailName(sourceVideo);
			thumbFullPath = getThumbnailPath(sourceVideo);
		}

		@Override
		protected void onPostExecute(Bitmap thumbnail) {
			Logger.d("thumbnail post execute [%s] [%s]",
					thumbFullPath, thumbnail != null ? "exist" : "error");

			if (callback != null) {
				callback.thumbnailReady(thumbFullPath, thumbnail);
			}
		}
	}

	private class CreateThumbnailFromVideo extends CreateThumbnailTask {
		public CreateThumbnailFromVideo(String sourceVideo, ThumbnailCallback callback) {
			super(sourceVideo, callback);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Logger.d("Start to create thumbnail for [%s]", videoFileName);

			// MINI_KIND asks for the smaller thumbnail size. A null result, when no frame can be
			// extracted, skips the save.
			Bitmap thumbnailBmp = ThumbnailUtils.createVideoThumbnail(videoFullPath, MediaStore.Video.Thumbnails.MINI_KIND);

			if (thumbnailBmp != null) {
				saveBitmapToFile(thumbnailBmp, thumbFullPath);
			}

			Logger.d("thumbnail BG completed", thumbFullPath);

			return thumbnailBmp;
		}
	}

	private class CreateThumbnailFromBytes extends CreateThumbnailTask {
		private final byte[] sourceData;

		public CreateThumbnailFromBytes(String sourceVideo, byte[] data, ThumbnailCallback callback) {
			super(sourceVideo, callback);
			this.sourceData = data;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			FileUtils.createFile(sourceData, thumbFullPath);

			return BitmapFactory.decodeFile(thumbFullPath);
		}
	}
}
