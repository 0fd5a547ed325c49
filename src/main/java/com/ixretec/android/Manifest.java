/*
 * Exposes the package's custom permission name as a string constant.
 */
package com.ixretec.android;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.ixretec.android.permission.C2D_MESSAGE";
	}
}
