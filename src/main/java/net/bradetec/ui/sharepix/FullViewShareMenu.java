/*
 * Builds a horizontal strip of share targets for a MIME type, ending in a "More" item, plus a
 * second row where callers insert their own items. loadShareMenu registers appListListener with
 * the ShareTargetManager singleton, loads the targets and hands them to receiveShareAppList. That
 * method filters the targets by shareMaxCount and builds one item per target; each item's view id
 * is its index in shareApps. A click goes to the email listener for email or Gmail aliases and to
 * the system-share listener otherwise, and then hideMenu clears the manager listener and hides the
 * parent MenuContainer. Set the listeners and limits before loadShareMenu, because rendering and
 * clicks read them.
 */
package net.bradetec.ui.sharepix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.bradetec.R;
import net.bradetec.core.ShareTarget;
import net.bradetec.core.ShareTargetManager;
import net.bradetec.ui.MenuContainer;
import net.bradetec.util.FontUtils;
import net.bradetec.util.Logger;

public class FullViewShareMenu  extends FrameLayout {
	
	 /**
	  * Holds the current filtered targets. Views in shareContainer map back into this list by view
	  * id, and receiveShareAppList compares each new list against it to avoid a redraw.
	  */
	 ArrayList<ShareTarget> shareApps = new ArrayList<ShareTarget>();
	private LinearLayout shareContainer;
	private LinearLayout customizeContainer;
	private int itemWidth;
	private int itemHeight;
	private int itemMarginRight;
	private View gapView;
	private View systemShareView;
	/**
	 * Both names are read from string resources in the constructor. itemClickListener compares
	 * target aliases against them, and receiveShareAppList compares package names when email is
	 * hidden.
	 */
	String emailPackageName;
	String gmailPackageName;
	private ShareMenuWeakListener appListListener = new ShareMenuWeakListener(this);
	private boolean shouldShowEmail = true;
	OnClickListener emailClickListener;
	OnClickListener systemShareClickListener;
	OnClickListener moreShareClickListener;
	private int shareMode;
	/**
	 * Decides which package names filterShareApps strips. It is zero until setShareLimits is
	 * called, and zero strips nothing.
	 */
	private int shareMaxCount;

	OnClickListener itemClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// The id is the index set in receiveShareAppList. That index still advances past
				// skipped email items, so it maps back to the correct target.
				ShareTarget target = FullViewShareMenu.this.shareApps.get(v.getId());
				// Puts the target on the view so the listener, which receives only the view, can
				// read it.
				v.setTag(target);
				if (emailPackageName.equals(target.getPackageNameAlias()) || gmailPackageName.equals(target.getPackageNameAlias())) {
					if (emailClickListener != null) {
						emailClickListener.onClick(v);
					}
				} else {
					if (systemShareClickListener != null) {
						systemShareClickListener.onClick(v);
					}
				}
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			hideMenu();
		}
	};

	public FullViewShareMenu(Activity c) {
		super(c);
		View.inflate(c, R.layout.share_layout, this);

        itemWidth = getResources().getDimensionPixelSize(R.dimen.share_item_width);
        itemHeight = getResources().getDimensionPixelSize(R.dimen.sharemenu_system_item_height);
        itemMarginRight = getResources().getDimensionPixelSize(R.dimen.share_item_margin_right);
        shareContainer = (LinearLayout) findViewById(R.id.container);
        customizeContainer = (LinearLayout) findViewById(R.id.customizeContainer);
		gmailPackageName = getResources().getString(R.string.share_gmail_package_name);
        emailPackageName = getResources().getString(R.string.share_email_package_name);
        gapView = findViewById(R.id.gap);
		systemShareView = findViewById(R.id.systemshare);
    }
	
	/**
	 * count becomes shareMaxCount, which drives filterShareApps; limit is only stored.
	 */
	public void setShareLimits(int count, int limit) {
		this.shareMaxCount = count;
		this.shareMode = limit;
	}
	
	public void loadShareMenu(String mimeType) {
		loadShareMenu(mimeType, false);
	}
	
	/**
	 * The gap and system-share views are shown again on every load. The listener is registered
	 * before the load and cleared again by hideMenu.
	 */
	public void loadShareMenu(String mimeType, boolean shouldGetEmail) {
    	gapView.setVisibility(View.VISIBLE);
    	systemShareView.setVisibility(View.VISIBLE);
    	ShareTargetManager.getInstance().setListener(appListListener);
		ArrayList<ShareTarget> targets = ShareTargetManager.getInstance().loadTargets(mimeType, shouldGetEmail);
		receiveShareAppList(targets);
	}

	private ArrayList<ShareTarget> filterShareApps(ArrayList<ShareTarget> apps) {
		// Works on a shallow copy, so removals never change the caller's list.
		ArrayList<ShareTarget> categoryApps = (ArrayList) apps.clone();
		if (categoryApps != null) {
			// For example, shareMaxCount 12 strips five names, 9 or 10 strips facebook, twitter
			// and mms, 2 to 8 strips twitter and mms, and 1 or less keeps every target.
			if (shareMaxCount > 10) {
				removeExcludedApps(categoryApps, new int[] { R.string.share_facebook_package_name,
						R.string.share_twitter_package_name,
						R.string.share_email_package_name,
						R.string.share_gmail_package_name,
						R.string.shre_mms_package_name });
			} else if (shareMaxCount > 8) {
				removeExcludedApps(categoryApps,new int[] {
						R.string.share_facebook_package_name,
						R.string.share_twitter_package_name,
						R.string.shre_mms_package_name
				});
			} else if(shareMaxCount > 1){
				removeExcludedApps(categoryApps,new int[] {
						R.string.share_twitter_package_name,
						R.string.shre_mms_package_name
				});
			}
		}
		return categoryApps;
	}

	/**
	 * For each resource id, resolves the package name and removes the first target whose alias
	 * equals it; a second target with the same alias stays. The loops before and after the removal
	 * only log the list.
	 */
	private void removeExcludedApps(ArrayList<ShareTarget> categoryApps, int[] appResIds) {
		if (appResIds.length != 0) {
			for(ShareTarget t : categoryApps){
				Logger.info("mess","----pkName: "+t.getAppName()+" pkname: "+t.getPackageNameAlias());
			}
			for(int appResId : appResIds){
				String pkName = getResources().getString(appResId);
				for(ShareTarget t : categoryApps){
					if(t.getPackageNameAlias().equals(pkName)){
						Logger.info("mess","pkName: "+pkName+" remove: "+categoryApps.remove(t));
						// Leaving the loop right after remove keeps the enhanced for loop from
						// stepping through a list that was just modified.
						break;
					}
				}
			}
			
			for(ShareTarget t : categoryApps){
				Logger.info("mess","*****pkName: "+t.getAppName()+" pkname: "+t.getPackageNameAlias());
			}
		}
	}

    final void receiveShareAppList(ArrayList<ShareTarget> targets) {
		// On null or empty input only a More item is appended; shareApps and the existing views
		// stay as they were.
		if (targets == null || targets.size() == 0) {
            addMoreItem();
			return;
		}
		// Filtering comes before the comparison, so an unchanged filtered list leaves the current
		// views in place.
		targets = filterShareApps(targets);
		if (shareApps != null && shareApps.size() != 0) {
			if (shareApps.equals(targets)) {// list not changed
				return;
			} else { // list changed
				shareApps = targets;
			}
		} else {
            shareApps = targets;
		}
		
		Logger.info("mess", "receiveShareAppList is working");

		shareContainer.removeAllViews();
		if (shareApps != null) {
			for (int i = 0; i < shareApps.size(); i++) {
				String pkg = shareApps.get(i).getPackageName();
				// Email and Gmail targets are skipped by package name while i keeps counting, so
				// view ids still equal indices in shareApps.
				if (!shouldShowEmail) {
					if (pkg.equals(emailPackageName) || pkg.equals(gmailPackageName)) {
						continue;
					}
				}
				View v = View.inflate(getContext(), R.layout.share_item, null);
				v.setId(i);
                TextView name = (TextView) v.findViewById(R.id.name);
				ShareTarget t = shareApps.get(i);
				name.setText(t.getAppName());
        		name.setTypeface(FontUtils.proximaRegular());
        		name.setTextSize(12);
				ImageView icon = (ImageView) v.findViewById(R.id.icon);
				icon.setImageDrawable((t.getIcon()));
				v.setOnClickListener(itemClickListener);
                LinearLayout.LayoutParams lpChild = new LinearLayout.LayoutParams(itemWidth, itemHeight);
                lpChild.rightMargin = itemMarginRight;
                shareContainer.addView(v, lpChild);
			}
		}
		// The More item always ends the strip.
		addMoreItem();
	}
    
	/**
	 * gap is the item width in pixels and marginLeftResId is a dimension resource for the left
	 * margin. The height comes from share_item_height, not the dimension used for share targets.
	 */
	public void addCustomizeItem(int position, int textResId, int imgResId, int gap, int marginLeftResId, OnClickListener listener) {
		View customizeV = View.inflate(getContext(), R.layout.sharemenu_customize_item, null);
		LinearLayout.LayoutParams lpChild = new LinearLayout.LayoutParams(gap, getResources().getDimensionPixelSize(R.dimen.share_item_height));
		lpChild.leftMargin = getResources().getDimensionPixelSize(marginLeftResId);
		TextView lable = (TextView) customizeV.findViewById(R.id.lable);
		lable.setTypeface(FontUtils.proximaRegular());
		lable.setTextSize(12);
		ImageView icon = (ImageView) customizeV.findViewById(R.id.icon);
		lable.setText(textResId);
		icon.setImageResource(imgResId);
		// The caller's listener is wrapped together with this menu instead of being set directly.
		customizeV.setOnClickListener(new FullViewShareMenuClickListener(this, listener));
        addCustomizeView(customizeV, position, lpChild);
    }
	
	/**
	 * position is the child index in customizeContainer, as in ViewGroup.addView, where -1
	 * appends.
	 */
	public void addCustomizeView(View view, int position, LinearLayout.LayoutParams lpChild) {
		customizeContainer.addView(view, position, lpChild);
    }

	
	public void setShouldShowEmail(boolean shouldShow){
		this.shouldShowEmail = shouldShow;
	}
	
	
	/**
	 * getParent is cast directly, so the menu must either sit in a MenuContainer or have no
	 * parent.
	 */
	private MenuContainer getParentContainer() {
		return (MenuContainer) getParent();
	}

	final void hideMenu() {
		// Clears the listener that loadShareMenu registered, before the container is hidden.
		ShareTargetManager.getInstance().setListener(null);
		MenuContainer c = getParentContainer();
		if (c != null) {
			c.hideIfShowing(false);
		}
	}
	
	private void addMoreItem() {
		View v = View.inflate(getContext(), R.layout.share_more_item, null);
        TextView name = (TextView) v.findViewById(R.id.name);
        name.setText(getContext().getString(R.string.more));
		name.setTypeface(FontUtils.proximaRegular());
		name.setTextSize(12);
		ImageView icon = (ImageView) v.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.btn_sharemore_norml);
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no more listener set, the click does nothing and the menu stays open.
				if(moreShareClickListener != null){
					moreShareClickListener.onClick(v);
					hideMenu();
				}
			}
		});
		LinearLayout.LayoutParams lpChild = new LinearLayout.LayoutParams(itemWidth, itemHeight);
		lpChild.rightMargin = itemMarginRight;
		shareContainer.addView(v, lpChild);
	}
	
	public void setEmailClickListener(OnClickListener emailClickListener) {
		this.emailClickListener = emailClickListener;
	}
	
	public void setSystemShareMenuItemClickListener(OnClickListener systemShareClickListener) {
		this.systemShareClickListener = systemShareClickListener;
	}
	
	public void setMoreShareClickListener(OnClickListener moreShareClickListener) {
		this.moreShareClickListener = moreShareClickListener;
	}
}
