package net.bradetec.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.Toast;

import java.util.Observable;

import net.bradetec.CameraPickerActivity;
import net.bradetec.HomeActivity;
import net.bradetec.MemApplication;
import net.bradetec.R;
import net.bradetec.core.AppConfig;
import net.bradetec.core.CoreMessageHandler;
import net.bradetec.core.StateObserver;
import net.bradetec.core.cache.CacheManager;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.eventbus.QuotaListener;
import net.bradetec.extras.facebook.FacebookManager;
import net.bradetec.lib.SLLib;
import net.bradetec.model.ServerMessage;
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

	// Core 21 / 26: the native side's automatic sign-in failed (password changed, social sign-in expired); core 201:
	// server messages arrived in MomentStore's queue.
	private final StateObserver stateObserver = new StateObserver() {
		@Override
		public void onRefresh() {
			Toast.makeText(TrunxBaseActivity.this, R.string.login_wrong_password, Toast.LENGTH_LONG).show();
			logoutToTutorial();
		}

		@Override
		public void onLoadStarted() {
		}

		@Override
		public void onLoadFinished() {
			logoutToTutorial();
		}

		@Override
		public void update(Observable observable, Object data) {
			showServerMessage();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MomentStore.getInstance().addQuotaListener(quotaListener);
		CoreMessageHandler.getInstance().addObserver(stateObserver);
		showServerMessage();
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
		CoreMessageHandler.getInstance().removeObserver(stateObserver);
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

	/**
	 * Asks for the PIN when the app comes back from the background (HomeActivity.onTrimMemory); with "start with
	 * camera" on, the camera opens (after the PIN screen hands over, or at once without a PIN).
	 */
	protected void handleReturnFromBackground() {
		MemApplication app = (MemApplication) getApplication();
		if (app.getSessionActive()) {
			if (AppConfig.getAccessLock() >= 0) {
				// PinCodeActivity clears the flag itself.
				startPinVerify();
			} else {
				app.setSessionActive(false);
				if (AppConfig.isCameraMode()) {
					startActivity(new Intent(this, CameraPickerActivity.class).setAction("come_from_backgound"));
				}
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

	/** Server messages are not polled: they arrive as core 201 (stateObserver). */
	protected void scheduleServerMessageCheck() {
	}

	/**
	 * Shows the next queued server message and takes it from the queue: a short one as a toast, the others in a
	 * dialog whose OK opens the message's link; reading and upgrading ones can't be put off.
	 */
	private void showServerMessage() {
		Message next = MomentStore.getInstance().peekMessage();
		if (next == null) {
			return;
		}
		final ServerMessage message = (ServerMessage) next.obj;
		MomentStore.getInstance().removeServerMessage(message);
		int action = message.getAction();
		if (action == ServerMessage.ACTION_SHOW_SHORTLY) {
			Toast.makeText(this, message.getMessage(), Toast.LENGTH_LONG).show();
		} else if (action >= ServerMessage.ACTION_ENFORCE_READING && action <= ServerMessage.ACTION_ENFORCE_UPGRADING) {
			boolean later = action == ServerMessage.ACTION_UPGRADE_NEXT_TIME;
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message.getMessage())
					.setCancelable(later).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!TextUtils.isEmpty(message.getUrl())) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message.getUrl())));
							}
						}
					});
			if (later) {
				builder.setNegativeButton(R.string.later, null);
			}
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					showServerMessage();
				}
			}).show();
			return;
		}
		showServerMessage();
	}

	public void sendEvent(String category, String action, String label, Long value) {
		trackEventWithValue(category, action, label, value);
	}

	public void sendScreenView(String page) {
		trackPage(page);
	}
}
