/*
 * Keeps media import running: it watches the image and video MediaStore tables and starts a
 * MediaQuery import when they change or when the service is started. Bursts of change
 * notifications are collapsed into one import, run 800 ms after the last change. While the service
 * exists it turns on MemApplication notifications. When destroyed, it stops importing, drops its
 * observer and any pending import, and starts itself again if AppConfig allows import and
 * restarting.
 */
package net.bradetec;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;

import net.bradetec.core.AppConfig;
import net.bradetec.eventbus.MediaQuery;
import net.bradetec.util.Logger;

public class ImportService extends Service {
    private ContentObserver contentObserver;
    private Handler observerHandler;

    @Override
    public IBinder onBind(Intent arg0) {
        Logger.info("ImportService", "onBind");
        // Binding is not supported; the service runs only through startService.
        return null;
    }
    
    @Override
    public void onCreate() {
    	Logger.info("ImportService", "onCreate");
        registerObservers();

		MemApplication app = (MemApplication) getApplication();
		app.setNotifyEnabled(true);
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.info("ImportService", "onStartCommand : " + (intent != null ? intent.getAction() : "null"));
		MediaQuery.getInstance().startImport();
        // Returns Service's default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Logger.info("ImportService", "onDestroy is working");
        super.onDestroy();
        MediaQuery.getInstance().stopImport();
        unregisterObserver();

		boolean isImportPermission = AppConfig.getInstance().isImportPermission();
		boolean isRestartImportService = AppConfig.getInstance().isRestartImportService();
		if (isImportPermission && isRestartImportService) {
			// Relaunches the service right after it is destroyed whenever both settings allow it.
			startService(new Intent(this, ImportService.class));
		}
		
		MemApplication app = (MemApplication) getApplication();
		app.setNotifyEnabled(false);
    }

    private void registerObservers() {
        // Any earlier observer is removed first, so that repeated calls do not register twice.
        unregisterObserver();
        // Created on the thread running onCreate, so imports triggered by changes run on that
        // thread's looper.
        observerHandler = new Handler();
        contentObserver = new ContentObserver(null) {
            private Runnable callback = new Runnable() {
                @Override
                public void run() {
                	Logger.debug("ImportService", "try import all pics");
                	MediaQuery.getInstance().startImport();
                }
            };

            @Override
            public void onChange(boolean selfChange) {
            	Logger.debug("ImportService", "onChange selfChange=" + selfChange);
                // Each change cancels the pending import and reschedules it; changes at 0, 300 and
                // 600 ms give one import at 1400 ms.
                observerHandler.removeCallbacks(callback);
                observerHandler.postDelayed(callback, 800);
            }
        };
        ContentResolver resolver = getApplicationContext().getContentResolver();
        resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
        resolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, contentObserver);
        resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
        resolver.registerContentObserver(MediaStore.Video.Media.INTERNAL_CONTENT_URI, true, contentObserver);
    }

    private void unregisterObserver() {
        if (contentObserver != null) {
            getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
            // Pending delayed imports are dropped along with the observer.
            observerHandler.removeCallbacksAndMessages(null);
            contentObserver = null;
        }
    }
}
