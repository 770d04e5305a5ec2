/*
 * Started through the rich notification's delete intent, it empties the GCM message list held by
 * AppConfig and then stops itself, so the next rich notification starts from an empty list.
 */
package net.bradetec.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import net.bradetec.core.AppConfig;
import net.bradetec.util.Logger;

public class ClearNotificatonService extends Service {
    @Override
    public void onCreate() {
    	super.onCreate();
    	Logger.info("service", "onCreate is working");
    }    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	AppConfig.getInstance().clearGcmMessages();
        // The service stops right after clearing because it has no further work and accepts no
        // binding.
        stopSelf();//stop service
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
    
    @Override
    public void onDestroy () {
    	Logger.info("service", "onDestroy is working ");
    	super.onDestroy();
    }
}
