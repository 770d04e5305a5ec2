/*
 * Single shared holder of the last share target list and the loader producing it. loadTargets
 * needs setContext first, starts a load if none is running, and immediately returns the current,
 * possibly stale, list; fresh results reach the listener when the loader delivers.
 */
package net.bradetec.core;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

public class ShareTargetManager  {
	
	private static ShareTargetManager instance;
	
    private Context context;
    ArrayList<ShareTarget> targets;
    ShareTargetLoader loader;
    public ShareTargetListener listener;
    
    private ShareTargetManager() {
    	targets = new ArrayList<ShareTarget>(10);
    }
	
	public static ShareTargetManager getInstance() {
		if(instance == null) {
			instance = new ShareTargetManager();
		}
		return instance;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	private void startLoad(Context context, String type, boolean isMultiImage) {
		// A call made while a loader runs is dropped, even if its type or multiple-share flag
		// differs.
		if(loader == null) {
			loader = new ShareTargetLoader(this, context, isMultiImage);
			loader.execute(new String[] { type });
		}
	}
	
	public ArrayList<ShareTarget> loadTargets(String type, boolean isMultiImage) {
		if(context == null || TextUtils.isEmpty(type)) return null;
		
		startLoad(context, type, isMultiImage);
		
		return targets;
	}
	
	public void load(String type) {
		loadTargets(type, false);
	}
	
	
    void iterateTargets(String type, ArrayList<ShareTarget> list) {
        for (ShareTarget target : list) {
        }
    }

    public void setListener(ShareTargetListener l) {
    	listener = l;
    }

}
