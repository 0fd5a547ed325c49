/*
 * Lists content kinds; fromInt maps an ordinal back to its constant.
 */
package com.ixretec.android.content;

public enum ContentType {

	Default,
	Youtube,
	Video,
	Audio,
	WakeClip,
	NA,;


	public static ContentType fromInt(int event) {

		return ContentType.values()[event];
	}
}
