/*
 * Background task that finds activities able to receive ACTION_SEND, or ACTION_SEND_MULTIPLE, for
 * a given MIME type and keeps only those whose package appears in the share_choices resource
 * array. Its result is written into the owning ShareTargetManager's targets field and the
 * manager's listener is notified. The manager's loader field is then cleared so another load may
 * begin. The context is held weakly, so a collected context gives a null result.
 */
package net.bradetec.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.bradetec.R;
import net.bradetec.core.cache.CacheTask;

class ShareTargetLoader extends CacheTask {

	private WeakReference<Context> wrc;
	private boolean sendMultiple;
	final ShareTargetManager manager;
	
	public ShareTargetLoader(ShareTargetManager manager, Context context, boolean sendMultiple) {
		this.manager = manager;
		wrc = new WeakReference<Context>(context);
		this.sendMultiple = sendMultiple;
	}
	
	// Keeps the configured share choices, in their configured order, that can handle the intent
	private ArrayList<ShareTarget> queryTargets(Context context, String type) {
		PackageManager packageManager = context.getPackageManager();
		Intent shareIntent = new Intent();
		shareIntent.setAction(sendMultiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
		shareIntent.setType(type);
		List<ResolveInfo> resList = null;
		resList = packageManager.queryIntentActivities(shareIntent, 0);
		String[] targets = context.getResources().getStringArray(R.array.share_choices);
		ArrayList<ShareTarget> list = new ArrayList<ShareTarget>(targets.length);

		// The outer loop runs over the configured packages, which keeps the resource order; a
		// package with several matching activities adds one entry for each.
		for(String t: targets) {
			for (ResolveInfo res: resList) {
				if(t.equals(res.activityInfo.packageName)) {
					ShareTarget target = new ShareTarget();
					target.setPackageName(res.activityInfo.packageName);
					target.setLauncherClassName(res.activityInfo.name);
					CharSequence appName = res.loadLabel(packageManager);
					target.setAppName(appName.toString());
                    target.setIcon(res.loadIcon(packageManager));
                    list.add(target);
				}
			}
		}
		
		manager.iterateTargets(type, list);
		return list;
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		return loadTargets((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverTargets((ArrayList<ShareTarget>) result);
	}
	
	protected ArrayList<ShareTarget> loadTargets(String... params) {
		ArrayList<ShareTarget> data = null;
		String type = params[0];
		// An empty type returns null, which deliverTargets still passes to the listener.
		if(TextUtils.isEmpty(type)) return data;
		
		Context context =  wrc.get();
		data = context != null ? queryTargets(context, type) : null;
		return data;
    }
	
    protected void deliverTargets(ArrayList<ShareTarget> data) {
        super.onPostExecute(data);
        if (data != null) {

            // The list comparison uses ShareTarget.equals, so a result with the same packages in
            // the same order counts as unchanged and neither replaces targets nor notifies the
            // listener.
            if (!data.equals(manager.targets)) {
            	manager.targets = data;
                if (manager.listener != null) {
                	manager.listener.onTargetsLoaded(manager.targets);
                }
            }
        } else {
        	manager.targets = data;
            if (manager.listener != null) {
            	manager.listener.onTargetsLoaded(manager.targets);
            }
        }
        // This runs on every delivery; without it startLoad would never start another loader.
        manager.loader = null;
    }

}
