/*
 * Sends analytics events to Mixpanel and copies user properties into Crashlytics. The constructor
 * gets the Mixpanel instance and registers lifecycle callbacks on the application, so each created
 * activity is logged as EVENT_ACTIVITY_CREATED with its simple class name. Events are logged only
 * while Config.isAnalyticsEnabled() is true. Super-property updates always reach Mixpanel, and
 * reach Crashlytics only when it is enabled.
 */
package com.ixretec.android.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.ixretec.android.app.Config;
import com.ixretec.android.log.Logger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Being a singleton, it registers the lifecycle callbacks once per injector, so activity creations
 * are not logged twice.
 */
@Singleton
public class AnalyticsServiceImpl implements AnalyticsService {

	public static final String EXTRA_NAME = "name";
	private MixpanelAPI mixPanel;

	@Inject
	public AnalyticsServiceImpl(Application pApplication) {
		// Must run before any event is logged, since logEvent uses mixPanel without a null check.
		initMixpanel(pApplication);
		pApplication.registerActivityLifecycleCallbacks(new LifeCycleCallbacks());
	}

	private void initMixpanel(Application pApplication) {
		// Initialize Mixpanel library for the app.
		mixPanel = MixpanelAPI.getInstance(pApplication, Config.getMixpanelToken());
	}

	@Override
	public void logEvent(String pEvent) {
		logEvent(pEvent, null);
	}

	@Override
	public void logEvent(String pEvent, JSONObject pParams) {
		if (Config.isAnalyticsEnabled()) {
			mixPanel.track(pEvent, pParams);
		}
	}

	@Override
	public void updateSuperProperties(JSONObject pUserFields) {
		// Clearing first means keys missing from pUserFields are dropped rather than carried over
		// from the previous user.
		mixPanel.clearSuperProperties();
		mixPanel.registerSuperProperties(pUserFields);

        if (Config.isCrashlyticsEnabled()) {
            updateCrashlytics();
        }
	}

    // Copies the current Mixpanel super properties into Crashlytics keys.
    private void updateCrashlytics() {
        // Read after registerSuperProperties, so Crashlytics receives the set just registered,
        // each value in its string form.
        JSONObject superProperties = mixPanel.getSuperProperties();
        Iterator<?> keys = superProperties.keys();

        while (keys.hasNext()) {
            final String key = (String)keys.next();
            final String value = superProperties.optString(key);
            if (value != null) {
                Crashlytics.setString(key, value);
            }
        }
    }

	private void onStartActivity(String pActivityName) {
		Logger.d();

		if (Config.isAnalyticsEnabled()) {
			try {
				JSONObject logParams = new JSONObject();
				logParams.put(EXTRA_NAME, pActivityName);

				logEvent(EVENT_ACTIVITY_CREATED, logParams);
			} catch (JSONException ignored) {}
		}
	}

	private class LifeCycleCallbacks implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityCreated(Activity pActivity, Bundle savedInstanceState) {
			onStartActivity(pActivity.getClass().getSimpleName());
		}

		@Override
		public void onActivityStarted(Activity activity) {

		}

		@Override
		public void onActivityResumed(Activity activity) {
            // No-op.
		}

		@Override
		public void onActivityPaused(Activity activity) {
            // No-op.
		}

		@Override
		public void onActivityStopped(Activity activity) {
            // No-op.
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // No-op.
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
            // No-op.
		}
	}
}
