/*
 * Manages the signed-in WakeMe user on top of the Parse user store. Sign-up and sign-in both use
 * the mobile number as the username and subscribe the user to a push channel derived from that
 * number. A four-digit confirmation code is kept in memory and delivered by push to that channel.
 * Sign-in, sign-up and sign-out results reach registered listeners and update analytics super
 * properties. Most getters read the current ParseUser, so they need a signed-in user.
 */
package com.ixretec.android.user;

import android.support.annotation.NonNull;

import com.google.i18n.phonenumbers.Phonenumber;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;
import com.ixretec.android.R;
import com.ixretec.android.analytics.AnalyticsService;
import com.ixretec.android.app.WakeMe;
import com.ixretec.android.log.Logger;
import com.ixretec.android.push.PushGateway;
import com.ixretec.android.utils.PhoneUtils;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WakeMe user class. Used to handle the user information for the signed in user
 */
@Singleton
class WakeMeUserImpl implements WakeMeUser {

    /**
     * Bounds of the confirmation code; both ends are inclusive, so every code has exactly four
     * digits.
     */
    private static final int RANDOM_RANGE_MAX = 9999;
    private static final int RANDOM_RANGE_MIN = 1000;
    private static final String CLOUD_CODE_CHECK_IF_USER = "checkIfUser";
    private final PushGateway pushGateway;
    private final LikeContentService likeContentService;
    private final AnalyticsService analytics;

    /**
     * Holds the last requested confirmation code only in memory; -1 means none is pending or the
     * last one was already used.
     */
    private int randomCode = -1;
    /**
     * Iteration works over a snapshot, so a listener can unregister itself inside a callback
     * without breaking the fire loops.
     */
    private CopyOnWriteArrayList<SigninCallback> signinListeners = new CopyOnWriteArrayList<SigninCallback>();


    @Inject
    public WakeMeUserImpl(PushGateway pushGw, LikeContentService likeService, AnalyticsService analytics) {

        pushGateway = pushGw;
        this.likeContentService = likeService;
        this.analytics = analytics;

        // A user persisted by Parse from an earlier session is restored here, so liked content and
        // analytics properties are ready without a new sign-in.
        if (isSignedIn()) {
            this.likeContentService.loadLikedContent(getMobile());
            setupSuperProperties(true);
        }
    }

    /**
     * When signedIn is true this reads username, mobile and channel from the current user, so it
     * must only be called with true while a user is logged in; false sends just the guest state.
     */
    private void setupSuperProperties(boolean signedIn) {
        JSONObject params = new JSONObject();
        try {
            if (signedIn) {
                params.put("signinState", "user");
                params.put("username", this.getUsername());
                params.put("mobile", this.getMobile());
                params.put("channelId", this.getChannel());
            }
            else {
                params.put("signinState", "guest");
            }
        }
        catch (JSONException ignored) {
        }

        analytics.updateSuperProperties(params);
    }

    @Override
    public void registerSigninListener(SigninCallback listener) {
        // addIfAbsent keeps a listener from being added twice, so it is notified once per event.
        signinListeners.addIfAbsent(listener);
        Logger.d("reg Listener, count [%d]", signinListeners.size());
    }

    @Override
    public boolean unregisterSigninListener(SigninCallback listener) {
        boolean result = signinListeners.remove(listener);
        Logger.d("reg Listener, count [%d]", signinListeners.size());
        return result;
    }


    @Override
    public boolean isSignedIn() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        return (currentUser != null);
    }

    @Override
    public boolean isCodeConfirmed() {

        ParseUser currentUser = ParseUser.getCurrentUser();
        return (currentUser != null) && currentUser.getBoolean("codeConfirmed");
    }

    @Override
    public void signIn() {
        // Re-runs the login for the user Parse already holds as current.
        ParseUser user = ParseUser.getCurrentUser();
        signIn(user);
    }

    @Override
    public void signIn(final ParseUser user) {

        // The username is reset to the stored mobile before logging in, so the login matches the
        // name set at sign-up, which may be the formatted number written by validateCredentials.
        String phone = user.getString("mobile");
        // the mobile number serves as the username
        user.setUsername(phone);

        // Logs in with the same fixed password that signUp assigns.
        ParseUser.logInInBackground(user.getUsername(), "1111", new LogInCallback() {
            public void done(ParseUser user, ParseException e) {

                if (e == null) {
                    // Resubscribes to the user's push channel; the null callback means the
                    // subscription result is not reported.
                    updateChannelInBackground(null);

                    setupSuperProperties(true);
                    analytics.logEvent("User.Signin");

                    // Success passes the username and an empty error, and failure passes a null
                    // username and the exception message.
                    fireSignedInEvent(user.getUsername(), SigninCallback.SIGNIN_SUCCESS, "");
                }
                else {
                    setupSuperProperties(false);
                    analytics.logEvent("User.Signin.Failed");
                    fireSignedInEvent(null, SigninCallback.SIGNIN_FAILED, e.getMessage());
                }
            }
        });
    }

    private void fireSignedInEvent(String username, int code, String error) {
        for (SigninCallback listener : signinListeners) {
            listener.onSignIn(username, code, error);
        }
    }

    @Override
    public void signUp(final ParseUser user) {

        String phone = user.getString("mobile");
        // user data is verified, save to parse, populate the user (username, password)
        user.setUsername(phone);
        // Every account gets this fixed password, which signIn then reuses.
        user.setPassword("1111");
        // The channel id is stored on the user before sign-up, so after sign-up
        // updateChannelInBackground can read it from the current user.
        String channel = setChannel(phone, user);
        user.setEmail(String.format(Locale.US, "%s@mail.example", channel));

        // Sign-up is reported as successful only after both the account save and the push
        // subscription succeed; a failure at either step fires SIGNUP_FAILED with the exception
        // message.
        user.signUpInBackground(new SignUpCallback() {
            public void done(ParseException e) {

                if (e == null) {

                    Logger.d("Subscription Success");
                    updateChannelInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                Logger.d("Channel subscription success");

                                analytics.logEvent("User.Signup.Success");

                                // The code argument is null here, because the confirmation code is
                                // sent separately by requestConfirmationCode.
                                fireSignedUpEvent(SigninCallback.SIGNUP_CHANNEL_CREATED, null, null);

                            }
                            else {
                                Logger.e("Channel subscription error");
                                analytics.logEvent("User.Signup.Failed");
                                fireSignedUpEvent(SigninCallback.SIGNUP_FAILED, e.getMessage(), null);
                            }
                        }
                    });
                }
                else {
                    Logger.e("Subscription Failed [%s]", e.getMessage());
                    analytics.logEvent("User.Signup.Failed");
                    fireSignedUpEvent(SigninCallback.SIGNUP_FAILED, e.getMessage(), null);
                }
            }
        });
    }

    /**
     * Derives the channel id from the phone number, stores it under channelId on the given user
     * and returns it for the email address.
     */
    private String setChannel(final String phone, @NonNull ParseUser user) {

        String channelId = PhoneUtils.phoneToChannel(phone);
        user.put("channelId", channelId);
        return channelId;
    }


    @Override
    public void updateChannelInBackground(final SaveCallback callback) {

        // Requires a signed-in user that has a channelId; the caller's callback is optional and
        // receives the subscription error, or null.
        String channel = ParseUser.getCurrentUser().getString("channelId");
        ParsePush.subscribeInBackground(channel, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (callback != null) {
                    callback.done(e);
                }
            }
        });
    }

    @Override
    public void requestConfirmationCode() {

        Random rand = new SecureRandom();
        // nextInt(9999 - 1000 + 1) = nextInt(9000) yields 0 to 8999, and adding 1000 gives 1000 to
        // 9999.
        randomCode = rand.nextInt(RANDOM_RANGE_MAX - RANDOM_RANGE_MIN + 1) + RANDOM_RANGE_MIN;
        String code = getConfirmationCode();
        String confirmationCode = String.format(Locale.US, "Your confirmation code is %s", code);
        // The code is pushed to the user's own channel, so the user must be signed in and
        // subscribed before requesting it.
        pushGateway.sendAlertPush(getChannel(), confirmationCode);

        analytics.logEvent("User.Signup.Code.Request");
    }

    private void fireSignedUpEvent(int result, String error, String code) {
        for (SigninCallback listener : signinListeners) {
            listener.onSignUp(result, error, code);
        }
    }


    @Override
    public void signOut() {

        // invalidate code; saved before the session ends, since a save queued for later can be
        // lost with it
        ParseUser.getCurrentUser().put("codeConfirmed", false);
        try {
            // This is a blocking save, unlike the saveEventually used by updateUserCodeConfirmed.
            ParseUser.getCurrentUser().save();
        } catch (ParseException e) {
            Logger.e("Error updating code confirmed [%s]", e.getMessage());
        }

        // unregister from pushes
        unregisterFromChannel();

        // signout
        ParseUser.logOut();

        // The channel is unsubscribed before logOut because getChannel reads the current user;
        // setting guest properties afterwards does not need one.
        setupSuperProperties(false);
        analytics.logEvent("User.Signout");
        likeContentService.onSignout();
        fireSignOutEvent();
    }


    @Override
    public String getConfirmationCode() {
        // Returns "-1" when no code has been requested yet or the last one was already validated.
        return Integer.toString(randomCode);
    }

    private void fireSignOutEvent() {
        for (SigninCallback listener : signinListeners) {
            listener.onSignOut();
        }
    }


    /**
     * Make sure the confirmation code matches the one created during app lifetime
     *
     * @param code int code to validate
     * @return true if codes matched, false otherwise
     */
    @Override
    public boolean validateConfirmationCode(int code) {
        boolean result = false;
        if (code == randomCode) {
            result = true;
            // Resetting after a match makes each code usable once; a new code needs another
            // requestConfirmationCode.
            randomCode = -1;
        }
        return result;
    }


    /**
     * Verifies that the user's phone number is valid for their country code
     *
     * @return string resource id of the error, or -1 if the credentials are valid
     */
    @Override
    public int validateCredentials(ParseUser user) {

        // get fields
        String phone = user.getString("mobile");
        String countryCode = user.getString("countryCode");
        int countryCodeNum = user.getInt("countryCodeNum");

        // A missing or zero country code number is reported as a SIM error before the phone number
        // is checked.
        if (countryCodeNum == 0) {
            return R.string.sim_error;
        }

        Phonenumber.PhoneNumber pn = PhoneUtils.validatePhone(phone, countryCode, countryCodeNum);
        // On success the user's mobile is overwritten with the formatted number, so run this
        // before signUp for the username and channel to use that form.
        if (pn != null) {

            // parse the number and save it in final pretty format
            user.put("mobile", PhoneUtils.getFormattedNumber(pn));
            return -1;
        }

        return R.string.invalid_phone_number;
    }


    @Override
    public void updateUserCodeConfirmed(final boolean isConfirmed) {

        ParseUser user = ParseUser.getCurrentUser();
        user.put("codeConfirmed", isConfirmed);
        // saveEventually queues the save and retries later if it cannot be sent now, and the
        // outcome is only logged.
        user.saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException pe) {
                if (pe == null) {
                    Logger.d("Code confirmed updated to [%b]", isConfirmed);
                }
                else {
                    Logger.e("Error updating code confirmed [%s]", pe.getMessage());
                }
            }
        });
    }


    private void unregisterFromChannel() {
        // Must run while the user is still current, because getChannel reads the channel from the
        // current user.
        ParsePush.unsubscribeInBackground(getChannel());
    }


    @Override
    public String getUsername() {
        // This and the getters below read the current ParseUser directly and hold no cached copy.
        return ParseUser.getCurrentUser().getUsername();
    }

    @Override
    public String getEmail() {
        return ParseUser.getCurrentUser().getEmail();
    }

    @Override
    public String getMobile() {
        return ParseUser.getCurrentUser().getString("mobile");
    }

    @Override
    public String getChannel() {
        return ParseUser.getCurrentUser().getString("channelId");
    }

    @Override
    public String getOperatorCountryCode() {
        return ParseUser.getCurrentUser().getString("countryCode");
    }

    @Override
    public int getOperatorCountryCodeNum() {
        return ParseUser.getCurrentUser().getInt("countryCodeNum");
    }

    @Override
    public boolean likes(String id) {
        return likeContentService.isLiked(id);
    }

    @Override
    public void like(String id) {
        // Likes are stored per mobile number, the same key used when liked content is loaded at
        // construction.
        likeContentService.like(getMobile(), id);
    }

    @Override
    public void unlike(String id) {
        likeContentService.unlike(getMobile(), id);
    }

    @Override
    public void cacheUsername(String username) {
        // Kept in app storage under a fixed key, separate from the Parse user, so it can be read
        // without a signed-in user.
        WakeMe.saveString("the_username", username);
    }

    @Override
    public String getCachedUsername() {
        return WakeMe.getString("the_username", "");
    }


    /**
     * Checks with the server whether the phone number already belongs to a user
     *
     * @param phone    - phone number
     * @param callback - callback receiving 1 if the phone exists, 0 otherwise, -1 on error
     */
    @Override
    public void checkIfUserPhoneExist(String phone, final UniquePhoneCallback callback) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", phone);
        ParseCloud.callFunctionInBackground(CLOUD_CODE_CHECK_IF_USER, params, new FunctionCallback<Map<String, Integer>>() {
                    public void done(Map<String, Integer> response, ParseException e) {
                        if (e == null) {
                            // The cloud function returns how many users have this mobile, and any
                            // count above zero means the number is taken.
                            int phoneQueryCount = response.get("result");
                            callback.done(phoneQueryCount > 0 ? UniquePhoneCallback.EXIST : UniquePhoneCallback.NON_EXIST);
                        }
                        else {
                            Logger.e("Failed to run cloud code [%s]", e.getMessage());
                            callback.done(UniquePhoneCallback.ERROR);
                        }
                    }
                }
        );
    }
}
