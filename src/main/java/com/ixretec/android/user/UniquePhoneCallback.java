/*
 * Receives whether a phone number exists: ERROR, NON_EXIST or EXIST.
 */
package com.ixretec.android.user;

public interface UniquePhoneCallback {
    static public final int ERROR = -1;
    static public final int NON_EXIST = 0;
    static public final int EXIST = 1;

    void done(final int result);
}
