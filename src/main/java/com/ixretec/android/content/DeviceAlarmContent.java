/*
 * Placeholder content without id or metadata; cloud loading reports success immediately.
 */
package com.ixretec.android.content;

import com.ixretec.android.alarm.ContentCallback;

public class DeviceAlarmContent
	extends Content {

	public DeviceAlarmContent() {

		super("", null);
	}


	@Override
	public void loadFromCloud(final ContentCallback callback) {

		callback.onResult("", null);
	}
}
