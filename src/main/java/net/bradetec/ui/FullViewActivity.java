/*
 * Runs the full-screen media viewer shared by subclasses, which supply the current event, fragment
 * and share-menu extras through overridable hooks. Download reports come in through
 * postDownloadUpdate, onDownloadProgress and onMediaDownloaded, are tracked per media in the
 * MediaTaskProvider singleton, and drive the progress view, the share menu state and pending save
 * or share actions. The share menu chooses between a save-only menu and a full share menu, and
 * rewrites file paths into this app's content URI before handing them to other apps. While an
 * enabled task exists for the current media, touches are swallowed and a cancel-or-continue
 * warning is shown. The top bar and toolbar slide in and out together and move the progress view
 * with them.
 */
package net.bradetec.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import java.util.List;

import net.bradetec.AccountManager;
import net.bradetec.R;
import net.bradetec.analytics.Analytics;
import net.bradetec.core.ImportTask;
import net.bradetec.core.ShareTarget;
import net.bradetec.core.TaskListener;
import net.bradetec.core.provider.MediaTaskProvider;
import net.bradetec.core.sharing.ShareActionExecutor;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.OptizePitctureHelper;
import net.bradetec.model.TrunxQuotaInfo;
import net.bradetec.ui.sharepix.FullViewShareMenu;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.FontUtils;
import net.bradetec.util.Logger;
import net.bradetec.util.MediaFiles;

/**
 * Base activity for full screen photo viewing; subclasses supply the current event and fragment.
 */
public class FullViewActivity extends BaseActivity {

	/**
	 * Base content URI that file paths are rebuilt onto before sharing, so receiving apps get a
	 * content URI and not a raw file path.
	 */
	public static final Uri BRADETEC_PROVIDER_URI = Uri.parse("content://net.bradetec.provider/bradetec");
	//record whether has registered mediaListener
	private boolean listenerRegistered = false;

	/**
	 * Registered with MomentStore in onResume and removed in onPause; the listenerRegistered flag
	 * keeps it from being added twice.
	 */
	ShareActionExecutor mediaListener = new ShareActionExecutor();
	
	/**
	 * Handler created with the activity, so messages from postDownloadUpdate are handled on its
	 * looper rather than on the caller's thread.
	 */
	protected Handler eventHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Task index 0 asks for the major file and index 1 for the optimized file; if that
			// file already exists the message is dropped, while any other index falls through to
			// the download step.
			ImportTask task = (ImportTask) msg.obj;
			MemEvent event = task.getEvent();
			if(event != null) {
				switch(task.getIndex()) {
					
				case 0: {
					if(MediaFiles.hasValidMajorFile(event)) {
						return;
					}
				} break;
				
				case 1: {
					if(MediaFiles.hasOptimizedFile(event)) {
						return;
					}
				}break;
				
				}
				
				// All indexes enqueue the event's major media, not a separate optimized media.
				MemMedia media = event.getMajorMedia();
				
				if(media != null) {
					// Skipping media that is already downloading keeps a second task from being
					// queued for the same media.
					if(!MediaTaskProvider.getInstance().isDownloading(media)) {
						MediaTaskProvider.getInstance().enqueue(media, task);
					}

					// Progress and menu state change only when the update is for the event shown
					// right now; updates for other pages just enqueue.
					if(event.equals(getCurrentEvent())) {
						int progress = MediaTaskProvider.getInstance().getProgress(event.getMajorMedia());

						// MP4 events get no progress overlay, though the share menu is still
						// refreshed.
						if(!MediaFiles.isMp4(event)){
							showProgress(progress);
						}
						refreshShareMenu();
					}
				}
			}
		}
	};

	/**
	 * Shows the download-failed toast; removeMessages(0) then drops any other queued what=0
	 * messages, so failures reported within the same delay window yield one toast.
	 */
	protected Handler downloadFailedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(FullViewActivity.this, getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
			removeMessages(0);
		}
	};

	/**
	 * Posts what=0 to downloadFailedHandler with a one second delay; called from
	 * onDownloadProgress on a failure report.
	 */
	private void logoutFacebook() {
		downloadFailedHandler.sendEmptyMessageDelayed(0, 1000);
	}

	/**
	 * Entry point for other threads: wraps the task in a Message for eventHandler.
	 */
	public void postDownloadUpdate(ImportTask task) {
		if(eventHandler != null) {
			Message msg = eventHandler.obtainMessage();
			msg.obj = task;
			eventHandler.sendMessage(msg);
		}
	}

	private View toolbar;
	protected TrunxGridTopBar topBar;
	protected MenuContainer menuContainer;
	protected FullPageDownloadProgressView downloadProgressView;

	/**
	 * When true both bars are made VISIBLE by animateBars; when false they are GONE.
	 */
	private boolean barsHidden;

	/**
	 * Handles the resolution menu from showResolutionMenu; which is the row index in
	 * R.array.select_picture_resolution.
	 */
	IntCallback pictureActionListener = new IntCallback() {
		@Override
		public void onResult(int which) {
			MemEvent event = getCurrentEvent();
			if(event != null && event.getMajorMedia() != null) {
				String mime = event.getMajorMedia().mime;
				Uri validMajorUri = event.getValidMajorUri();
				// May be null when no optimized copy exists for this hash and mime type.
				Uri optimizedFileUri = OptizePitctureHelper.getInstance().getOptimizedFileUri(event.getHash(), mime);
				switch(which) {
				// Row 0 exports the optimized file with mode 1; without it, the original file's
				// path is only shown as a message.
				case 0:
					if(optimizedFileUri != null) {
						DateFormatter.exportImage(FullViewActivity.this, optimizedFileUri, 1);
					} else if(validMajorUri != null) {
						showMessage(validMajorUri.getPath());
					}
					trackShareExportClick(0);
					break;
				// Row 1 exports the original with mode 0, or, if it is not on disk, waits for the
				// download through saveToGalleryListener.
				case 1:
					if(validMajorUri != null) {
						DateFormatter.exportImage(FullViewActivity.this, validMajorUri, 0);
					} else {
						// original file not available yet: download it first, then save
						MemMedia majorMedia = event.getMajorMedia();
						// An existing task is enabled so dispatchTouchEvent starts blocking
						// touches until it finishes; with no task, onMediaReady is called, which
						// does nothing in this class.
						ImportTask task = MediaTaskProvider.getInstance().getTask(majorMedia);
						if(task != null) {
							task.setEnabled(true);
							task.addListener(saveToGalleryListener);
						} else {
							onMediaReady(true, null, saveToGalleryListener);
						}
					}
					trackShareExportClick(1);
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);

		menuContainer = (MenuContainer) findViewById(R.id.container);

		topBar = (TrunxGridTopBar) findViewById(R.id.topbar);
		topBar.hideEditButton();
		topBar.hideAddButton();
		topBar.setBackgroundColor(getResources().getColor(R.color.elem_full_whitebar));
		topBar.setDateStyle(FontUtils.proximaRegular(), 15f);
		// The top bar starts GONE; barsHidden starts false, so the first toggleBars call shows
		// both bars.
		topBar.setVisibility(View.GONE);
		toolbar = findViewById(R.id.toolbar);
		
		downloadProgressView = (FullPageDownloadProgressView) findViewById(R.id.prog);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// getFullViewFragment returns null here, so the refresh happens only when a subclass
		// supplies a fragment.
		EventFullViewFragment fragment = getFullViewFragment();
		if(fragment != null) {
			fragment.refresh();
		}
		
		// onResume and onPause can run many times; the flag pairs each add with one remove.
		if(!listenerRegistered) {
			MomentStore.getInstance().addMomentListener(mediaListener);
			listenerRegistered = true;
		}

	}

	/**
	 * Hook for subclasses; the base class has no fragment.
	 */
	protected EventFullViewFragment getFullViewFragment() {
		return null;
	}

	@Override
	protected void onPause() {
		super.onPause();

		if(listenerRegistered) {
			MomentStore.getInstance().removeMomentListener(mediaListener);
			listenerRegistered = false;
		}
	}
	
	/**
	 * Touches are consumed while an enabled task exists for the current event's major media, and
	 * the download warning is shown instead of passing the touch on.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		MemEvent event = getCurrentEvent();
		if(event != null) {
			ImportTask task = MediaTaskProvider.getInstance().getTask(event.getMajorMedia());
			if(task != null && task.isEnabled()) {
				logoutNone();
				return true;
			}
		} 
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Hook for subclasses; with the null returned here most handlers in this class do nothing.
	 */
	protected MemEvent getCurrentEvent() {
		return null;
	}

	/**
	 * Called with true after a download and with the result of MediaFiles.isViewable from
	 * refreshShareMenu.
	 */
	protected void onPhotoStateChanged(boolean downloaded) {

	}

	// refresh the share menu state of the current event
	protected void refreshShareMenu() {
		
		// The refresh is only a call to onPhotoStateChanged, so the menu's look is up to
		// subclasses.
		MemEvent event = getCurrentEvent();
		
		if(event != null) {
			onPhotoStateChanged(MediaFiles.isViewable(event));
		}
	}

	/**
	 * Default hooks: index 0 and no event, for subclasses that page through events.
	 */
	protected int getEventIndex(MemEvent event) {
		return 0;
	}

	protected MemEvent getEventAt(int index) {
		return null;
	}

	private AlertDialog downloadWarningDialog;
	/**
	 * Builds the warning dialog once and reuses it on later touches.
	 */
	private void logoutNone() {
		if(downloadWarningDialog == null) {
			String message = getString(R.string.downloading_origin_photo_warning);
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideDownloadProgress();
					
					//cancel the download task
					MemEvent event = getCurrentEvent();
					if(event != null) {
						MediaTaskProvider.getInstance().removeTask(event.getMajorMedia());
					} else {
						Logger.error("FullView", "cancel download dialog event is null");
					}

					refreshShareMenu();
				}
			};

			// The click listener hides progress, removes the current media's task and refreshes
			// the menu; it is passed with the cancel and continue labels and a null second
			// listener.
			downloadWarningDialog = AlertDialogHelper.createAlertDialog(this, message, 
					getString(R.string.cancel), 
					getString(R.string.continue_string), 
					listener, 
					null);
		}

		downloadWarningDialog.show();
	}

	private void dismissOriginalDownloadWarning() {
		if(downloadWarningDialog != null) {
			downloadWarningDialog.dismiss();
		}
	}

	/**
	 * check whether current media major file is being downloaded
	 */
	protected boolean isMediaDownloading(MemMedia media) {
		return MediaTaskProvider.getInstance().isDownloading(media);
	}

	/**
	 * Save-only menu; it does nothing unless the original file URI is available, since no
	 * optimized fallback is used here.
	 */
	private void showSaveToGalleryMenu(final MemEvent event) {
		
		if(event == null || event.getMajorMedia() == null) {
			return;
		}
		
		final Uri validMajorUri = event.getValidMajorUri();
		if(validMajorUri == null) {
			return;
		}
		
		FullViewShareMenu menu = new FullViewShareMenu(this);

		menu.addCustomizeItem(0, R.string.save_to_gallery, R.drawable.btn_savetogallery_norml, 
				getResources().getDimensionPixelSize(R.dimen.sharemenu_item_save_to_gallery_width), 
				R.dimen.sharemenu_save_to_gallery_margin_left, 
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//track
				trackShareExportClick(1);
				
				// Exports with the media's own mime type through the application context.
				DateFormatter.exportMedia(getApplicationContext(), validMajorUri, event.getMajorMedia().mime);
			}
		});

		// Subclasses may add items before the menu is shown.
		customizeShareMenu(menu, event);
		
		menuContainer.show(menu);
	}

	/**
	 * Full share menu; it needs either the original or the optimized file, and returns silently
	 * when neither exists.
	 */
	private void showShareMenu(final MemEvent event) {
		
		if(event == null || event.getMajorMedia() == null) {
			return;
		}

		final String mime = event.getMajorMedia().mime;
		final Uri validMajorUri = event.getValidMajorUri();
        final Uri optimizedFileUri = OptizePitctureHelper.getInstance().getOptimizedFileUri
                (event.getHash(), mime);

		
		if(validMajorUri == null && optimizedFileUri == null) {
			return ;
		}
		
		FullViewShareMenu menu = new FullViewShareMenu(this);

		// load share menu
		menu.loadShareMenu(mime);

		//set email share menuitem clickListener
		menu.setEmailClickListener (new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The tapped view carries its ShareTarget as its tag; the row picked in
				// R.array.select_for_share is handled by ShareOptionHandler.
				final ShareTarget target = (ShareTarget) v.getTag();
				showShareTargetMenu(new ShareOptionHandler(FullViewActivity.this, target));
			}
			
		});

		//set SavetoGallery share menuitem clickListener
		menu.addCustomizeItem(0, R.string.save_to_gallery, R.drawable.btn_savetogallery_norml, -2, 
				R.dimen.sharemenu_save_to_gallery_margin_left, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save to gallery goes through the resolution menu, handled by
				// pictureActionListener.
				showResolutionMenu(pictureActionListener);
			}
		});

		//set system share menuitem clickListener
		menu.setSystemShareMenuItemClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				final ShareTarget target = (ShareTarget) v.getTag();

				//track
				trackShareTargetClick(target);

				// Sends straight to the target's component, not through a chooser.
				Intent i = new Intent();
				i.setType("image/jpeg");
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				ComponentName component = new ComponentName(target.getPackageNameAlias(), target.getLauncherClassName());
				i.setComponent(component);
				i.setAction(Intent.ACTION_SEND);

				// The original file is preferred; the optimized file is used only when no original
				// URI exists.
				Uri fileUri = null;
				if (null != validMajorUri){
					fileUri = validMajorUri;
				}else{
					fileUri = optimizedFileUri;
				}

				if(fileUri != null) {
                    String path = fileUri.getPath();
                    // If the current account's uid occurs in the path, everything from the uid on
                    // is appended to BRADETEC_PROVIDER_URI as one path segment, e.g. a path
                    // "/x/u42/p/a.jpg" with uid "u42" gives segment "u42/p/a.jpg"; paths without
                    // the uid are sent unchanged.
                    int where = path.indexOf(AccountManager.getInstance().getCurrentAccount().uid);
                    if (-1 != where) {
                        String realPath = path.substring(where);
                        fileUri = BRADETEC_PROVIDER_URI.buildUpon().appendPath(realPath).build();
                    }

                    i.putExtra(Intent.EXTRA_STREAM, fileUri);
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Read permission is granted on the stream URI so the receiving app can open
                    // it.
                    startActivity(i);
                }
			}

		});

		// More opens the system chooser with the media's own mime type, using the same file choice
		// and path rewrite as the system share items.
		menu.setMoreShareClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				//track
				trackShareMoreClick();
				
				Uri fileUri = null;
				if (null != validMajorUri){
					fileUri = validMajorUri;
				}else{
					fileUri = optimizedFileUri;
				}
				
				if(fileUri != null) {
					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);

                    String path = fileUri.getPath();
                    int where = path.indexOf(AccountManager.getInstance().getCurrentAccount().uid);
                    if (-1 != where) {
                        String realPath = path.substring(where);
                        fileUri = BRADETEC_PROVIDER_URI.buildUpon().appendPath(realPath).build();
                    }

                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
					shareIntent.setType(mime);
					startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
				}
			}

		});
		
		customizeShareMenu(menu, event);
		
		menuContainer.show(menu);
	}

	/**
	 * show Save or Share menu, depend on the moment media type
	 * 
	 * @param event
	 */
	public void showShareMenuFor(MemEvent event) {
		
		if(event == null || event.getMajorMedia() == null) {
			return;
		}
		
		// Media with fileType 4 gets only the save-to-gallery menu; every other type gets the full
		// share menu.
		if(event.getMajorMedia().fileType == 4){
			showSaveToGalleryMenu(event);
		}else{
            showShareMenu(event);
		}
	}

	/**
	 * Hook for subclasses to add or change items; empty here.
	 */
	protected void customizeShareMenu(FullViewShareMenu menu, MemEvent event) {
		
	}

	protected void showResolutionMenu(IntCallback listener) {
		showMenu(R.array.select_picture_resolution, listener);
	}

	protected void showShareTargetMenu(IntCallback listener) {
		showMenu(R.array.select_for_share, listener);
	}

	/**
	 * Replaces mainMenu with a new menu each time; the row clicked is passed as an index to the
	 * listener.
	 */
	protected void showMenu(int menuRes, IntCallback listener) {
		mainMenu = new TrunxMainMenu(this);
		mainMenu.setItems(menuRes);
		mainMenu.addCancelButton();
		mainMenu.setOnMenuItmesClickListener(listener);
		menuContainer.show(mainMenu);
	}

	protected TrunxMainMenu mainMenu;

	// do nothing callback methods
	protected void onMediaReady(boolean isDownloadListener, ShareTarget target, TaskListener listener) {}
	/**
	 * On a page change, the progress view shows the stored percent if the new media is
	 * downloading, or is hidden otherwise; null media leaves it as it was.
	 */
	public void onPageSelected(MemMedia media) {
	    if(null != media) {
	        if(isMediaDownloading(media)) {
	        	int progress = MediaTaskProvider.getInstance().getProgress(media);
				Logger.info("percent", "checkDonwloadingStateOnPageSelected: " + progress);
				showProgress(progress);

	        } else {
	        	hideDownloadProgress();
	        }
	    }
	}

	/**
	 * Only major media with a running download is handled; progress is a fraction, with sentinel
	 * values near -1 and -2.
	 */
	public void onDownloadProgress(double progress, boolean isDownloadListener, MemMedia media) {
		if(media.isMajor() && isMediaDownloading(media)) {

			// a progress around -1 means the download failed
			if((progress <= -0.9 && progress >= -1.1)) {
				// On failure the task is removed, progress hidden and the delayed failure toast
				// posted.
				startDownload(media);
				hideDownloadProgress();

				logoutFacebook();
			} else if((progress <= -1.9 && progress >= -2.1)) {
				// do nothing
			} else if(progress >= 0.0) {
				// A fraction is stored as a whole percent, e.g. 0.375 becomes 37, so
				// onPageSelected can show it later; other negative values fall through and are
				// ignored.
				MediaTaskProvider.getInstance().setProgress(media, (int) (progress * 100));
				updateProgress(progress);
			}
		}
	}

	/**
	 * showBars and hideBars set the flag directly, toggleBars flips it; all three animate from the
	 * new value.
	 */
	public void toggleBars() {
		barsHidden = !barsHidden;
		animateBars();
	}

	protected void showBars() {
		barsHidden = true;
		animateBars();
	}

	protected void hideBars() {
		barsHidden = false;
		animateBars();
	}

	private void animateBars() {
		// Animates only when the toolbar's visibility differs from the wanted state, so repeat
		// calls with the same state do nothing.
		if ((toolbar.getVisibility() == View.VISIBLE) != barsHidden) {
			// Showing slides the top bar from one of its own heights above into place; hiding
			// reverses it.
			TranslateAnimation topBarAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, barsHidden ? -1 : 0,
					Animation.RELATIVE_TO_SELF, barsHidden ? 0 : -1);

			// The toolbar slides from two of its own heights below into place, or back out the
			// same way.
			TranslateAnimation bottomBarAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, barsHidden ? 2 : 0,
					Animation.RELATIVE_TO_SELF, barsHidden ? 0 : 2);

			topBarAnim.setDuration(200);
			bottomBarAnim.setDuration(200);

			// Visibility is set before the 200 ms animations start.
			topBar.setVisibility(barsHidden ? View.VISIBLE : View.GONE);
			toolbar.setVisibility(barsHidden ? View.VISIBLE : View.GONE);

			topBar.startAnimation(topBarAnim);
			toolbar.startAnimation(bottomBarAnim);

			// A visible progress view is moved up when the bars appear and back to its default
			// place when they go.
			if (downloadProgressView.getVisibility() == View.VISIBLE) {
				if (barsHidden) {
					downloadProgressView.scrollUp();
				} else {
					downloadProgressView.scrollDownDefault();
				}
			}

		}

	}

	/**
	 * Negative percents are shown as 0; the view takes its default position when the toolbar is
	 * visible.
	 */
	protected void showProgress(int progress) {
		if (progress <= 0) {
			progress = 0;
		}

		boolean defaultPos = (toolbar.getVisibility() == View.VISIBLE);

		downloadProgressView.showProgress(defaultPos);
		downloadProgressView.updateProgress(progress);

	}

	protected void hideDownloadProgress() {
		downloadProgressView.hideProgress();
	}

	/**
	 * @param progress : fraction of progress, negative values are ignored
	 */
	protected void updateProgress(double progress) {
		int progressPercent = (int) (progress * 100);
		setProgressPercent(progressPercent);
	}

	/**
	 * @param progressPercent : percent of progress, negative values are ignored
	 */
	protected void setProgressPercent(int progressPercent) {
		// Negative percents are dropped; a hidden view is shown first, a visible one is just
		// updated.
		if (progressPercent >= 0) {

			if( downloadProgressView.getVisibility() != View.VISIBLE) {
				showProgress(progressPercent);
			} else {
				downloadProgressView.updateProgress(progressPercent);
			}
		}
	}


	/**
	 * Runs when a waited-for original download ends: closes the warning and exports the original
	 * with mode 0.
	 */
	TaskListener saveToGalleryListener = new TaskListener() {
		
		@Override
		public void notifyFinished(boolean isDownloadListener, ImportTask task) {
			MemEvent event = task.getEvent();
			if(event != null) {
				dismissOriginalDownloadWarning();
				DateFormatter.exportImage(FullViewActivity.this, event.getValidMajorUri(), 0);
			}	
		}
	};

	/**
	 * Runs when a download for a share target ends and sends the file straight to that target's
	 * component in a new task.
	 */
	TaskListener shareTargetListener = new TaskListener() {
		
		@Override
		public void notifyFinished(boolean isDownloadListener, ImportTask task) {
			MemEvent event = task.getEvent();
			if(event != null) {
				dismissOriginalDownloadWarning();
				
				ShareTarget target = task.getTarget();			
				ComponentName component = new ComponentName(target.getPackageNameAlias(), target.getLauncherClassName());
				Intent i = new Intent();
				i.setType("image/*");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setComponent(component);
				i.setAction(Intent.ACTION_SEND);
				
				// Uses the same uid-based path rewrite as the share menu items.
				Uri fileUri = event.getValidMajorUri();
                String path = fileUri.getPath();
                int where = path.indexOf(AccountManager.getInstance().getCurrentAccount().uid);
                if (-1 != where) {
                    String realPath = path.substring(where);
                    fileUri = BRADETEC_PROVIDER_URI.buildUpon().appendPath(realPath).build();
                }

				i.putExtra(Intent.EXTRA_STREAM, fileUri);
				
				startActivity(i);
			}
		}
	};

	protected void showMessage(String message) {
		DateFormatter.showMessage(getApplicationContext(), message);
	}

	/**
	 * Only removes the media's task from MediaTaskProvider.
	 */
	protected void startDownload(MemMedia media) {
		MediaTaskProvider.getInstance().removeTask(media);
	}

	/**
	 * Only major media of an existing current event is handled; media of other events still has
	 * its task removed at the end.
	 */
	public void onMediaDownloaded(MemMedia media) {
		if(media.isMajor()) {
			MemEvent currentEvent = getCurrentEvent();
			if(currentEvent != null) {
				if(currentEvent.containsMedia(media)) {
					ImportTask task = MediaTaskProvider.getInstance().getTask(media);
					if(task != null) {
						List<TaskListener> listeners = task.getListeners();
						// Every listener on the task is told the download is finished, e.g. a
						// pending save from pictureActionListener.
						for(TaskListener listener : listeners) {
							listener.notifyFinished(true, task);
						}
						
						// Index 1 tasks also refresh the fragment so the viewer can load the new
						// file.
						if(task.getIndex() == 1) {
							EventFullViewFragment eventFullViewFragment = getFullViewFragment();
							if(eventFullViewFragment != null) {
								eventFullViewFragment.refresh();
							}
						}
					}
	
					hideDownloadProgress();
					onPhotoStateChanged(true);
				}

				// The task is removed after its listeners ran, so later lookups find no task and
				// touches are no longer blocked.
				startDownload(media);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the shared MediaTaskProvider when this activity ends.
		MediaTaskProvider.getInstance().release();
	}

	@Override
	protected void onQuotaUpdated(TrunxQuotaInfo quota) {
		// The fragment is refreshed only when the quota is exceeded.
		if (quota.isExceedQuota()) {
			EventFullViewFragment eventFullViewFragment = getFullViewFragment();
			if(eventFullViewFragment != null) {
				eventFullViewFragment.refresh();
			}
		}
	}
	
	protected void trackShareExportClick(int value) {
		
		String actionName = "";
		String eventLabel = "";
		
		// Values 0 and 1 pick names for the two resolution rows; any other value sends empty
		// action and label strings.
		switch(value) {
		case 0: {
			actionName = "ShareMenuExportBtn_Clicked_PhotoViewer_1";
			eventLabel = "Share menu - Export (1)";
		}break;
		case 1: {
			actionName = "ShareMenuExportBtn_Clicked_PhotoViewer_2";
			eventLabel = "Share menu - Export (2)";
		}break;
		
		default: break;
		}
		
		Analytics.getInstance().trackEventWithValue("PhotoViewerShareMenu", 
				actionName, eventLabel, null);
	}

	/**
	 * Same scheme as trackShareExportClick for the mail rows.
	 */
	protected void trackShareMailClick(int value) {
		
		String actionName = "";
		String eventLabel = "";
		
		switch(value) {
		case 0: {
			actionName = "ShareMenuMailBtn_Clicked_PhotoViewer_1";
			eventLabel = "Share menu - Mail (1)";
		}break;
		case 1: {
			actionName = "ShareMenuMailBtn_Clicked_PhotoViewer_2";
			eventLabel = "Share menu - Mail (2)";
		}break;
			
		default: break;
		}
		
		Analytics.getInstance().trackEventWithValue("PhotoViewerShareMenu", 
				actionName, eventLabel, null);
	}

	protected void trackAddSharedpixClick() {
		Analytics.getInstance().trackEventWithValue("PhotoViewerShareMenu", 
				"ShareMenuAddSharedpixBtn_Clicked_PhotoViewer", "Share menu - AddSharedpix_PhotoViewer", null);
	}
	
	public void trackAddToAccountClick() {
		Analytics.getInstance().trackEventWithValue("PhotoViewerShareMenu", 
				"ShareMenuAddToTrunxAccountBtn_Clicked_PhotoViewer", "Share menu - AddToTrunxAccount_PhotoViewer", null);
	}
	
	private void trackShareMoreClick() {
		Analytics.getInstance().trackEventWithValue("PhotoViewerShareMenu", 
				"ShareMenuMoreBtn_Clicked_PhotoViewer", "Share menu - More_PhotoViewer", null);
	}
	
	/**
	 * Matches the target's package alias against package names in string resources; null targets,
	 * empty names and unknown packages send nothing.
	 */
	private void trackShareTargetClick(ShareTarget target) {
		
		if(target != null) {
			String packageName = target.getPackageNameAlias();
			if(!TextUtils.isEmpty(packageName)) {
				
				// Message and MMS packages send the same event, and email apps send none.
				if(packageName.equals(getString(R.string.share_facebook_package_name))) {
					//facebook
					Analytics.getInstance().trackEventWithValue("PhotoViewerShareMenu", 
							"ShareMenuFacebookBtn_Clicked_PhotoViewer", "Share menu - Facebook_PhotoViewer", null);
				} else if(packageName.equals(getString(R.string.share_instagram_package_name))) {
					//instagram
					Analytics.getInstance().trackEventWithValue("GridPageShareMenu", 
							"ShareMenuInstagramBtn_Clicked_PhotoViewer", "Share menu - Instagram_PhotoViewer", null);
				} else if(packageName.equals(getString(R.string.share_twitter_package_name))) {
					//twitter
					Analytics.getInstance().trackEventWithValue("GridPageShareMenu", 
							"ShareMenuTwitterBtn_Clicked_PhotoViewer", "Share menu - Twitter_PhotoViewer", null);
				} else if(packageName.equals(getString(R.string.share_email_package_name)) || 
						packageName.equals(getString(R.string.share_gmail_package_name))) {
					//email is not tracked
				} else if(packageName.equals(getString(R.string.share_message_package_name))) {
					//message
					Analytics.getInstance().trackEventWithValue("GridPageShareMenu", 
							"ShareMenuMessageBtn_Clicked_PhotoViewer", "Share menu - Message_PhotoViewer", null);
				} else if(packageName.equals(getString(R.string.shre_mms_package_name))) {
					//mms
					Analytics.getInstance().trackEventWithValue("GridPageShareMenu", 
							"ShareMenuMessageBtn_Clicked_PhotoViewer", "Share menu - Message_PhotoViewer", null);
				}
				
			}
		}
		
	}
	
}
