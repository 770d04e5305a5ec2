/*
 * Hosts the signed-in home screen: a three-page pager (timeline, calendar, tags), a bottom tab
 * bar, a left drawer side menu and a shared-albums list that is laid over the pager as tab 3.
 * onCreate first sends the user to the splash or tutorial screen when the application is not ready
 * or no account exists; otherwise it shows a one-time upload guide or calls initViews, which wires
 * pages, receivers, listeners, push registration, deep links and invitations. Pending work that
 * arrives through intents or callbacks is held in flags (sharepixPushPending, scrollToTopPending)
 * and carried out later in onResumeFragments or the room listener. Listeners and receivers
 * registered in initViews and onResume are removed in onDestroy and onPause.
 */
package net.bradetec;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue.IdleHandler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.File;
import java.io.IOException;

import net.bradetec.analytics.Analytics;
import net.bradetec.billing.Purchase;
import net.bradetec.billing.TrunxInviteUserActivity;
import net.bradetec.core.AppConfig;
import net.bradetec.core.MediaRecovery;
import net.bradetec.core.cache.CacheManager;
import net.bradetec.core.cache.ImageCache;
import net.bradetec.lib.SLLib;
import net.bradetec.model.OptizePitctureHelper;
import net.bradetec.model.SnsInfo;
import net.bradetec.model.TrunxQuotaInfo;
import net.bradetec.eventbus.MomentListener;
import net.bradetec.eventbus.MomentListenerAdapter;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.ui.GridSizeCalculator;
import net.bradetec.ui.HomeCalendarFragment;
import net.bradetec.ui.HomeTagsFragment;
import net.bradetec.ui.LifeCycleFragment;
import net.bradetec.ui.MenuContainer;
import net.bradetec.ui.SideMenu;
import net.bradetec.ui.SplashActivity;
import net.bradetec.ui.TimelineFragment;
import net.bradetec.ui.TrunxBaseActivity;
import net.bradetec.ui.TrunxFragmentPagerAdapter;
import net.bradetec.ui.TrunxMainMenu;
import net.bradetec.ui.TrunxProfileActivity;
import net.bradetec.ui.TrunxSyncAccountsActivity;
import net.bradetec.ui.TrunxTutorialActivity;
import net.bradetec.ui.UploadMessageGuideFragment;
import net.bradetec.ui.sharepix.SharepixHandler;
import net.bradetec.ui.sharepix.SharepixPositionListener;
import net.bradetec.ui.sharepix.SharepixRoomListFragment;
import net.bradetec.ui.sharepix.SharepixToggleListener;
import net.bradetec.ui.span.TrunxCustomTypefaceSpan;
import net.bradetec.util.BitmapUtils;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.FontUtils;
import net.bradetec.util.ImportServiceControl;
import net.bradetec.util.Logger;
import net.bradetec.util.PermissionUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HomeActivity: the home page hosting the timeline, calendar and tags pages,
 * the side menu and the shared albums list.
 */
public class HomeActivity extends TrunxBaseActivity implements DrawerLayout.DrawerListener {

	private static final String TAG = HomeActivity.class.getSimpleName();
	
	/**
	 * Set when the activity was opened by an album push; cleared by whichever runs first,
	 * onResumeFragments or roomListener, and each then opens the shared albums page.
	 */
	boolean sharepixPushPending = false;
	private SideMenu sideMenu;
	private DrawerLayout.LayoutParams sideMenuParams;
	// private side menu offset.
	private int sideMenuOffset;
	// screenWidth width of the current screen.
	private int screenWidth;
	/**
	 * Only the initial value; setupSideMenu overwrites it with 0 before using it, so the side menu
	 * always spans the full screen width.
	 */
	private int drawerMargin = 55;
	DrawerLayout drawerLayout;

	ViewPager viewPager;
	MenuContainer topContainer;
	//current selected tab index.
	int currentPage;
	TrunxFragmentPagerAdapter pagerAdapter;
	ProgressDialog progressDialog2;
	private ActionCallback drawerCallback;
	View guideView;
	private boolean guideShowing;
	/**
	 * True after releaseBackgrounds drops the background images under memory pressure;
	 * restoreBackground checks it in onResume to reload them exactly once.
	 */
	private boolean backgroundCleared;
	private SharepixRoomListFragment sharepixFragment;
	private boolean scrollToTopPending;
	HomeTabBar navigator;
	/**
	 * Last valid quota seen by onQuotaUpdated, used to skip repeated top-menu warnings when the
	 * server reports the same quota again.
	 */
	private TrunxQuotaInfo quotaInfo;
	private NetWorkStateReceiver networkReceiver;

	private ImageCache imageCache;

	String gcmSenderId = "YOUR_GCM_SENDER_ID";

	/**
	 * Keeps the upload badge in step with the moment store; added in onResume and removed in
	 * onPause, so it only fires while the activity is in the foreground.
	 */
	private MomentListener loginListener = new MomentListenerAdapter() {

		@Override
		public void onStatsChanged() {
			// Posts to the UI thread because updateUploadingState changes the tab bar's views.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateUploadingState();
				}
			});
		}
	};

	/**
	 * Called by SharepixHandler when the room list position changes, as after a join started from
	 * an invite link, Branch session or deep link; it closes that join's wait dialog.
	 */
	private SharepixPositionListener roomListener = new SharepixPositionListener() {

		@Override
		public void onPositionChanged(int position) {
			if (progressDialog2 != null) {
				progressDialog2.dismiss();
			}
			logJoinAlbum();
			if (sharepixPushPending) {
				sharepixPushPending = false;
				openSharepix();
			}
		}
	};

	/**
	 * Ties the library's connection to screen state: the screen turning on reconnects and turning
	 * off disconnects.
	 */
	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context cxt, Intent intent) {
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				SLLib.reconnect();
			} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				SLLib.disconnect();
			}
		}
	};

	/**
	 * Registered in initViews before setupSideMenu assigns sideMenu, so the null check guards
	 * callbacks that arrive early.
	 */
	SnsInfoListener connectionListener = new SnsInfoListenerAdapter() {

		@Override
		public void onSnsInfo(SnsInfo snsInfo) {
			refreshSideMenu();
		}

		@Override
		public void onSnsInfoChanged(boolean isSetSns, SnsInfo snsInfo) {
			refreshSideMenu();
		}

		private void refreshSideMenu() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (sideMenu != null) {
						sideMenu.refresh();
					}
				}
			});
		}
	};

	SharepixToggleListener messageListener = new SharepixToggleListener() {

		// GCM register/unregister results: nothing to show.
		@Override
		public void onCheckChanged(boolean single, boolean isUserAction) {
		}

		@Override
		public void onCheckAllChanged(boolean state, boolean isUserAction) {
		}
	};

	/**
	 * Opens the drawer and, when the timeline page is current, commits any caption edits in
	 * progress before leaving it.
	 */
	public void onAvantarButtonClick(View v) {
		openDrawer();
		if (viewPager.getCurrentItem() == 0) {
			TimelineFragment fragment = (TimelineFragment) pagerAdapter
					.findFragment(viewPager.getId(), 0);
			fragment.commitCaptionEdits();
		}

		sendEvent("GoToMenu", "TimeLineMenuBtn_Clicked",
				"Go to menu page", null);
	}

	/**
	 * A count of -1 leaves the badge unchanged; any other count is shown on the tab bar once it
	 * exists.
	 */
	final void updateUploadingState() {
		Logger.info("sidemenu", "updateUploadingState is working");
		int unuploadedPhotoCount = MomentStore.getInstance().getTotalStat().getUnuploadedPhotoCount();
		if (unuploadedPhotoCount != -1 && navigator != null) {
			navigator.setUploadCount(unuploadedPhotoCount);
		}
	}

	/**
	 * The indicator is refreshed on every call, but the top-menu warning runs only for a valid
	 * quota that differs from the one last stored. Example: quota 10,000,000,000 and used
	 * 8,500,000,000 leave 1,500,000,000 bytes, which is at most 2,000,000,000, so warning type 1
	 * is shown; an exceeded quota shows type 2 and notifies the current page first.
	 */
	@Override
	protected void onQuotaUpdated(TrunxQuotaInfo info) {
		updateUploadingState();
		if (navigator != null) {
			updateIndicator(info.isExceedQuota(), AppConfig.getInstance().isImportPermission());
		}
		if (info.isValid() && (quotaInfo == null || !quotaInfo.equalQuota(info))) {
			quotaInfo = info;
			if (info.isExceedQuota()) {
				LifeCycleFragment fragment = (LifeCycleFragment) pagerAdapter
						.findFragment(viewPager.getId(), currentPage);
				if (fragment != null) {
					fragment.onQuotaExceeded();
				}
				DateFormatter.showTopMenu(this, R.id.topContainer, 2);
			} else if (info.quota - info.used <= 2000000000L) {
				// less than 2 GB left
				DateFormatter.showTopMenu(this, R.id.topContainer, 1);
			} else {
				// Enough space is left, so the stored over-limit overlay date is cleared.
				AppConfig.getInstance().clearOverlimitOverlayDate(1);
			}
		}
	}

	@Override
	public void setFinishOnTouchOutside(boolean finish) {
		super.setFinishOnTouchOutside(finish);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Three outcomes: not ready goes to the splash screen, no account goes to the tutorial
		// login, otherwise this screen is built.
		super.onCreate(savedInstanceState);
		// the application is not ready yet: restart from the splash page.
		if (!((MemApplication) getApplication()).getReady()) {
			Intent i = getIntent();
			// The splash screen gets the original data, the album push action and all extras, so a
			// launch from a link or notification is not lost; the cleared task leaves this
			// activity on its own.
			Intent startPage = new Intent(getApplicationContext(),
					SplashActivity.class);
			startPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			if (i.getData() != null) {
				startPage.setData(i.getData());
			}
			String action = i.getAction();
			if ("sharedpix_push".equals(action)) {
				startPage.setAction(action);
			}

			startPage.putExtras(i);

			this.startActivity(startPage);
			this.finish();
			return;
		}

		// no account yet: go to the login page.
		AccountManager accountManager = AccountManager.getInstance();
		if (accountManager.isAccountEmpty()) {
			Intent intent = new Intent(getApplicationContext(),
					TrunxTutorialActivity.class);
			intent.setAction("login_action");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.setData(getIntent().getData());
			startActivity(intent);
			finish();
			return;
		}

		// An avatar flagged for upload is sent to the server; otherwise it is downloaded when no
		// file exists at the stored path.
		if (!accountManager.isAccountEmpty()) {
			AppConfig config = AppConfig.getInstance();
			if (config.isUploadAvatarResult()) {
				SLLib.uploadAvatar(AppConfig.avatarPath);
			} else {
				File avatarFile = new File(AppConfig.avatarPath);
				if (!avatarFile.exists() || !avatarFile.isFile()) {
					SLLib.downloadAvatar(AppConfig.avatarPath);
				}
			}
		}

		// Screen size is recorded before any page is created so grid and picture sizing use it.
		GridSizeCalculator.getInstance().updateFromActivity(HomeActivity.this);
		OptizePitctureHelper.getInstance().setScreenResolution(
				DateFormatter.getScreenWidth(HomeActivity.this),
				DateFormatter.getScreenHeight(HomeActivity.this));
		// The guide shows only until its preference is saved; while it is up initViews is deferred
		// until logoutFacebook runs.
		boolean showed = isUploadGuideShown();
		if (showed) {
			initViews();
		} else {
			showUploadGuide();
		}
	}

	private boolean isUploadGuideShown() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		return settings.getBoolean("pref_key_upload_message_page_showed", false);
	}

	private void showUploadGuide() {
		Fragment fragment = new UploadMessageGuideFragment();
		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, fragment, "uploadmessage")
				.commit();
		// Makes the back key finish the activity while the guide is up.
		guideShowing = true;
	}

	/**
	 * Dismisses the upload guide: removes its fragment, records it as shown so it never appears
	 * again, and then builds the home views that onCreate skipped.
	 */
	public void logoutFacebook() {
		guideShowing = false;
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag("uploadmessage");
		if (fragment != null) {
			fm.beginTransaction().remove(fragment).commit();
		}
		AppConfig.getInstance().saveBooleanPref(
				"pref_key_upload_message_page_showed", true);
		initViews();
	}

	/**
	 * A red dot appears when uploads failed or import is not permitted; -1 is passed as the image
	 * id when the dot is hidden.
	 */
	public void updateIndicator(boolean uploadError, boolean importPermitted) {
		if (navigator != null) {
			boolean showIndicator = uploadError || !importPermitted;
			int imageId = -1;
			if (showIndicator) {
				imageId = R.drawable.home_avatar_indicator_red_dot;
			}
			navigator.setNotifyIndicator(showIndicator ? View.VISIBLE
					: View.GONE, imageId);
			navigator.setUploadError(uploadError);
		}
	}

	/**
	 * Everything here needs the content view, so setContentView runs before any findViewById.
	 */
	private void initViews() {
		imageCache = ImageCache.getInstance(HomeActivity.this);
		setContentView(R.layout.home_activity);
		viewPager = (ViewPager) findViewById(R.id.homepager);
		// Fixes the pager to the screen width in pixels, independent of the parent layout.
		android.widget.LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				DateFormatter.getScreenWidth(HomeActivity.this), LinearLayout.LayoutParams.MATCH_PARENT);
		viewPager.setLayoutParams(p);
		topContainer = (MenuContainer) findViewById(R.id.topContainer);
		pagerAdapter = new HomePagerAdapter(this, getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		String action = getIntent().getAction();

		// The flag is only set here; the album page opens later from onResumeFragments once
		// navigator exists.
		if ("sharedpix_push".equals(action)) {
			sharepixPushPending = true;
		}

		// With three pages, a limit of 2 keeps all of them alive, so switching tabs does not
		// rebuild fragments.
		viewPager.setOffscreenPageLimit(2);
		currentPage = 0;
		viewPager.setCurrentItem(currentPage);
		setupPageChangeListener();
		registerNetworkReceiver();
		registerScreenReceiver();
		scheduleIdleLayout();

		AccountManager.getInstance().addListener(connectionListener);

		if (DateFormatter.isNetworkAvailable(this)) {
			SLLib.refreshSnsInfo();
		}
		scheduleServerMessageCheck();

		SharepixHandler.getInstance().setPositionListener(roomListener);
		SharepixHandler.getInstance().setToggleListener(messageListener);

		handleDeepLink(getIntent());

		registerGcm();

		if (AppConfig.getInstance().isImportPermission()) {
			ImportServiceControl.startImportService(HomeActivity.this);
		}

		SLLib.getEventStat(3, 0, DateFormatter.getCurrentTime(), 1200);

		// navigator must exist before setupSideMenu and before onResumeFragments, which checks it
		// to open a pending album push.
		navigator = new HomeTabBar(this);

		setupSideMenu();

		// The first-use overlay is shown once; the preference is cleared right after it is shown.
		boolean userExperience = AppConfig.getInstance().getBooleanPref(
				"show_timeline_user_experience");

		if (userExperience) {
			showUserExperience();
			AppConfig.getInstance().setBooleanPref("show_timeline_user_experience", false);
		}

		SLLib.initializeSharedPix();
		SLLib.downloadRoomListFromServer();

		MediaRecovery.scanRecoveryDirectory();

		scheduleIdleTasks();

		handleInviteIntent();
		checkBackgroundLock();
	}

	/**
	 * A room invitation takes priority and also links an invitation code when both are present; a
	 * code alone opens the invite screen; with neither, a Branch session is started to look for
	 * referral parameters.
	 */
	private void handleInviteIntent() {
		String roomId = getIntent()
				.getStringExtra("SharePixRoomInvitation");
		String invitationCode = getIntent().getStringExtra(
				"RedeemInvitationCode");
		if (!TextUtils.isEmpty(roomId)) {
			SLLib.joinRoom(roomId);
			// The dialog is not cancelable and stays until roomListener dismisses it.
			progressDialog2 = ProgressDialog.show(HomeActivity.this, "",
					getString(R.string.sharepix_join_room_wait_dialog_message),
					true, false);
			progressDialog2.show();
			if (!TextUtils.isEmpty(invitationCode)) {
				SLLib.LinkInvitationCode(invitationCode);
			}
		} else if (!TextUtils.isEmpty(invitationCode)) {
			Intent intent = new Intent(this, TrunxInviteUserActivity.class);
			intent.putExtra("RedeemInvitationCode", invitationCode);
			startActivity(intent);
		} else {
			initBranchSession();
		}
	}

	private void scheduleIdleTasks() {
		IdleHandler idleHandler = new IdleHandler() {
			@Override
			public boolean queueIdle() {
				return false;
			}
		};
		Looper.myQueue().addIdleHandler(idleHandler);
	}

	/**
	 * Builds a dimmed overlay (black at alpha 200 of 255) with the user's cropped avatar, or a
	 * default avatar when none loads, and adds it to the top container.
	 */
	@SuppressWarnings("deprecation")
	private void showUserExperience() {
		guideView = View.inflate(this, R.layout.home_activity_user_experience,
				null);
		ImageView imageVAvantar = (ImageView) guideView
				.findViewById(R.id.imagevAvantar);
		Bitmap bitmap = BitmapUtils.loadCroppedPhoto(100,
				5.0f);
		if (bitmap != null) {
			imageVAvantar.setImageBitmap(bitmap);
		} else {
			imageVAvantar.setImageResource(R.drawable.timeline_elem_avatar);
		}

		guideView.setOnTouchListener(new View.OnTouchListener() {

			// ACTION_DOWN is consumed so the view goes on to receive ACTION_UP, which closes the
			// overlay; touches do not pass through to the pages below.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction() & MotionEvent.ACTION_MASK;
				if (action == MotionEvent.ACTION_DOWN) {
					return true;
				} else if (action == MotionEvent.ACTION_UP) {
					hideUserExperience(v);
					return true;
				}

				return false;
			}
		});

		final View overlay = guideView;
		guideView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideUserExperience(overlay);
			}

		});

		String language = getResources().getConfiguration().locale.getLanguage();

		// The bold spans use fixed character offsets into the English strings, so only the English
		// locale replaces the layout's text; other languages keep the layout text.
		if (language.equals("en")) {
			TextView textView = (TextView) guideView.findViewById(R.id.viewprofile);
			textView.setTypeface(FontUtils.proximaLight());
			SpannableString str = new SpannableString(
					"TAP the icon\nor SWIPE for\nmore options.");
			TrunxCustomTypefaceSpan typefaceSpan = new TrunxCustomTypefaceSpan(
					"sans-serif-light",
					FontUtils.proximaSemibold());
			TrunxCustomTypefaceSpan typefaceSpan2 = new TrunxCustomTypefaceSpan(
					"sans-serif-light",
					FontUtils.proximaSemibold());
			// Offsets 0 to 4 cover "TAP " and 15 to 21 cover " SWIPE" in the string above;
			// changing the wording needs new offsets.
			str.setSpan(typefaceSpan, 0, 4,
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			str.setSpan(typefaceSpan2, 15, 21,
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			textView.setText(str);

			TextView myphotos = (TextView) guideView.findViewById(R.id.myphotos);
			SpannableString str2 = new SpannableString(
					"BROWSE\nthrough your\nphotos");
			TrunxCustomTypefaceSpan typefaceSpan3 = new TrunxCustomTypefaceSpan(
					"sans-serif-light",
					FontUtils.proximaSemibold());
			// Offsets 0 to 6 cover the first word "BROWSE"; the same range below covers "CREATE".
			str2.setSpan(typefaceSpan3, 0, 6,
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			myphotos.setText(str2);

			TextView createsharedpix = (TextView) guideView
					.findViewById(R.id.create_sharedpix);
			SpannableString str3 = new SpannableString("CREATE\nshared\nalbums");
			TrunxCustomTypefaceSpan typefaceSpan4 = new TrunxCustomTypefaceSpan(
					"sans-serif-light",
					FontUtils.proximaSemibold());
			str3.setSpan(typefaceSpan4, 0, 6,
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			createsharedpix.setText(str3);
		}

		ColorDrawable cd = new ColorDrawable(Color.BLACK);
		cd.setAlpha(200);
		guideView.setBackgroundDrawable(cd);
		topContainer.addView(guideView);
		topContainer.setVisibility(View.VISIBLE);
	}

	// The side menu's overlay (logoutNone) may take guideView meanwhile: this one is removed by itself.
	private void hideUserExperience(View overlay) {
		topContainer.removeView(overlay);
		if (guideView == overlay) {
			guideView = null;
		}
		topContainer.hide();
	}

	/**
	 * Adds the side menu's first-use overlay on top of the drawer and removes it on the next
	 * finger lift anywhere in the drawer layout, clearing its touch listener at the same time.
	 */
	public void logoutNone() {
		guideView = View.inflate(HomeActivity.this,
				R.layout.side_menu_first_user_experience_layout, null);
		String language = getResources().getConfiguration().locale
				.getLanguage();

		if (language.equals("en")) {
			TextView getextra = (TextView) guideView.findViewById(R.id.getextra);
			SpannableString str = new SpannableString(
					"Get 2 GB extra\nfor every friend\nyou invite!");
			TrunxCustomTypefaceSpan typefaceSpan = new TrunxCustomTypefaceSpan(
					"",
					FontUtils.proximaSemibold());
			// Offsets 0 to 9 cover "Get 2 GB " in the English text.
			str.setSpan(typefaceSpan, 0, 9, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			getextra.setText(str);
		}

		// 0xD2 alpha is 210 of 255, a mostly opaque black behind the text.
		guideView.findViewById(R.id.maincontent).setBackgroundColor(0xD2000000);

		drawerLayout.addView(guideView);
		((LeftSlidMenu) drawerLayout).setDealEventListener(new TouchEventListener() {

			@Override
			public void onTouch(MotionEvent event) {
				int action = event.getAction() & MotionEvent.ACTION_MASK;
				if (action == MotionEvent.ACTION_UP) {
					drawerLayout.removeView(guideView);
					guideView = null;
					((LeftSlidMenu) drawerLayout).setDealEventListener(null);
				}
			}

			@Override
			public void onKeyDown(int keyCode, KeyEvent keyEvent) {
			}

			@Override
			public void onKeyUp(int keyCode, KeyEvent keyEvent) {
			}
		});
	}

	/**
	 * Registers for push only with a network and Play Services; a stored registration id skips the
	 * request, so it runs once per saved id.
	 */
	private void registerGcm() {
		if (DateFormatter.isNetworkAvailable(this)) {
			if (checkPlayServices()) {
				String regid = AppConfig.getInstance().getRegistrationId(this);
				Logger.info("gcm", "initGCM regid present: " + !regid.isEmpty());
				if (regid.isEmpty()) {
					registerGcmInBackground();
				}
			}
		}
	}

	/**
	 * Runs once, on the first idle moment after onCreate's work, when setupSideMenu has already
	 * set sideMenu; returning false removes the handler.
	 */
	private void scheduleIdleLayout() {
		IdleHandler idleHandler = new IdleHandler() {

			@Override
			public boolean queueIdle() {
				sideMenu.refresh();
				sideMenu.onActivityResume();
				return false;
			}
		};

		Looper.myQueue().addIdleHandler(idleHandler);
	}

	@Override
	protected void onStart() {
		// Reports the current tab as a screen view each time the activity becomes visible.
		super.onStart();
		updatePageTrack();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with initBranchSession, which onNewIntent and handleInviteIntent may start.
		Branch.getInstance(getApplicationContext()).closeSession();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (this.imageCache != null) {
			this.imageCache.setDefaultImage(R.drawable.calendar_elem_thumb);
		}

		// handleReturnFromBackground runs before backgrounds are restored and before notifications
		// are cleared.
		handleReturnFromBackground();
		restoreBackground();

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Opening the home screen dismisses all of this app's notifications; stored push messages
		// are also cleared from SDK 16 on.
		manager.cancelAll();
		if (Integer.parseInt(Build.VERSION.SDK) >= 16){
			AppConfig.getInstance().clearGcmMessages();
		}

		Handler q = new Handler();
		// A second side menu resume is posted one second later, in addition to the immediate call
		// below.
		q.postDelayed(new Runnable() {
			public void run() {
				if (sideMenu != null) {
					sideMenu.onActivityResume();
				}
			}
		}, 1000);

		updateUploadingState();
		// Removed again in onPause.
		MomentStore.getInstance().addMomentListener(loginListener);

		if (AppConfig.getInstance().isHomeTopBarRefresh()) {
			refreshNavigator();
		}

		if (sideMenu != null)
		{
			sideMenu.onActivityResume();
		}
		if (navigator != null) {
			updateIndicator(MomentStore.getInstance().isQuotaExceeded(),
					AppConfig.getInstance().isImportPermission());
		}
		verifySubscription();
		// Runs last so the launch source is read from the current intent, which onNewIntent may
		// have replaced.
		analyzeNotification();
	}

	private void analyzeNotification() {
		Intent intent = getIntent();
		String source = intent.getStringExtra("source");
		if ("remote_notification".equals(source)) {
			Logger.info("source", "analyzeNotification is working");
			// Blanks the source so later resumes with the same intent do not track the event
			// again.
			intent.putExtra("source", "");
			Analytics.getInstance().trackEvent("StartFromRemoteNotification", "Start_From_Remote_Notification", "Start from remote notification");
		}
	}

	/**
	 * Re-verifies the last stored purchase on each resume; nothing is sent when none is stored or
	 * it does not belong to this user, and malformed stored JSON is only printed.
	 */
	private void verifySubscription() {
		String lastPurchasedInfo = AppConfig.getInstance().getLastIabInfo();
		if (!TextUtils.isEmpty(lastPurchasedInfo)) {
			try {
				Purchase purchase = new Purchase("subs",
						lastPurchasedInfo, null);
				if (TrunxProfileActivity.isOwnPurchase(purchase)) {
					SLLib.VerifySubscriptionFromGooglePlayServer(
							purchase.getToken(), purchase.getSku(),
							purchase.getOrderId());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Undoes releaseBackgrounds; both views may be absent if the content view was never set, as
	 * while the upload guide is showing.
	 */
	private void restoreBackground() {
		if (backgroundCleared) {
			backgroundCleared = false;
			ImageView background = (ImageView) this
					.findViewById(R.id.background);
			if (background != null) {
				background.setImageResource(R.drawable.main_bg);
			}

			View bg = this.findViewById(R.id.sidemenu_bg);
			if (bg != null) {
				bg.setBackgroundResource(R.drawable.sidemenu_elem_background);
			}
		}
	}

	/**
	 * Each of the three buttons cancels the dialog, so the cancel listener also runs for them: the
	 * rate counter is reset and the back event is tracked along with the button's own event.
	 */
	final void showRatingDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View dialog = factory.inflate(R.layout.rating_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT);
		builder.setView(dialog);
		final AlertDialog alertDialog = builder.create();
		TextView title = (TextView) dialog.findViewById(R.id.title);
		Button no = (Button) dialog.findViewById(R.id.no);
		Button yes = (Button) dialog.findViewById(R.id.yes);
		Button never = (Button) dialog.findViewById(R.id.never);

		title.setTypeface(FontUtils.proximaRegular());
		no.setTypeface(FontUtils.proximaRegular());
		yes.setTypeface(FontUtils.proximaRegular());
		never.setTypeface(FontUtils.proximaRegular());

		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
				Analytics.getInstance().trackEvent("RatingPageNo",
						"Rating_Button_No", "Click no button on the rating page");
			}
		});
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Voting is disabled only when the store page starts; a failed startActivity
				// leaves it enabled so the prompt can return.
				alertDialog.cancel();
				Analytics.getInstance().trackEvent("RatingPageYes",
						"Rating_Button_Yes",
						"Click yes button on the rating page");
				Intent i = new Intent(Intent.ACTION_VIEW);
				String url = "https://play.google.com/store/apps/details?id=net.bradetec";
				Uri uri = Uri.parse(url);
				try {
					i.setData(uri);
					startActivity(i);
					AppConfig.getInstance().disableVote();
				} catch (Exception e) {
				}
			}
		});
		never.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
				AppConfig.getInstance().disableVote();
				Analytics.getInstance()
						.trackEvent("RatingPageNever", "Rating_Button_Never",
								"Click never button on the rating page");
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				AppConfig.getInstance().resetRateCounter();
				Analytics.getInstance().trackEvent("RatingPageBack",
						"Rating_Button_Back",
						"Click back button on the rating page");
			}
		});
		alertDialog.show();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with addMomentListener in onResume.
		MomentStore.getInstance().removeMomentListener(loginListener);
	}

	/**
	 * Fragments are resumed here, so pending requests from onNewIntent and initViews are handled
	 * at this point rather than earlier.
	 */
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();

		// Set by onNewIntent when the scroll action arrives while the timeline is current; cleared
		// here even if the fragment was not found.
		if (scrollToTopPending) {
			TimelineFragment fragment = (TimelineFragment) pagerAdapter
					.findFragment(viewPager.getId(), 0);
			if (fragment != null) {
				fragment.scrollToTop();
				sendEvent("GoToTimeLineTop",
						"TimeLineUpBtn_Clicked", "Go to time line top", null);
			}
			scrollToTopPending = false;
		}
		// an album push opened from its notification shows the albums
		if (sharepixPushPending && navigator != null) {
			sharepixPushPending = false;
			openSharepix();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterNetworkReceiver();
			unregisterScreenReceiver();
			AccountManager.getInstance().removeListener(connectionListener);
			CacheManager.getInstance().clearAll();
			SharepixHandler.getInstance().setPositionListener(null);
			SharepixHandler.getInstance().setToggleListener(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setMainMenu(TrunxMainMenu menu) {
		topContainer.show(menu);
	}

	public ImageCache getImageCache() {
		return imageCache;
	}

	//点击底部按钮的处理转到对应的子页面；
	public void onTimelineTextClick(View view) {
		if (viewPager != null) {
			if (this.navigator.getTab() == 0) {
				if (viewPager.getCurrentItem() == 0) {
					int currentItem = viewPager.getCurrentItem();
					TimelineFragment fragment = (TimelineFragment) pagerAdapter
							.findFragment(viewPager.getId(), currentItem);
					fragment.scrollToTop();
					sendEvent("GoToTimeLineTop",
							"TimeLineUpBtn_Clicked", "Go to time line top", null);
				} else {
					viewPager.setCurrentItem(0);
				}
			} else if (this.navigator.getTab() == 3) {
				SharepixRoomListFragment fragment = (SharepixRoomListFragment) getSupportFragmentManager()
						.findFragmentByTag("tag_sharedpix");
				if (fragment != null) {
					fragment.scrollToTop();
				}
			} else {
				viewPager.setCurrentItem(0);
			}
		}
	}

	/**
	 * A second tap on the current calendar page scrolls it to the top; otherwise the pager moves
	 * to page 1.
	 */
	public void onCalendarTextClick(View view) {
		if (viewPager != null) {
			if (this.viewPager.getCurrentItem() == 1) {
				int currentItem = this.viewPager.getCurrentItem();
				HomeCalendarFragment fragment = (HomeCalendarFragment) this.pagerAdapter
						.findFragment(this.viewPager.getId(),
								currentItem);
				fragment.scrollToTop();
				sendEvent("GoToStatisticsTop",
						"StatisticsUpBtn_Clicked", "Go to statistics top", null);
			} else {
				this.viewPager.setCurrentItem(1);
			}
		}
	}

	/**
	 * A second tap on the current tags page scrolls its list to the top; otherwise the pager moves
	 * to page 2.
	 */
	public void onTagsTextClick(View view) {
		if (viewPager != null) {
			if (this.viewPager.getCurrentItem() == 2) {
				int currentItem = viewPager.getCurrentItem();
				HomeTagsFragment fragment = (HomeTagsFragment) pagerAdapter
						.findFragment(viewPager.getId(), currentItem);
				fragment.scrollListToTop();
			} else {
				this.viewPager.setCurrentItem(2);
			}
		}
	}

	public void onCameraButtonClick(View v) {
		startCameraAnimation();
	}

	// leaves the shared albums page and shows the pager again.
	public void onSingleButtonClick(View v) {
		if (this.navigator != null) {
			if (this.navigator.getTab() == 3) {
				getSupportFragmentManager().beginTransaction().remove(sharepixFragment).commit();
				sharepixFragment = null;
				this.navigator.restoreTab();
				viewPager.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Reuses an existing album fragment found by tag, else creates one; the pager is set
	 * invisible, not gone, so its layout stays in place.
	 */
	public void onSharePicsButtonClick(View v) {
		if (this.navigator != null) {
			if (this.navigator.getTab() != 3) {
				FragmentManager fm = getSupportFragmentManager();
				sharepixFragment = (SharepixRoomListFragment) fm.findFragmentByTag("tag_sharedpix");
				if (sharepixFragment == null) {
					sharepixFragment = new SharepixRoomListFragment();
				}
				if (!sharepixFragment.isAdded()) {
					this.viewPager.setVisibility(View.INVISIBLE);
					fm.beginTransaction().add(R.id.pullContainer, sharepixFragment, "tag_sharedpix").commit();
				}
				sharepixFragment.setHostActivity(HomeActivity.this);
				// The current tab is saved before tab 3 is selected so onSingleButtonClick can
				// restore it.
				this.navigator.saveTab();
				this.navigator.selectTab(3);
				updatePageTrack();
				// Warning type 4 is shown on the album page when the quota is exceeded.
				if (MomentStore.getInstance().isQuotaExceeded()) {
					DateFormatter.showTopMenu(this, R.id.topContainer, 4);
				}
			}
		}
	}

	/*
	 * page change event listener.
	 */
	private void setupPageChangeListener() {
		// The previous page is looked up with currentPage before it is updated, so the old page is
		// deactivated before the new one is activated; updating currentPage first would deactivate
		// the wrong page.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				LifeCycleFragment last = (LifeCycleFragment) pagerAdapter.findFragment(viewPager.getId(), currentPage);
				if (last != null) {
					last.deactivate();
				}
				LifeCycleFragment page = (LifeCycleFragment) pagerAdapter.findFragment(viewPager.getId(), arg0);
				if (page != null) {
					page.activate();
				}
				currentPage = arg0;
				navigator.selectTab(arg0);
				updatePageTrack();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * register the broadastreceiver to get the network change
	 */
	private void registerNetworkReceiver() {
		networkReceiver = new NetWorkStateReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// Unregistered in onDestroy; exceptions there are caught and printed.
		registerReceiver(networkReceiver, filter);
	}

	/**
	 * register the broadastreceiver to get the screen change
	 */
	private void registerScreenReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenReceiver, filter);
	}

	/**
	 * unregister the broadastreceiver to get the network change
	 */
	private void unregisterNetworkReceiver() {
		try {
			if (networkReceiver != null) {
				unregisterReceiver(networkReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * unregister the broadastreceiver to get the screen change
	 */
	private void unregisterScreenReceiver() {
		try {
			if (screenReceiver != null) {
				unregisterReceiver(screenReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays the camera button animation if the camera and audio permissions
	 * are granted.
	 */
	public void startCameraAnimation() {

		// Both camera and audio permission are required; otherwise only a toast is shown.
		if (PermissionUtil.hasPermission(HomeActivity.this,
				Manifest.permission.CAMERA, getPackageName())
				&& PermissionUtil.hasPermission(HomeActivity.this,
				Manifest.permission.RECORD_AUDIO, getPackageName())) {

			AnimationSet guideCameraExtremeAnimation = (AnimationSet) AnimationUtils
					.loadAnimation(this, R.anim.scale_fade_out);
			AnimationSet clickBoomAnimation = (AnimationSet) AnimationUtils
					.loadAnimation(this, R.anim.click_boom);
			findViewById(R.id.imgbtnCamera2).setVisibility(View.VISIBLE);
			findViewById(R.id.imgbtnCamera).startAnimation(
					guideCameraExtremeAnimation);
			findViewById(R.id.imgbtnCamera2).startAnimation(
					clickBoomAnimation);
			clickBoomAnimation
					.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(
								Animation animation) {
						}

						// When the click animation ends the camera picker opens and this activity
						// finishes, so returning from the camera goes through a fresh start.
						@Override
						public void onAnimationEnd(Animation animation) {
							AnimationSet boomAnimation = (AnimationSet) AnimationUtils
									.loadAnimation(HomeActivity.this,
											R.anim.boom_in_out);
							ImageView rightbottomBubble = (ImageView) findViewById(R.id.imgbtnCamera2);
							rightbottomBubble.startAnimation(boomAnimation);
							Intent intent = new Intent(HomeActivity.this,
									CameraPickerActivity.class);
							HomeActivity.this.startActivity(intent);
							HomeActivity.this.finish();
						}
					});

		} else {
			Toast.makeText(HomeActivity.this,
					"Sorry! we don't have the permission to go on, please check application setting.",
					Toast.LENGTH_LONG).show();
		}

	}

	@Override
	protected void logoutToTutorial() {
		// User data is cleared before the tutorial starts in a new cleared task.
		clearUserData();

		Intent intent = new Intent(getApplicationContext(),
				TrunxTutorialActivity.class);
		intent.setAction("login_action");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * Priority: fragment back stack, then the upload guide (finishes), then a first-use overlay
	 * (swallowed), then the top container, then the open drawer; otherwise the task is sent to the
	 * background instead of finishing.
	 */
	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			super.onBackPressed();
		} else if (guideShowing) {
			finish();
		} else if (guideView != null) {
			// do nothing until finished guiding
		} else if (topContainer != null && topContainer.isShowing()) {
			topContainer.hide();
		} else if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			closeDrawer();
		} else {
			moveTaskToBack(false);
		}
	}

	/*
	 * update page track.
	 */
	final void updatePageTrack() {
		// Tabs 0 to 3 map to page names; any other tab sends an empty name.
		if (navigator != null) {
			int currentTab = navigator.getTab();
			String page = "";
			switch (currentTab) {
			case 0:
				page = "Time Line Page";

				break;

			case 1:
				page = "M&Y Statistics Page";

				break;

			case 2:
				page = "Tag Page";

				break;

			case 3:
				page = "SharedPix Home Page";

				break;

			default:
				break;
			}
			sendScreenView(page);
		}
	}

	/*
	 * Call this method when another instance of this Activity is started with
	 * singleInstance, singleTop, etc. (non-Javadoc)
	 * 
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls, as in analyzeNotification, read
		// this one.
		setIntent(intent);
		String action = intent.getAction();
		if ("actino_finish_application".equals(action)) {
			AppConfig.getInstance().clearStartTime();
			finish();
			return;
		} else if ("scroll_to_timeline_top".equals(action) && currentPage == 0) {
			scrollToTopPending = true;
		}

		// A recognised deep link scheme consumes the intent; the start-page and push actions are
		// checked only for other intents. A Branch session is started in either case.
		if (!handleDeepLink(intent)) {
			if ("action_come_from_start_page".equals(action)) {
				// With the load flag the timeline is initialised again; without it the pager just
				// returns to the timeline page.
				if (intent.getBooleanExtra("intent_key_load_data", false)) {
					TimelineFragment fragment = (TimelineFragment) pagerAdapter
							.findFragment(viewPager.getId(), 0);
					if (fragment != null) {
						fragment.initializeTimeline();
					}
				} else {
					viewPager.setCurrentItem(0);
				}
			} else if ("sharedpix_push".equals(action)) {
				sharepixPushPending = true;
			}
		}
		initBranchSession();
	}

	private void initBranchSession() {
		Branch.getInstance(getApplicationContext())
		.initSession(new Branch.BranchReferralInitListener() {
			@Override
			public void onInitFinished(JSONObject referringParams, BranchError error) {
				// Same priority as handleInviteIntent: a room invitation is joined with a wait
				// dialog, else an invitation code opens the invite screen; errors or missing
				// parameters do nothing.
				if (error == null && referringParams != null) {
					String invitationCode = referringParams.optString("RedeemInvitationCode");
					String roomId = referringParams.optString("SharePixRoomInvitation");
					if (!TextUtils.isEmpty(roomId)) {
						SLLib.joinRoom(roomId);
						progressDialog2 = ProgressDialog.show(HomeActivity.this, "", getString(R.string.sharepix_join_room_wait_dialog_message), true, false);
						progressDialog2.show();
					} else if (!TextUtils.isEmpty(invitationCode)) {
						Intent intent = new Intent(HomeActivity.this, TrunxInviteUserActivity.class);
						intent.putExtra("RedeemInvitationCode", invitationCode);
						startActivity(intent);
					}
				}
			}
		}, this);
	}

	final void openSharepix() {
		onSharePicsButtonClick(null);
	}

	private boolean handleDeepLink(Intent intent) {
		if (intent == null) {
			return false;
		}

		Uri uri = intent.getData();
		if (uri == null
				|| !("trunx".equals(uri.getScheme()) || "trunx2".equals(uri
						.getScheme()))) {
			return false;
		}

		String host = uri.getHost();
		if ("invite".equals(host)) {
			String roomId = uri.getQueryParameter("c");
			if (!TextUtils.isEmpty(roomId)) {
				progressDialog2 = ProgressDialog
						.show(HomeActivity.this,
								"",
								getString(R.string.sharepix_join_room_wait_dialog_message),
								true, false);
				progressDialog2.show();
				SLLib.joinRoom(roomId);
			}
			return true;
		}

		String errorString = "";
		try {
			errorString = uri.getQueryParameter("error");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An error parameter equal to "0", on any host but the excluded one, marks a successful
		// account authorisation; only the two hosts below act on it, each connecting the account
		// and opening the sync accounts screen with a success action.
		if (!TextUtils.isEmpty(errorString) && "0".equals(errorString)
				&& !"facebook".equals(host)) {
			if ("instagram".equals(host)) {
				SLLib.connectInstagram();
				Intent intentInstagram = new Intent(this,
						TrunxSyncAccountsActivity.class);
				intentInstagram.setAction("action_instagram_auth_success");
				this.startActivity(intentInstagram);
			} else if ("dropbox".equals(host)) {
				SLLib.connectDropbox();
				Intent intentDropbox = new Intent(this,
						TrunxSyncAccountsActivity.class);
				intentDropbox.setAction("action_dropbox_auth_success");
				this.startActivity(intentDropbox);
			}
		}
		return true;
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Marks the session active when the UI goes to the background.
		if (level == TRIM_MEMORY_UI_HIDDEN) {
			((MemApplication) getApplication()).setSessionActive(true);
		}

		// At the highest trim level the background images and all caches are dropped;
		// restoreBackground reloads the images on the next resume.
		if (level == TRIM_MEMORY_COMPLETE) {
			releaseBackgrounds();
			CacheManager.getInstance().clearAll();
		}
	}

	/**
	 * Sets backgroundCleared first so onResume restores the images even if clearing a view throws.
	 */
	private void releaseBackgrounds() {
		try {
			backgroundCleared = true;
			ImageView background = (ImageView) this
					.findViewById(R.id.background);
			if (background != null) {
				background.setImageBitmap(null);
			}
			View bg = this.findViewById(R.id.sidemenu_bg);
			if (bg != null) {
				bg.setBackgroundDrawable(null);
			}
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void finishApplication() {
		AppConfig.getInstance().clearStartTime();
		finish();
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		// Any result other than success returns false; a recoverable error shows Play Services'
		// error dialog, which the application's debug-mode flag limits to once while that flag
		// stays set.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				if (!((MemApplication) getApplication()).getDebugMode()) {
					((MemApplication) getApplication()).setDebugMode(true);
					GooglePlayServicesUtil.getErrorDialog(resultCode, this,
							9000).show();
				}
			} else {
				Logger.info("gcm", "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 */
	private void registerGcmInBackground() {
		// The registration id is saved only after it has been passed to the server; on IOException
		// nothing is saved, so the next registerGcm call tries again.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(HomeActivity.this);
					String regid = gcm.register(gcmSenderId);
					registerGcmToken(regid, gcmSenderId);
					AppConfig.getInstance().saveRegistrationId(
							HomeActivity.this, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}

				return msg;
			}

		}.execute(null, null, null);
	}

	private void registerGcmToken(String regid, String Projectid) {
		if (!TextUtils.isEmpty(regid)) {
			SLLib.RegisterGCMToken(regid, Projectid);
		}
	}

	/**
	 * Push messages are forwarded only while the shared albums tab is showing and its fragment
	 * exists; other messages are only logged here.
	 */
	@Override
	protected void onGcmMessage(String gcmType, String msg, int msgId,
			android.content.Intent intent) {
		Logger.info("gcm", "receiveGcmMessage type: " + gcmType + " message: "
				+ msg);
		if (this.navigator != null && this.navigator.getTab() == 3) {
			if (sharepixFragment != null) {
				sharepixFragment
				.handlePushMessage(gcmType, msg, intent);
			}
		}
	}

	/**
	 * setupSideMenu, create the side menu layout and display view.
	 */
	private void setupSideMenu() {

		// Example: a 1080 px wide screen gives a menu width of 1080 and an offset and left margin
		// of -1080, so the menu starts fully off screen.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		screenWidth = display.getWidth(); // get screen width
		sideMenu = (SideMenu)findViewById(R.id.settingMenu);
		sideMenu.setActivity(this);
		sideMenuParams = (DrawerLayout.LayoutParams) sideMenu.getLayoutParams();
		drawerMargin = 0;
		sideMenuParams.width = screenWidth - drawerMargin;
		sideMenuOffset = -sideMenuParams.width;
		sideMenuParams.leftMargin = sideMenuOffset;

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	    drawerLayout.setScrimColor(0x00FFFFFF); //完全透明
		drawerLayout.setDrawerListener(this);
		
		sideMenu.refreshMenu(false);
	}
	
	public void openDrawer() {
		drawerLayout.openDrawer(Gravity.LEFT);
	}
	
	public void closeDrawer(){
		drawerLayout.closeDrawer(Gravity.LEFT);
	}
	
	/**
	 * Both drawer callbacks also run drawerCallback when one is set; closing notifies the side
	 * menu that it was pulled in, opening refreshes it.
	 */
	@Override
	public void onDrawerClosed(View arg0) {
		sideMenu.onPullIn();
		if (drawerCallback != null) {
			drawerCallback.onAction();
		}
	}

	@Override
	public void onDrawerOpened(View arg0) {
		sideMenu.refresh();
		if (drawerCallback != null) {
			drawerCallback.onAction();
		}
	}
	
	@Override
	public void onDrawerSlide(View arg0, float arg1) {
	}
	
	@Override
	public void onDrawerStateChanged(int arg0) {
	}
	
	public void setNavigatorActive(boolean active) {
		if (this.navigator != null) {
			this.navigator.setSubscriptVisible(active);
		}
	}

	public void refreshNavigator() {
		if (this.navigator != null) {
			this.navigator.updateAvatar();
		}
	}

	final void logJoinAlbum() {
		Analytics.getInstance().trackEvent("SharedPixJoinAlbum",
				"SharedPix_Join_Album", "SharedPix: join an album");
	}
}
