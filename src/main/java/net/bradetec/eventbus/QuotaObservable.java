/*
 * Holds MomentStore's QuotaListener registrations and pushes each new quota object to all of them.
 */
package net.bradetec.eventbus;

import android.database.Observable;

import net.bradetec.model.TrunxQuotaInfo;

class QuotaObservable extends Observable<QuotaListener> {

	final MomentStore store;

	QuotaObservable(MomentStore store) {
		this.store = store;
	}

	public void notifyQuotaChanged(TrunxQuotaInfo newQuota) {
		// Holding the mObservers lock keeps registration from changing the list mid-loop;
		// listeners are called last-registered first.
		synchronized (mObservers) {
			for (int i = mObservers.size() - 1; i >= 0; i--) {
				QuotaListener l = mObservers.get(i);
				l.onQuotaChanged(newQuota);
			}
		}
	}

}
