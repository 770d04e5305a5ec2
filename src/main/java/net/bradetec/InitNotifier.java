/*
 * Notifies each registered InitObserver, newest first, when InitTask finishes.
 */
package net.bradetec;

import android.database.Observable;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Tells every InitObserver, newest registration first, that InitTask has finished.
 */
class InitNotifier extends Observable<InitObserver> {

    final InitTask task;

    InitNotifier(InitTask task) {
        this.task = task;
    }

    public void notifyInitComplete() {
        ArrayList<InitObserver> copy;
        // The list is copied under the Observable lock, so callbacks run outside it and observers
        // may unregister while being notified.
        synchronized (mObservers) {
            copy = new ArrayList<InitObserver>(mObservers);
        }
        Collections.reverse(copy);
        for (InitObserver o : copy) {
            o.onInitComplete();
        }
    }
}
