/*
 * Holds storage quota, usage, invitation and subscription data, logging quota and usage on every
 * construction. The no-argument form fills -1 for quota, invites and usage, which isValid treats
 * as invalid; equalQuota and isExceedQuota look only at the limit, usage and unlimited flag.
 */
package net.bradetec.model;

import net.bradetec.util.Logger;

public class TrunxQuotaInfo {
	public long quota;
	public long used;
	public int numOfInvited;
	public boolean isUnlimited;
	public int countOfSubscription;
	public int planOfSubscription;
	public int platformOfSubscription;
	public long expireTimeofSubscription;

	public static TrunxQuotaInfo createInstance(long quota, int numOfInvited, long used,
			boolean isUnlimited, int countOfSubscription, int planOfSubscription,  int platformOfSubscription, long expireTimeofSubscription) {
		return new TrunxQuotaInfo(quota, numOfInvited, used, isUnlimited, countOfSubscription,
				planOfSubscription, platformOfSubscription, expireTimeofSubscription);
	}

	public TrunxQuotaInfo() {
		this(-1, -1, -1, false, 0, 0, 0, 0);
	}

	private TrunxQuotaInfo(long quota, int numOfInvited, long used,
			boolean isUnlimited, int countOfSubscription, int planOfSubscription,  int platformOfSubscription, long expireTimeofSubscription) {
		this.quota = quota;
		this.numOfInvited = numOfInvited;
		this.used = used;
		this.isUnlimited = isUnlimited;
		this.countOfSubscription = countOfSubscription;
		this.planOfSubscription = planOfSubscription;
		this.platformOfSubscription = platformOfSubscription;
		this.expireTimeofSubscription = expireTimeofSubscription;
		Logger.info("quota", "quota is : " + quota + " used: " + used);
	}

	/**
	 * Ignores invitation and subscription fields.
	 */
	public boolean equalQuota(TrunxQuotaInfo info) {
		if (info.isUnlimited == this.isUnlimited && info.used == this.used
				&& info.quota == this.quota)
			return true;

		return false;
	}

	public boolean isValid() {
		// Requires a positive quota and non-negative usage; e.g. the -1 defaults fail both tests.
		if (quota > 0 && used >= 0)
			return true;
		else
			return false;
	}

	public boolean isExceedQuota() {
		// An unlimited plan never exceeds; otherwise using exactly the quota still counts as
		// within it.
		if (isUnlimited)
			return false;
		else
			return (used > quota);
	}
}
