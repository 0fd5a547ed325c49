/*
 * Reads, checks, deletes and builds PNG thumbnails keyed by a content file name. Guice binds it to
 * ThumbnailsServiceImpl unless told otherwise, and background creation reports back through
 * ThumbnailCallback.
 */
package com.ixretec.android.content.thumbnails;

import com.google.inject.ImplementedBy;

@ImplementedBy (ThumbnailsServiceImpl.class)
public interface ThumbnailsService {
	byte[] getContentBytes(String videoFileName);

	boolean hasThumbnail(String videoFileName);

	void createThumbnailInBackground(String videoFileName, byte[] bytes, ThumbnailCallback callback);

	void createThumbnailInBackground(String videoFileName, ThumbnailCallback callback);

	boolean clear(String videoFileName);

	String getUri(String videoFileName);
}
