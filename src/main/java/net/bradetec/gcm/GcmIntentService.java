/*
 * Handles each incoming GCM push on the IntentService worker thread. It logs the extras and turns
 * the "lk" message key and its "la0" to "la2" arguments into localized text. It then either
 * broadcasts that text to the running app or posts a system notification. On API levels above 16,
 * notifications go through sendRichNotification, which collects every message in AppConfig and
 * hands the joined text to NewMessageNotifier; older levels use showNotification with a custom
 * layout. The quotaAlert field carries the quota case from the key lookup to the notification
 * step, and the wakeful intent is completed at the end of onHandleIntent.
 */
package net.bradetec.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Set;

import net.bradetec.HomeActivity;
import net.bradetec.R;
import net.bradetec.core.AppConfig;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.Logger;
import net.bradetec.lib.SLLib;

public class GcmIntentService extends IntentService {
    private NotificationManager notificationManager;
    /**
     * Set by the three quota keys and read when choosing the notification intent. It is reset at
     * the start of each "lk" message and after a notification is posted, so one message's value
     * does not leak into the next.
     */
    private boolean quotaAlert = false;

    public GcmIntentService() {
        super("GcmIntentService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        gcm.getMessageType(intent);
        
        Set<String> keys = extras.keySet();
        
        Logger.info("gcm", "onHandleIntent: keys: " + keys.size());
        for (String key : keys) {
        	Logger.info("gcm", "onHandleIntent: key: " + key + "---- value: " + extras.get(key));
        }

        // "lk" carries the message key used to build the notification text
        if (extras.containsKey("lk")) {
        	String text = "";
        	String lK = extras.getString("lk");
        	quotaAlert = false;

        	// An empty or null key skips both the broadcast and any notification. A key not
        	// matched below leaves text empty: it is still broadcast when the app is in the
        	// foreground, but no notification is posted, since both notification methods ignore
        	// empty text.
        	if (!TextUtils.isEmpty(lK)) {
        		if (lK.equals("push_msg_join_room")) {
        			text = getString(R.string.push_msg_join_room);
        		} else if (lK.equals("push_msg_join_room_one_param")) {
        			// The arguments fill the string resource's format placeholders in order:
        			// one-param keys pass "la0", two-param keys pass "la0" and "la1", and the
        			// three-param key also passes "la2".
        			text = getString(R.string.push_msg_join_room_one_param,
                            extras.getString("la0"));
        		} else if (lK.equals("push_msg_join_room_two_params")) {
        			text = getString(R.string.push_msg_join_room_two_params,
                            extras.getString("la0"), extras.getString("la1"));
        		} else if (lK.equals("push_msg_shared_pix")) {
        			text = getString(R.string.push_msg_shared_pix);
        		} else if (lK.equals("push_msg_shared_pix_one_param")) {
        			text = getString(R.string.push_msg_shared_pix_one_param,
                            extras.getString("la0"));
        		} else if (lK.equals("push_msg_shared_pix_two_params")) {
        			text = getString(R.string.push_msg_shared_pix_two_params,
                            extras.getString("la0"), extras.getString("la1"));
        		} else if (lK.equals("push_msg_shared_pix_three_params")) {
        			text = getString(R.string.push_msg_shared_pix_three_params,
                            extras.getString("la0"), extras.getString("la1"), extras.getString("la2"));
        		} else if (lK.equals("push_msg_close_room")) {
        			text = getString(R.string.push_msg_close_room);
        		} else if (lK.equals("push_msg_close_room_one_param")) {
        			text = getString(R.string.push_msg_close_room_one_param,
                            extras.getString("la0"));
        		} else if (lK.equals("push_msg_close_room_two_params")) {
        			text = getString(R.string.push_msg_close_room_two_params,
                            extras.getString("la0"), extras.getString("la1"));
        		} else if (lK.equals("push_msg_kickout")) {
        			text = getString(R.string.push_msg_kickout);
        		} else if (lK.equals("push_msg_kickout_one_param")) {
        			text = getString(R.string.push_msg_kickout_one_param,
                            extras.getString("la0"));
        		} else if (lK.equals("push_msg_kickout_two_params")) {
        			// no message text for this key
        		} else if (lK.equals("push_msg_quit_room")) {
        			text = getString(R.string.push_msg_quit_room);
        		} else if (lK.equals("push_msg_quit_room_one_param")) {
        			text = getString(R.string.push_msg_quit_room_one_param,
                            extras.getString("la0"));
        		} else if (lK.equals("push_msg_quit_room_two_params")) {
        			text = getString(R.string.push_msg_quit_room_two_params,
                            extras.getString("la0"), extras.getString("la1"));
        		} else if (lK.equals("quota_used_up")) {
        			quotaAlert = true;
        			text = getString(R.string.push_msg_quota_used_up);
        		} else if (lK.equals("quota_almost_up")) {
        			quotaAlert = true;
        			text = getString(R.string.push_msg_quota_almost_up);
        		} else if (lK.equals("quota_increase_by_invitation")) {
        			quotaAlert = true;
        			text = getString(R.string.push_msg_quota_increase_by_invitation_one_param,
                            extras.getString("la0"));
        			// Besides the alert text, an invitation bonus triggers a quota refresh through
        			// SLLib before the message is broadcast or notified.
        			SLLib.refreshUserQuota();
        		}

        		// When the isAppForeground check passes, the app receives the message as a
        		// broadcast instead of a notification; otherwise a notification is posted.
        		if (DateFormatter.isAppForeground(getApplicationContext(), getApplication().getPackageName())) {
        			// in app's scope
        			Intent msgIntent = new Intent("action_receive_gcm_message");
        			msgIntent.putExtra("gcm_mes_type", lK);
        			msgIntent.putExtra("gcm_mes", text);

        			// All original push extras are added after the two fixed keys, so a receiver
        			// sees lk and la0 and the others alongside gcm_mes_type and gcm_mes.
        			msgIntent.putExtras(intent.getExtras());
        			sendBroadcast(msgIntent);
        		} else {
        			// Build.VERSION.SDK is the API level as a string; level 17 and up gets the
        			// stacked rich notification, older levels get the single custom-layout one.
        			if (Integer.parseInt(Build.VERSION.SDK) > 16) {
        				// Quota alerts open HomeActivity with no action or extras, while other
        				// messages carry the "sharedpix_push" action and every push extra.
        				if (quotaAlert) {
        					quotaAlert = false;
        					Intent homeIntent = new Intent(this, HomeActivity.class);
        					sendRichNotification(text, homeIntent);

        				} else {
        					Intent homeIntent = new Intent(this, HomeActivity.class).setAction("sharedpix_push");
        					if (intent.getExtras() != null) {
        						homeIntent.putExtras(intent.getExtras());
        					}
        					sendRichNotification(text, homeIntent);
        				}
        			} else {
        				showNotification(text, intent);
        			}

        			quotaAlert = false;
        		}

        	}


        }
        // Called after all branches, so the wake lock taken when the service was started wakefully
        // is released whatever the message was.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Adds text to the message list kept in AppConfig, joins the whole list one message per line,
     * and posts it through NewMessageNotifier with the list length as the count. For example,
     * stored "A" and "B" build "A\nB\n", and dropping the last character gives "A\nB" with count
     * 2. Any exception is printed, and no notification is posted for that push.
     */
    private void sendRichNotification(String text, Intent intent) {
        try{
            // Added before wrapping, so the opened activity receives it among its extras.
            intent.putExtra("source", "remote_notification");

            Logger.info("rich", "sendRichNotification : " + text);


            // Empty text, such as from an unmatched key, posts nothing and leaves the stored list
            // unchanged.
            if(!TextUtils.isEmpty(text)) {

                AppConfig.getInstance().appendGcmMessage(text);
                String[] messageList = AppConfig.getInstance().getGcmMessages();

                StringBuffer stringBuffer = new StringBuffer();
                for (int i = 0; i < messageList.length; i++) {
                    stringBuffer.append(messageList[i]).append("\n");
                }

                String strTemp = stringBuffer.toString();
                String msgText  = strTemp.substring(0, strTemp.length()-1);


                // Request code 0 with FLAG_UPDATE_CURRENT makes each push replace the extras of
                // the previous pending intent, so a tap opens HomeActivity with the latest
                // message's extras.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // Swiping the notification away starts ClearNotificatonService, which empties the
                // stored list; request code 1 keeps this pending intent apart from the content
                // intent.
                PendingIntent dismissIntent = PendingIntent.getService(this, 1,new Intent(this, ClearNotificatonService.class),PendingIntent.FLAG_UPDATE_CURRENT);

                NewMessageNotifier.showNewMessage(getApplicationContext(),
                        msgText,messageList.length,
                        contentIntent, dismissIntent);

            }


        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Path for API 16 and below: shows only the current message text in the gcm_notification
     * layout, with sound, under notification id 1, so each push replaces the previous one rather
     * than stacking.
     */
    private void showNotification(String text, Intent intent) {
        if (!TextUtils.isEmpty(text)) {

            intent.putExtra("source", "remote_notification");

            notificationManager = (NotificationManager)
                    this.getSystemService(Context.NOTIFICATION_SERVICE);

            RemoteViews contentView=new RemoteViews(getPackageName(), R.layout.gcm_notification);

            contentView.setTextViewText(R.id.content, text);

            // create a pending intent, so the notification opens HomeActivity
            Intent _intent = new Intent (this, HomeActivity.class).setAction("sharedpix_push");
            // Copies every extra of the push intent, including the source tag just added, into a
            // new HomeActivity intent with the sharedpix_push action.
            _intent.putExtras(intent.getExtras());
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, _intent, 0);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.elm_app_icon).setContent(contentView)
                    .setContentIntent(contentIntent);
            mBuilder.setDefaults(Notification.DEFAULT_SOUND);

            Notification notification = mBuilder.build();
            // Auto-cancel removes the notification once it is tapped.
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            notificationManager.notify(1, notification);
        }
    }
}
