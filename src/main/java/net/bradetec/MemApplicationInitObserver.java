/*
 * Finishes application setup once the background native-library init completes: it marks the app
 * ready, then repeats the steps onCreate takes inline when no upgrade is needed. The Observer
 * update callback is left empty.
 */
package net.bradetec;

import java.util.Observable;

import net.bradetec.core.AppConfig;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.util.DateFormatter;

class MemApplicationInitObserver implements InitObserver {
    final MemApplication app;

    MemApplicationInitObserver(MemApplication app) {
        this.app = app;
    }

    @Override
    public void update(Observable observable, Object data) {

    }

    @Override
    public void onInitComplete() {
        app.setReady(true);

        AppConfig.getInstance().init(app.getApplicationContext());
        if (!AccountManager.getInstance().isAccountEmpty()) {
            AppConfig.getInstance().setupStorage();
        }
        DateFormatter.init(app.getApplicationContext());

        MomentStore.getInstance().refreshQuota();
    }
}
