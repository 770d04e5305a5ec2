package net.bradetec.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.LayoutInflater;

import java.util.Observable;

import net.bradetec.HomeActivity;
import net.bradetec.MemApplication;
import net.bradetec.R;
import net.bradetec.core.AppConfig;
import net.bradetec.core.cache.CacheManager;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.eventbus.QuotaListener;
import net.bradetec.extras.facebook.FacebookManager;
import net.bradetec.lib.SLLib;
import net.bradetec.model.TrunxQuotaInfo;

/**
 * Base of the app's screens: the waiting dialog, quota and GCM push delivery while resumed, the
 * app lock on return from the background, and logout. Sets no content view in onCreate.
 */
public class TrunxBaseActivity extends AnalyticsActivityBase {

	private AlertDialog progressDialog;

	private final QuotaListener quotaListener = new QuotaListener() {
		@Override
		public void onQuotaChanged(TrunxQuotaInfo quotaInfo) {
			onQuotaUpdated(quotaInfo);
		}

		@Override
		public void update(Observable observable, Object data) {
		}
	};

	// GcmIntentService broadcasts pushes that arrive while the app is in the foreground.
	private final BroadcastReceiver gcmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int roomServerId = -1;
			try {
				roomServerId = Integer.parseInt(intent.getStringExtra("room"));
			} catch (Exception e) {
			}
			onGcmMessage(intent.getStringExtra("gcm_mes_type"), intent.getStringExtra("gcm_mes"), roomServerId, intent);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MomentStore.getInstance().addQuotaListener(quotaListener);
		IntentFilter filter = new IntentFilter("action_receive_gcm_message");
		// From Android 13 an app-only receiver must say so (targetSdk 34 requires it).
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(gcmReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(gcmReceiver, filter);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MomentStore.getInstance().removeQuotaListener(quotaListener);
		unregisterReceiver(gcmReceiver);
	}

	@Override
	protected void onDestroy() {
		hideProgress();
		super.onDestroy();
	}

	public void showProgress() {
		showProgressDialog(false);
	}

	void showProgressDialog(boolean cancelable) {
		if (progressDialog == null || !progressDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			builder.setCancelable(cancelable);
			builder.setView(LayoutInflater.from(this).inflate(R.layout.trunx_waiting_dialog, null));
			progressDialog = builder.create();
			progressDialog.show();
		}
	}

	public void hideProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	protected void onQuotaUpdated(TrunxQuotaInfo quotaInfo) {
	}

	/** type is the push key, roomServerId the push's "room" extra (-1 without one). */
	protected void onGcmMessage(String type, String text, int roomServerId, Intent intent) {
	}

	/** Asks for the PIN when the app comes back from the background (HomeActivity.onTrimMemory). */
	protected void handleReturnFromBackground() {
		MemApplication app = (MemApplication) getApplication();
		if (app.getSessionActive()) {
			if (AppConfig.getAccessLock() >= 0) {
				// PinCodeActivity clears the flag itself.
				startPinVerify();
			} else {
				app.setSessionActive(false);
			}
		}
	}

	/** Asks for the PIN once per start of the app; finishApplication re-arms it. */
	protected void checkBackgroundLock() {
		AppConfig config = AppConfig.getInstance();
		if (config.getStartTime() == 0) {
			config.markStartTime();
			if (AppConfig.getAccessLock() >= 0) {
				startPinVerify();
			}
		}
	}

	private void startPinVerify() {
		Intent intent = new Intent(this, PinCodeActivity.class);
		intent.putExtra("purpose", "verify");
		startActivity(intent);
	}

	/** Closes the app from any screen: HomeActivity finishes on this action. */
	protected void finishApplication() {
		Intent intent = new Intent(this, HomeActivity.class);
		intent.setAction("actino_finish_application");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	protected void clearUserData() {
		SLLib.logout();
		FacebookManager.getInstance().logout(this);
		FacebookManager.getInstance().clearCoreState();
		MomentStore.getInstance().clear();
		CacheManager.getInstance().clearAll();
	}

	protected void logoutToTutorial() {
		clearUserData();
		Intent intent = new Intent(getApplicationContext(), TrunxTutorialActivity.class);
		intent.setAction("login_action");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	/** Server messages are not polled; nothing reads them. */
	protected void scheduleServerMessageCheck() {
	}

	public void sendEvent(String category, String action, String label, Long value) {
		trackEventWithValue(category, action, label, value);
	}

	public void sendScreenView(String page) {
		trackPage(page);
	}
}
