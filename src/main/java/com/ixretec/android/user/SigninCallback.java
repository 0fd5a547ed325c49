/*
 * Callback contract for sign-in, sign-out and sign-up outcomes; result ints are compared with
 * these constants, where SIGNIN_SUCCESS is -1 and SIGNUP_CHANNEL_CREATED precedes code
 * confirmation.
 */
package com.ixretec.android.user;

/**
 * Callback for sign-in and sign-up results
 */

public interface SigninCallback {
    public static final int SIGNIN_SUCCESS = -1;
    public static final int SIGNIN_FAILED = 1;
    public static final int SIGNUP_SUCCESS = 2;
    public static final int SIGNUP_FAILED = 3;
    public static final int SIGNUP_CHANNEL_CREATED = 4;


    void onSignIn(final String username, final int result, final String description);
    void onSignOut();
    void onSignUp(final int result, final String description, final String code);
}
