/*
 * Contract for the current user's session: sign-in and sign-up from a ParseUser, SigninCallback
 * listener registration, requesting and checking the confirmation code, country and contact
 * details, a cached username, and likes. The KEY constants name ParseUser fields; SigninActivity
 * fills KEY_MOBILE, KEY_COUNTRY_CODE and KEY_COUNTRY_CODE_NUM before calling validateCredentials.
 */
package com.ixretec.android.user;

import com.google.inject.ImplementedBy;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * The current application user, identified by mobile number and country code
 */
@ImplementedBy(WakeMeUserImpl.class)
public interface WakeMeUser {


    String KEY_CHANNEL_ID = "channelId";
    String KEY_COUNTRY_CODE = "countryCode";
    String KEY_COUNTRY_CODE_NUM = "countryCodeNum";
    String KEY_CODE_CONFIRMED = "codeConfirmed";
    String KEY_MOBILE = "mobile";
    String KEY_USERNAME= "username";
    String KEY_USER_STATE = "signinState";
    String IXRETEC_PASSWORD = "<PASSWORD>";

    boolean isSignedIn();
    void registerSigninListener(final SigninCallback callback);
    boolean unregisterSigninListener(final SigninCallback callback);

    void signIn(final ParseUser user);
    void signUp(final ParseUser user);
    void signIn();
    void signOut();

    String getOperatorCountryCode();
    int getOperatorCountryCodeNum();
    String getUsername();
    String getEmail();
    String getMobile();

    void checkIfUserPhoneExist(final String phone, final UniquePhoneCallback callback);
    void updateUserCodeConfirmed(final boolean confirmed);
    boolean isCodeConfirmed();
    void updateChannelInBackground(final SaveCallback callback);
    void requestConfirmationCode();
    String getConfirmationCode();
    /**
     * ConfirmCodeActivity passes the already parsed int, so leading zeros of the typed text are
     * gone.
     */
    boolean validateConfirmationCode(final int code);
    String getChannel();
    /**
     * Returns -1 when valid, otherwise a string resource id for the error, as SigninActivity reads
     * it.
     */
    int validateCredentials(final ParseUser user);

    void cacheUsername(final String username);
    String getCachedUsername();

    void like(final String contentId);
    boolean likes(final String contentId);
    void unlike(final String contentId);
}
