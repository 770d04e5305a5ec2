/*
 * Broadcast receiver that ignores the intent's contents and starts the import service through
 * ImportServiceControl when two conditions hold.
 */
package net.bradetec.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.bradetec.MemApplication;
import net.bradetec.util.Logger;

public class CameraEventReciver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean notifyStart = ((MemApplication) context.getApplicationContext()).getNotifyEnabled();
		Logger.info("ImportService", "onReceive is working start: "+ notifyStart);

			// The service starts only when the application's notify flag is off and AppConfig
			// grants import permission.
			if (!notifyStart && net.bradetec.core.AppConfig.getInstance().isImportPermission()) {
				net.bradetec.util.ImportServiceControl.startImportService(context);
			}
	}

}
