/*
 * Callback that receives the new TrunxQuotaInfo when MomentStore accepts a quota update.
 */
package net.bradetec.eventbus;

import java.util.Observer;

import net.bradetec.model.TrunxQuotaInfo;

public interface QuotaListener extends Observer {
	public void onQuotaChanged(TrunxQuotaInfo quotaInfo);
}
