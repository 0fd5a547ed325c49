/*
 * Holds the app's static settings: font and log constants, intent keys, folder paths on external
 * storage, and service keys chosen through an Environment. setEnvironment must be called before
 * any getter backed by env, or those getters throw NullPointerException; WakeMe does this at the
 * start of onCreate. The Play Store link starts as a built-in market URL and may be replaced by
 * setRemoteConfig once a remote config arrives.
 */
package com.ixretec.android.app;

import android.support.annotation.NonNull;

import com.parse.ParseConfig;

import java.util.Locale;

public class Config {

    //General Config
    public static final String DEFAULT_FONT_PATH = "fonts/roboto_regular.ttf";
    public static final String LOG_TAG = "WAKEME";

    public static final String KEY_NOTIFICATION_ID = "com.ixretec.android.config.KEY_NOTIFICATION_ID";
    public static final String KEY_TAB_ID = "com.ixretec.android.config.KEY_TAB_ID";
    public static final String KEY_USERNAME = "the_username";

    //Directory Config
    private static final String ROOT_FOLDER = "ixretec";
    /**
     * Each folder has an old and a new name, so callers can pass both paths to folder setup, as
     * WakeMe.initFolders does.
     */
    private static final String NEW_ROOT_FOLDER = "WakeMe";

    private static final String THUMBS_FOLDER = "thumbs";
    private static final String NEW_THUMBS_FOLDER = "WakeMe Thumbs";

    private static final String CONTENT_FOLDER = "content";
    private static final String NEW_CONTENT_FOLDER = "WakeMe Media";

    /** Parse config keys */
    public static final String PARSE_PARAM_CRASHLYTICS_ENABLED = "crashlytics_enabled";
    public static final String PARSE_PARAM_PLAY_STORE_URL = "android_dl_play_store";

    /** Parse application keys */
    private static final String PARSE_APP_ID = "YOUR_PARSE_APP_ID";
    private static final String PARSE_APP_KEY = "YOUR_PARSE_APP_KEY";

    /** Mixpanel application token */
    private static final String MIXPANEL_KEY = "YOUR_MIXPANEL_TOKEN";
    /** The backend on this machine (stubs/backend) that the TEST environment talks to */
    private static final String LOCAL_BACKEND = "http://127.0.0.1:1337/";

    /** Google Api key*/
    private static final String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";

    /**
     * Both constants return the same shared values, and PROD's override of isCrashlyticsEnabled
     * also returns true.
     */
    enum Environment {
        PROD {
            @Override
            public boolean isCrashlyticsEnabled() {
                return true;
            }
        },

        TEST {
            @Override
            public String getParseServerUrl() {
                return LOCAL_BACKEND + "parse/";
            }

            @Override
            public String getYoutubeApiRoot() {
                return LOCAL_BACKEND;
            }
        };

        public String getParseServerUrl() {
            return "https://api.parse.com/1/";
        }

        public String getYoutubeApiRoot() {
            return "https://www.googleapis.com/";
        }

        public String getMixPanelToken() {
            return MIXPANEL_KEY;
        }

        public String getGoogleApiKey() {
            return GOOGLE_API_KEY;
        }

        public boolean isCrashlyticsEnabled() {
            return true;
        }

        public boolean isAnalyticsEnabled() {
            return true;
        }

        public String getParseAppId() {
            return PARSE_APP_ID;
        }

        public String getParseAppKey() {
            return PARSE_APP_KEY;
        }

        /**
         * Reads the outer class's mutable playStoreUrl, so the result includes any remote value
         * already applied by setRemoteConfig.
         */
        public String getPlayStoreUrl() {
            return playStoreUrl;
        }
    }

    private static Environment env;
    /**
     * The default market link stays in place until a remote config supplies
     * PARSE_PARAM_PLAY_STORE_URL.
     */
    private static String playStoreUrl = "market://details?id=com.ixretec.android";

    public static String getOldRootFolder() {
        // Builds "<external storage dir>/ixretec"; Locale.US keeps the formatting the same
        // whatever the device locale.
        return String.format(Locale.US, "%s/%s", android.os.Environment.getExternalStorageDirectory(), ROOT_FOLDER);
    }

    public static String getRootFolder() {
        return String.format(Locale.US, "%s/%s", android.os.Environment.getExternalStorageDirectory(), NEW_ROOT_FOLDER);
    }

    /**
     * @return old thumbs path under the root folder
     */
    public static String getOldThumbnailFolder() {
        // Both the old and the new thumbnail paths sit under the new root returned by
        // getRootFolder, not under the old root.
        return String.format(Locale.US, "%s/%s", getRootFolder(), THUMBS_FOLDER);
    }

    /**
     * @return new WakeMe Thumbs path
     */
    public static String getThumbnailFolder() {
        return String.format(Locale.US, "%s/%s", getRootFolder(), NEW_THUMBS_FOLDER);
    }

    /**
     * @return old content path under the root folder
     */
    public static String getOldContentFolder() {
        return String.format(Locale.US, "%s/%s", getRootFolder(), CONTENT_FOLDER);
    }

    /**
     * @return new WakeMe Media path
     */
    public static String getContentFolder() {
        return String.format(Locale.US, "%s/%s", getRootFolder(), NEW_CONTENT_FOLDER);
    }

    public static void setRemoteConfig(@NonNull ParseConfig config) {
        // The current URL is passed as the default, so a config without the key leaves it
        // unchanged.
        playStoreUrl = config.getString(PARSE_PARAM_PLAY_STORE_URL, playStoreUrl);
    }

    public static void setEnvironment(Environment environment) {
        env = environment;
    }

    public static boolean isCrashlyticsEnabled() {
        return env.isCrashlyticsEnabled();
    }

    public static boolean isAnalyticsEnabled() {
        return env.isAnalyticsEnabled();
    }

    public static String getMixpanelToken() {
        return env.getMixPanelToken();
    }

    public static String getGoogleApiKey() {
        return env.getGoogleApiKey();
    }

    public static String getParseAppId() {
        return env.getParseAppId();
    }

    public static String getParseAppKey() {
        return env.getParseAppKey();
    }

    public static String getParseServerUrl() {
        return env.getParseServerUrl();
    }

    public static String getYoutubeApiRoot() {
        return env.getYoutubeApiRoot();
    }

    /**
     * Always false, which also turns logging off through isLogEnabled and hides the test-only
     * fields in AboutActivity.
     */
    public static boolean isTestBuild() {
        return false;
    }

    public static boolean isLogEnabled() {
        return isTestBuild();
    }

    public static String getPlayStoreUrl() {
        return env.getPlayStoreUrl();
    }
}
