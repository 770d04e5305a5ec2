/*
 * Sends screen views and events to two analytics back ends, the dispatcher obtained from o.a and
 * FlurryAgent, through one shared singleton. init decides from AppConfig.isDebugChannel whether
 * everything is disabled. If it is not, init creates tracker and dispatcher and sets Flurry's
 * version name, HTTPS use and the current account's uid. Each tracking method checks disabled and
 * otherwise uses dispatcher, so they depend on init having run first.
 */
package net.bradetec.analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.ae;
import com.google.analytics.tracking.android.aj;
import com.google.analytics.tracking.android.ak;
import com.google.analytics.tracking.android.o;

import java.util.HashMap;
import java.util.Map;

import net.bradetec.AccountManager;
import net.bradetec.core.AppConfig;

public class Analytics {

	private static Analytics instance;
	private boolean started;
	private boolean disabled;

	private static final aj logLevel = aj.INFO;

	private ae tracker;
	private o dispatcher;
	private Context context;

	private Analytics() {
		started = false;
	}

	/**
	 * Created lazily on first call; every caller shares this instance and its disabled flag.
	 */
	public static Analytics getInstance() {
		if (instance == null) {
			instance = new Analytics();
		}
		return instance;
	}

	public void init(Context context) {
		// On a debug channel disabled is true and init leaves tracker, dispatcher and Flurry
		// untouched, so every later call is a no-op.
		disabled = AppConfig.isDebugChannel() ? true : false;

		this.context = context;
		if (!disabled) {
			tracker = ae.a(context);
			tracker.a(disabled);

			dispatcher = o.a(context);

			FlurryAgent.setVersionName(AppConfig.versionName);
			FlurryAgent.setUseHttps(true);
			// The Flurry user id is set only when an account exists; setUserId can set it later.
			if (!AccountManager.getInstance().isAccountEmpty()) {
				FlurryAgent.setUserId(AccountManager.getInstance()
						.getCurrentAccount().uid);
			}
		}
	}

	public void trackScreen(String screenName) {
		if (!disabled) {
			dispatcher.a(ak.b().a("&cd", screenName).a());
		}
	}

	public void trackEventWithValue(String category, String action,
			String label, Long value) {
		if (!disabled) {
			dispatcher.a(ak.a(category, action, label, value).a());
			// Flurry gets the event under the action name alone; category and label go only to
			// dispatcher. A value of 5 becomes the parameter map {value="5"}.
			if (value != null) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("value", String.valueOf(value));
				FlurryAgent.logEvent(action, params);
			} else {
				FlurryAgent.logEvent(action);
			}
		}
	}

	public void trackEvent(String category, String action, String label) {
		trackEventWithValue(category, action, label, null);
	}
	
	public void trackCategoryAction(String category, String action) {
		if (!disabled) {
			dispatcher.a(ak.a(category, action, null, null).a());
			// The Flurry event name joins both parts, so category "menu" and action "open" give
			// "menu_open".
			FlurryAgent.logEvent(category + "_" + action);
		}
	}

	public void setUserId(String uid) {
		if (!disabled) {
			FlurryAgent.setUserId(uid);
		}
	}

}
