/*
 * YouTube content that logs its own save event and counts as ready once it has a non-empty object
 * id and a cloud object.
 */
package com.ixretec.android.content;

import android.text.TextUtils;

import com.parse.ParseObject;

public class YoutubeContent
	extends Content {


	@Override
	public void logSaving() {

		analytics.logEvent("Content.Youtube.Saved");
	}


	public YoutubeContent(String objectId, ContentDescription metaData, ParseObject cloudObject) {

		super(objectId, metaData, cloudObject);
	}


	@Override
	public boolean isReady() {

		return !TextUtils.isEmpty(objectId) && (cloudObject != null);
	}
}
