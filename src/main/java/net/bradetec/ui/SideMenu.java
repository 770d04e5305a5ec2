/*
 * Drawer panel that inflates its layout and adds one SideMenuItemView per menuItems row. It shows
 * the avatar, the name, a quota line and an upload status bar, with data taken from the
 * MomentStore singleton. refreshMenu registers upload and quota listeners and asks the store to
 * refresh, and onPullIn removes those listeners, so the two are meant to be called as a pair.
 * Profile views and menu rows share one click listener that starts an activity through the
 * Activity given to setActivity and logs an analytics event. Clicks call that Activity without a
 * null check, so setActivity must come first.
 */
package net.bradetec.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Observable;

import net.bradetec.AccountManager;
import net.bradetec.HomeActivity;
import net.bradetec.R;
import net.bradetec.analytics.Analytics;
import net.bradetec.core.AppConfig;
import net.bradetec.eventbus.MomentListenerAdapter;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.eventbus.QuotaListener;
import net.bradetec.model.TrunxQuotaInfo;
import net.bradetec.util.BitmapUtils;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.FontUtils;
import net.bradetec.util.Logger;

public class SideMenu extends FrameLayout {
    /**
     * Only setActivity assigns this field; the constructors never set it.
     */
    Activity activity;
    private TextView uploadLabel;
    private ImageView uploadArrow;
    private LinearLayout menuContainer;
    private ImageView avatarView;
    private TextView nameView;
    private TextView quotaView;
    

    private View uploadStatusBar;

    // Each row: item id, label, icon
    private int menuItems[][] = {
            { R.string.account, R.string.account, R.drawable.sidemenu_elem_account },
            { R.string.side_menu_synced_accounts, R.string.side_menu_synced_accounts, R.drawable.sidemenu_elem_link },
            { R.string.side_menu_clean_up_phone, R.string.side_menu_clean_up_phone, R.drawable.sidemenu_elem_broom },
            { R.string.setting, R.string.setting, R.drawable.sidemenu_elem_settings },
            { R.string.messages, R.string.messages, R.drawable.sidemenu_elem_messages },
            { R.string.about, R.string.about, R.drawable.sidemenu_elem_about },
    };

    public SideMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public SideMenu(Context context, AttributeSet attrs) {
        // The two-argument constructor passes -1 as the default style.
        this(context, attrs, -1);
    }
    /**
     * The activity is passed only as the Context; setActivity is still needed before clicks work.
     */
    public SideMenu(Activity activity){
    	this(activity, null);
    }

    public void setActivity(Activity activity){
    	this.activity = activity;
    }
    
    private void updateName() {
        // An empty real name shows a dimmed prompt in the light font; otherwise the name appears
        // larger, in purple and semibold.
        String name = AccountManager.getInstance().getCurrentAccount().realName;
        if (name.isEmpty()) {
            nameView.setTextSize(19);
            nameView.setTextColor(0x99999999);
            nameView.setText(getContext().getString(R.string.add_your_name));
            nameView.setTypeface(FontUtils.proximaLight());
        } else {
            nameView.setTextSize(23);
            nameView.setTextColor(0xff5b2e91);
            nameView.setText(name);
            nameView.setTypeface(FontUtils.proximaSemibold());
        }
    }
    
    private void initViews() {
        inflate(getContext(), R.layout.side_menu_layout, this);

        // Tapping the shadow area closes the drawer through the host HomeActivity.
        findViewById(R.id.shadow).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onShadowClick();
            }
        });

        uploadLabel = (TextView) findViewById(R.id.uploadLable);
        uploadLabel.setTypeface(FontUtils.proximaSemibold());
        uploadLabel.setTextSize(17);

        uploadArrow = (ImageView) findViewById(R.id.uploadArrow);
        menuContainer = (LinearLayout) findViewById(R.id.container);

        avatarView = (ImageView)findViewById(R.id.avatar);

        nameView = (TextView)findViewById(R.id.name);
        nameView.setOnClickListener(clickListener);
        nameView.setTextSize(23);
        nameView.setTypeface(FontUtils.proximaSemibold());
        
        quotaView = (TextView)findViewById(R.id.viewprofile);
        quotaView.setTextSize(19);
        quotaView.setTypeface(FontUtils.proximaLight());
        quotaView.setOnClickListener(clickListener);
        
        avatarView.setOnClickListener(clickListener);

        // The panel itself also uses the shared listener; the switch there reacts only to the ids
        // it lists.
        setOnClickListener(clickListener);
        uploadStatusBar = findViewById(R.id.uploadingstatusbar);

        // Each row passes its first column as the item id. The badge lookup and the click switch
        // then match on those string resource values as view ids.
        for (int i = 0; i < menuItems.length; i++) {
            SideMenuItemView smi = new SideMenuItemView(this, getContext());
            smi.setup(menuItems[i][0], menuItems[i][1], menuItems[i][2], clickListener);
            menuContainer.addView(smi);
        }

        // Fills the panel once from the store's current state, before any listener is registered.
        updateAvatar();
        updateUploadingState();
        updateName();
    }
    

    public void refresh() {
    	refreshMenu(true);
    }
    
    public void refreshMenu(boolean isResume) {
        Analytics.getInstance().trackScreen("Menu Page");
        // When the stored flag is set on resume, logoutNone runs once and the flag is cleared, so
        // later refreshes skip it.
        if (isResume && AppConfig.getInstance().getBooleanPref("show_sidemenu_user_experience") == true) {
            ((HomeActivity)activity).logoutNone();
            AppConfig.getInstance().setBooleanPref("show_sidemenu_user_experience", false);
        }
        
        // These registrations are removed in onPullIn.
        MomentStore.getInstance().addMomentListener(uploadListener);
        MomentStore.getInstance().addQuotaListener(quotaListener);
        // The refresh calls return before new data arrives; fresh figures reach the panel through
        // the listeners registered above.
        MomentStore.getInstance().refreshQuota();
        MomentStore.getInstance().refreshTotalStat();
        updateName();
        updateUploadingState();
        updateAvatar();
        updateNewNotificationBadge();
    }
    
    public void onPullIn() {
    	Logger.info("sidemenu", "onPullIn is working");
        MomentStore.getInstance().removeMomentListener(uploadListener);
        MomentStore.getInstance().removeQuotaListener(quotaListener);
    }

    public void updateNewNotificationBadge() {
        // The account row shows a red badge only when the quota is exceeded; -1 with INVISIBLE
        // hides it otherwise.
        SideMenuItemView smi = (SideMenuItemView)menuContainer.findViewById(R.string.account);
        if (smi != null) {
            if (MomentStore.getInstance().isQuotaExceeded() == true) {
                smi.setNotification(R.drawable.sidemenu_elem_new_notification_red, View.VISIBLE);
            } else {
                smi.setNotification(-1, View.INVISIBLE);
            }
        }
    }

    final void updateUploadingState() {
    	Logger.info("sidemenu", "updateUploadingState is working");
        // A count of -1 is shown as "checking". Precedence is: exceeded quota, then -1, then 0
        // (split on import permission), then any other count.
        int count = MomentStore.getInstance().getTotalStat().getUnuploadedPhotoCount();
        if (MomentStore.getInstance().isQuotaExceeded() == true) {
            uploadLabel.setText(getResources().getString(R.string.sidemenu_upload_status_exceed_quota));
            uploadStatusBar.setBackgroundColor(0xffff0000);
            uploadArrow.setVisibility(VISIBLE);
            uploadArrow.setImageResource(R.drawable.sidemenu_elem_cross);
        } else {
        	if(count == -1) {
                uploadLabel.setText(getResources().getString(R.string.checking));
            	uploadArrow.setVisibility(VISIBLE);
                // While checking, the arrow is cleared and the status bar keeps its previous
                // background.
                uploadArrow.setImageDrawable(null); 
        	} else {
	        	if(count == 0) {
                    if (AppConfig.getInstance().isImportPermission() == true) {
                        uploadLabel.setText(getResources().getString(R.string.options_finish_uploading));
                        uploadStatusBar.setBackgroundResource(R.drawable.sidemenu_elem_status_complete);
                        uploadArrow.setVisibility(VISIBLE);       
                        uploadArrow.setImageResource(R.drawable.sidemenu_elem_check);
                    } else {
                        uploadLabel.setText(getResources().getString(R.string.sidemenu_upload_status_can_not_access_gallery));
                        uploadStatusBar.setBackgroundColor(0xffff0000);
                        uploadArrow.setVisibility(VISIBLE);
                        uploadArrow.setImageResource(R.drawable.sidemenu_elem_cross);
                    }
		        } else {
		        	// The pending photo count is formatted into the uploading message.
		        	uploadLabel.setText(getResources().getString(R.string.sidemenu_uploading_status, count));
		        	uploadStatusBar.setBackgroundResource(R.drawable.sidemenu_elem_status_uploading);
		            uploadArrow.setImageResource(R.drawable.sidemenu_uploading_arrow);
		            uploadArrow.setVisibility(VISIBLE);     
		        }
        	}
        }
    }

    final void updateQuota() {
        TrunxQuotaInfo quotaInfo = MomentStore.getInstance().getQuotaInfo();
        // Combines the used size, formatted by DateFormatter, with the store's own quota text.
        String leftQuotaText = getContext().getString(R.string.sidemenu_quota_format,
                DateFormatter.formatSize(quotaInfo.used), MomentStore.getInstance().getQuotaText(getContext()));
        quotaView.setText(leftQuotaText);
    }
    
    /**
     * Stats changes from the store only refresh the upload status bar.
     */
    private MomentListenerAdapter uploadListener = new MomentListenerAdapter() {
        @Override
        public void onStatsChanged() {
            updateUploadingState();
        }
    };

    private QuotaListener quotaListener = new QuotaListener() {
    	
        @Override
        public void onQuotaChanged(TrunxQuotaInfo quotaInfo) {
            updateQuota();
        }

		// The Observer callback does nothing here; quota updates arrive through onQuotaChanged.
		@Override
		public void update(Observable observable, Object data) {
			
		}
    };

    /**
     * The avatar is reloaded only when the top-bar refresh flag is set; name, upload status and
     * badge are updated on every resume.
     */
    public void onActivityResume() {
    	Logger.info("avatar", "onActivityResume " + AppConfig.getInstance().isHomeTopBarRefresh());
        if (AppConfig.getInstance().isHomeTopBarRefresh()) {
        	updateAvatar();
        }
        updateName();
        updateUploadingState();
        updateNewNotificationBadge();
    }

    private void updateAvatar(){
    	int avatarSize = getResources().getDimensionPixelSize(R.dimen.sidemenu_avatar_inner_radius);
        int loopSize = getResources().getDimensionPixelSize(R.dimen.sidlemenu_loop_width);
        final Drawable drawable;

        // A null crop result falls back to the placeholder avatar drawable.
        Bitmap avatar = BitmapUtils.loadCroppedPhoto(avatarSize, loopSize);
        if (avatar != null) {
            drawable = new BitmapDrawable(getResources(), avatar);
        } else {
            drawable = getResources().getDrawable(R.drawable.sidemenu_elem_placeholder_avatar);
        }
        avatarView.setImageDrawable(drawable);
    }

    
    /**
     * Field initializers run right after the super constructor returns and before initViews, so
     * this listener already exists when initViews attaches it.
     */
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
        	// The account row, avatar, name and quota line all open the profile; each other menu
        	// row opens its own screen.
        	switch(v.getId()){
        	case R.string.account:
        	case R.id.avatar:
        	case R.id.name:
        	case R.id.viewprofile:
        	{
        		Intent intent = new Intent(getContext(), TrunxProfileActivity.class);
        		activity.startActivity(intent);
        		Analytics.getInstance().trackEventWithValue("GoToProfile", "MenuProfileBtn_Clicked", "Go to profile page", null);
        		break;
        	}
        	case R.string.setting:
        	{
        		Intent intent = new Intent(getContext(), TrunxSettingActivity.class);
        		activity.startActivity(intent);
        		Analytics.getInstance().trackEventWithValue("GoToSettings", "MenuSettingsBtn_Clicked", "Go to settings page", null);
	        	break;	
        	}
        	case R.string.messages:
        	{
        		Intent intent = new Intent(getContext(), TrunxMessagesActivity.class);
        		activity.startActivity(intent);
                Analytics.getInstance().trackEventWithValue("GoToMessagePage", "MenuGotoMessageBtn_Clicked", "Go to message page", null);
	        	break;	  
        	}
        	case R.string.about:
        	{
        		Intent intent = new Intent(getContext(), TrunxAboutActivity.class);
        		activity.startActivity(intent);
                Analytics.getInstance().trackEventWithValue("GoToAbout", "MenuAboutBtn_Clicked", "Go to about page", null);
	        	break;	  
        	}
        	case R.string.side_menu_synced_accounts:
        	{	
        		Intent intent = new Intent(getContext(), TrunxSyncAccountsActivity.class);
        		activity.startActivity(intent);  		
                Analytics.getInstance().trackEventWithValue("GoToSyncedAccount", "MenuSyncedAccountBtn_Clicked", "Go to synced account page", null);
	        	break;	   		
        	}
        	case R.string.side_menu_clean_up_phone:
        	{
        		Intent intent = new Intent(getContext(), TrunxCleanUpPhoneActivity.class);
        		activity.startActivity(intent);
                Analytics.getInstance().trackEventWithValue("GoToCleanMyPhonePage", "MenuGotoCleanMyPhoneBtn_Clicked", "Go to clean my phone page", null);
	        	break;	   		
        	}
        	}
        }
    };

    final void onShadowClick() {
        // With no activity set, tapping the shadow does nothing.
        if (activity != null) {  
            ((HomeActivity)activity).closeDrawer();
    	}
    }
}
