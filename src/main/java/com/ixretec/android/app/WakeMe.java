/*
 * Sets up process-wide state in a fixed order: it publishes the singleton, selects the TEST
 * environment, restores the notification id counter and creates the media folders. It then
 * initialises Parse, Crashlytics, display metrics and the default font, and starts a remote config
 * fetch. It also offers static SharedPreferences helpers, all backed by one private file named
 * after the app_name string. Later steps depend on earlier ones: preference access needs the
 * singleton, and Parse and Crashlytics read keys and flags from the environment.
 */
package com.ixretec.android.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.parse.ConfigCallback;
import com.parse.Parse;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.ixretec.android.R;
import com.ixretec.android.log.Logger;
import com.ixretec.android.utils.DeviceUtils;
import com.ixretec.android.utils.FileUtils;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.atomic.AtomicInteger;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class WakeMe extends Application {

    private static final String KEY_NOTIFICATION_ID = "notification_id";
    private static final int NOTIFICATION_ID_DEFAULT_VALUE = 0;
    public static final String PREFERENCES = "wakeme";
    private static final String KEY_RUN_FROM_INSTALL = "WakeMeUser.RunFromInstall";

    /**
     * Holds the last notification id that was handed out.
     */
    private static AtomicInteger notificationIdGenerator = null;
    private static WakeMe appInstance;

    public static WakeMe instance() {
        return appInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must stay first, because it sets appInstance and the Config environment that every
        // following step reads.
        initIxreTec();
        initLeakCanary();
        initDependencyInjection();
        initParse();
        startCrashlyticsIfNeeded();
        DeviceUtils.initDeviceDisplayMetrics();
        initCalligraphy();
        readParseConfig();
    }

    private void initLeakCanary() {
    }

    private void initIxreTec() {
        appInstance = this;
        // Config getters that read the environment throw if they are called before this line.
        Config.setEnvironment(Config.Environment.TEST);

        // getInt goes through instance(), which works only because appInstance was assigned just
        // above.
        notificationIdGenerator = new AtomicInteger(getInt(KEY_NOTIFICATION_ID, NOTIFICATION_ID_DEFAULT_VALUE));

        initFolders();
    }

    private void initCalligraphy() {
        //Init global font
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
            .setDefaultFontPath(Config.DEFAULT_FONT_PATH)
            .setFontAttrId(R.attr.fontPath)
            .build()
        );
    }

    /**
     * The fetch is asynchronous, so Config may still hold its defaults when onCreate returns.
     */
    private void readParseConfig() {
        //Read remote config parameters, falling back to the last fetched ones
        ParseConfig.getInBackground(new ConfigCallback() {
            @Override
            public void done(ParseConfig config, ParseException e) {
                // On failure the code falls back to the last cached config; if there is none,
                // Config keeps its built-in values.
                if (e == null) {
                    Config.setRemoteConfig(config);
                } else {
                    ParseConfig currentConfig = ParseConfig.getCurrentConfig();
                    if (currentConfig != null) {
                        Config.setRemoteConfig(currentConfig);
                    }
                }
            }
        });
    }

    private void initFolders() {
        // Each call gets a new path together with its matching old path.
        FileUtils.createFolder(Config.getRootFolder(), Config.getOldRootFolder());
        FileUtils.createFolder(Config.getContentFolder(), Config.getOldContentFolder());
        FileUtils.createFolder(Config.getThumbnailFolder(), Config.getOldThumbnailFolder());
    }

    private void initDependencyInjection() {

    }

    private void initParse() {
        //Init Parse
        Parse.enableLocalDatastore(getApplicationContext());
        // The id and key come from the environment set in initIxreTec, so initParse must run after
        // it.
        Parse.initialize(new Parse.Configuration.Builder(getApplicationContext())
                .applicationId(Config.getParseAppId()).clientKey(Config.getParseAppKey())
                .server(Config.getParseServerUrl()).enableLocalDataStore().build());
    }

    private void startCrashlyticsIfNeeded() {
        //Fabric (crashlytics) init
        if (Config.isCrashlyticsEnabled()) {
            Logger.i("Crashlytics ENABLED");
            // Needs appInstance, which initIxreTec sets.
            Fabric.with(instance(), new Crashlytics());
        } else {
            Logger.i("Crashlytics DISABLED");
        }

    }

    public String getAppName() {
        return getString(R.string.app_name);
    }

    public static void saveString(String key, String value) {
        SharedPreferences.Editor sp = getSP().edit();
        sp.putString(key, value);
        sp.apply();
    }

    public static String getString(String key, String defaultString) {
        SharedPreferences sp = getSP();
        return sp.getString(key, defaultString);
    }

    public static void saveInt(String key, int value) {
        SharedPreferences.Editor sp = getSP().edit();
        sp.putInt(key, value);
        sp.apply();
    }

    public static int getInt(String key, int defaultValue) {
        SharedPreferences sp = getSP();
        return sp.getInt(key, defaultValue);
    }

    private static SharedPreferences getSP() {
        // The file is named by the app_name string, so every helper here, firstRun and
        // markNotFirstRun all share one file.
        return WakeMe.instance().getSharedPreferences(instance().getAppName(), Context.MODE_PRIVATE);
    }

    public int getNotificationId() {
        // The increment is atomic, so concurrent callers each get a distinct value; starting from
        // a restored 41, this returns 42 and stores it.
        int id = notificationIdGenerator.addAndGet(1);
        // An id equal to Integer.MAX_VALUE is returned and stored as 0 instead.
        if (id == Integer.MAX_VALUE)
            id = NOTIFICATION_ID_DEFAULT_VALUE;

        // The id is saved on every call so that initIxreTec resumes counting after it on the next
        // launch.
        saveInt(KEY_NOTIFICATION_ID, id);
        return id;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        //Please note that this method is not guaranteed to be called in real environment.
        //It is called in the emulator, but will not be called on devices.
    }

    public boolean firstRun() {
        SharedPreferences sp = WakeMe.instance().getSharedPreferences(WakeMe.instance().getAppName(), Context.MODE_PRIVATE);
        // Defaults to true, so this reports a first run until markNotFirstRun stores false.
        return sp.getBoolean(KEY_RUN_FROM_INSTALL, true);
    }

    public void markNotFirstRun() {
        SharedPreferences sp = WakeMe.instance().getSharedPreferences(WakeMe.instance().getAppName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean(KEY_RUN_FROM_INSTALL, false);
        spe.apply();
    }
}
