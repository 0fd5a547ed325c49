/*
 * Delivers a finished thumbnail's full path and its bitmap, which is null when creation failed.
 */
package com.ixretec.android.content.thumbnails;

import android.graphics.Bitmap;

public interface ThumbnailCallback {
	void thumbnailReady(String thumbName, Bitmap thumbBmp);
}
