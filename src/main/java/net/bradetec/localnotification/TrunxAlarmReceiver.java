/*
 * Runs a chain of reminder notifications. scheduleNotification sets an alarm for index 0, and each
 * firing reads the stored texts, posts the one at its index and sets an alarm for the next index,
 * carrying the delay forward in the intent extras. The chain ends when the pref is empty, the
 * index passes the last text or the JSON cannot be read.
 */
package net.bradetec.localnotification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import net.bradetec.R;
import net.bradetec.ui.SplashActivity;

/**
 * Local reminders after sign-up. Each alarm posts the next text of the "push_notifications" pref
 * ({"notifications":[first, second, third]}) and sets the alarm for the one after it, with the
 * same delay.
 */
public class TrunxAlarmReceiver extends BroadcastReceiver {

	private static final String EXTRA_INDEX = "notification_index";
	private static final String EXTRA_DELAY = "notification_delay";

	public static void scheduleNotification(Context context, long delayMs) {
		schedule(context, delayMs, 0);
	}

	static void schedule(Context context, long delayMs, int index) {
		Intent intent = new Intent(context, TrunxAlarmReceiver.class);
		intent.putExtra(EXTRA_INDEX, index);
		intent.putExtra(EXTRA_DELAY, delayMs);
		// One pending reminder at a time: a new sign-up replaces the running series.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP counts from wall-clock time and wakes the device; for example, a delay of
		// 86400000 ms fires one day after scheduling.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pending);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int index = intent.getIntExtra(EXTRA_INDEX, 0);
		// The texts are read again at each firing, so a pref updated mid-series changes the later
		// reminders.
		String stored = PreferenceManager.getDefaultSharedPreferences(context).getString("push_notifications", null);
		if (TextUtils.isEmpty(stored)) {
			return;
		}
		try {
			JSONArray texts = new JSONObject(stored).getJSONArray("notifications");
			if (index >= texts.length()) {
				return;
			}
			showReminder(context, texts.getString(index));
			if (index + 1 < texts.length()) {
				// Falls back to 604800000 ms (7 days) if the delay extra is missing. With three
				// texts, index 0 posts and schedules 1, index 1 posts and schedules 2, and index 2
				// posts and schedules nothing.
				schedule(context, intent.getLongExtra(EXTRA_DELAY, 604800000L), index + 1);
			}
		} catch (Exception e) {
			// A malformed pref or a missing notifications array ends the series here.
			e.printStackTrace();
		}
	}

	private void showReminder(Context context, String text) {
		// SplashActivity counts starts whose "source" is "remote_notification".
		Intent open = new Intent(context, SplashActivity.class);
		open.putExtra("source", "remote_notification");
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT keeps the open intent's extras current.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 2, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String title = context.getString(R.string.app_name);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setDefaults(Notification.DEFAULT_SOUND)
				.setSmallIcon(R.drawable.elm_app_icon)
				.setContentTitle(title)
				.setContentText(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text).setBigContentTitle(title))
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed tag and id make each reminder replace the previous one if it is still shown.
		nm.notify("LocalReminder", 0, builder.build());
	}
}
