/*
 * Runs native library setup off the main thread as one shared AsyncTask. doInBackground calls
 * initLib, which initializes SLLib with the app directory and sets its app config. onPostExecute
 * then runs on the main thread, logs, and tells the registered InitObservers through the notifier.
 * An AsyncTask runs at most once, so execute on the shared instance can be called only once per
 * process.
 */
package net.bradetec;

import android.os.AsyncTask;

import net.bradetec.core.AppConfig;
import net.bradetec.lib.SLLib;
import net.bradetec.util.Logger;

public class InitTask extends AsyncTask<Void, Void, Boolean> {
    private static InitTask instance;
    private InitNotifier notifier = new InitNotifier(this);

    @Override
    protected Boolean doInBackground(Void... arg0) {

        return initLib(arg0);
    }

    private InitTask() {

    }

    public static InitTask getInstance() {
        if (instance == null) {
            instance = new InitTask();
        }

        return instance;
    }

    public void addObserver(InitObserver observer) {
        try {
            this.notifier.registerObserver(observer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onInitFinished(result);
    }

    protected Boolean initLib(Void... params) {
        SLLib.init(AppConfig.appDir);
        SLLib.setAppConfig(AppConfig.deviceIdHash, AppConfig.versionName, 2);
        return null;
    }

    protected void onInitFinished(Boolean result) {
        super.onPostExecute(result);
        Logger.info("lib", "task onPostExecute is working");
        notifier.notifyInitComplete();
    }

}
