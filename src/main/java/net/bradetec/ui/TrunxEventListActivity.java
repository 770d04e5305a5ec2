/*
 * Base activity for grid-style event list screens: it holds a multi-selection of MemEvent objects,
 * a per-page "select all" flag keyed by page label, and the tool bar, top bar and menu container
 * that act on that selection. The top bar switches selection mode on and off, and the tool bar
 * sends tag, share and delete requests through overridable hooks to the tag picker, the share menu
 * and the delete confirmation. Photo sharing and exporting go through a resolution menu and a
 * count warning, then an AsyncTask that shows its progress in a dialog. Dismissing that dialog
 * asks whether to continue or cancel. getCurrentPage returns null here, so every page-dependent
 * step is skipped unless a subclass overrides it.
 */
package net.bradetec.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.bradetec.R;
import net.bradetec.analytics.Analytics;
import net.bradetec.core.CoreMessageHandler;
import net.bradetec.core.EventIndex;
import net.bradetec.core.Lifecycle;
import net.bradetec.core.ShareTarget;
import net.bradetec.core.sharing.ShareActionExecutor;
import net.bradetec.core.sharing.ShareLinkAction;
import net.bradetec.core.cache.ImageCache;
import net.bradetec.eventbus.MomentListenerAdapter;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.TrunxQuotaInfo;
import net.bradetec.model.TrunxTag;
import net.bradetec.ui.sharepix.FullViewShareMenu;
import net.bradetec.ui.sharepix.SelectSharedpixActivity;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.ExportCallback;
import net.bradetec.util.Logger;
import net.bradetec.util.MemoryExportTask;
import net.bradetec.util.ShareExportTask;

public class TrunxEventListActivity extends BaseActivity{
	
	/**
	 * Log tag used by the Logger calls in showDownloadProgress.
	 */
	static final String tag = TrunxEventListActivity.class.getSimpleName();
	
	/**
	 * Pending runnable that makes the loading indicator visible. While it is non-null,
	 * showLoadingDelayed queues nothing more, and cancelLoadingIndicator is the only place that
	 * clears it.
	 */
	private Runnable hideLoadingTask;
	
	/**
	 * 0 means normal browsing and 1 means selection mode. Only toggleSelectionMode sets it, and
	 * the select-all click handler does nothing unless it is 1.
	 */
	public int selectionMode = 0;
	
	/**
	 * Current selection, grouped per page: removeAllFromKey is called with the current page label
	 * to drop entries.
	 */
	EventIndex<MemEvent> selectedEvents = new EventIndex();
	
	/**
	 * Select-all flag per page label. A missing key is read as false everywhere it is queried.
	 */
	HashMap<String, Boolean> selectAllStates = new HashMap();
	
	protected MenuContainer menuContainer;
	
	private TrunxToolBar toolBar;
	
	TrunxGridTopBar topBar;
	
	private AskingYesNoQuestionView deleteConfirmView; 
	
	private ViewGroup mainContent;
	
	TextView selectAllView;

	private View loadingProgress;
	
	/**
	 * Whether shareExecutor is registered with MomentStore, so onResume and onPause add and remove
	 * it exactly once per pair.
	 */
	private boolean registered =  false;
	
	ShareActionExecutor shareExecutor = new ShareActionExecutor();
	
    /**
     * One-shot listener: openTagDialog registers it after tagging, and on message code 306 it
     * hides the progress and unregisters itself. onDestroy also removes it in case that message
     * never arrives.
     */
    MomentListenerAdapter eventHandler = new MomentListenerAdapter() {
    	@Override
    	public void onMessageReceived(Message msg) {
    		switch(msg.what){
			case 306:
				hideProgress();
				MomentStore.getInstance().removeMomentListener(this);
				break;
			default:
				break;
			}
    	}
    };
    
	
	/**
	 * Looks up and wires all views before calling onContentViewReady, so an override of that hook
	 * can already use every field. The tool bar starts hidden until selection mode is entered.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_list);
		selectAllView = (TextView) findViewById(R.id.selectAll);
		selectAllView.setOnClickListener(selectAllClickListener);
		mainContent = (ViewGroup) findViewById(R.id.main_content);
		toolBar = (TrunxToolBar) findViewById(R.id.toolbar);
		toolBar.setToolBarListener(toolBarListener);
		toolBar.setItemVisibility(1, 0);
		topBar = (TrunxGridTopBar) findViewById(R.id.topbar);
		topBar.setToolBarListener(topBarListener);
		menuContainer = (MenuContainer) findViewById(R.id.top_container);
		loadingProgress = findViewById(R.id.loading_progress);
		onContentViewReady(mainContent);
		setToolBarVisible(false);
	}
	

	/**
	 * Refreshes the current page on every resume, then registers the share executor if onPause had
	 * removed it.
	 */
	@Override protected void onResume()
	{
		super.onResume();
		
		PageListener one = getCurrentPage();
		if( one != null ) one.onRefresh();
		
		if (!registered){
			MomentStore.getInstance().addMomentListener(shareExecutor);
			registered = true;
		}
	}
	
	/**
	 * Unregisters the share executor so that share-link actions only run while this activity is in
	 * the foreground.
	 */
	@Override protected void onPause()
	{
		super.onPause();
		if (registered){
			MomentStore.getInstance().removeMomentListener(shareExecutor);
			registered = false;
		}
	}
	
	/**
	 * Shows the loading indicator after a short delay if the given page is the current one.
	 * @param page
	 */
	public void showLoadingDelayed(PageListener page)
	{
		// Ignored when a show is already pending or when the asking page is not the current one,
		// so a background page cannot bring up the indicator.
		if( hideLoadingTask == null && page == this.getCurrentPage() )
		{
			hideLoadingTask = new Runnable()
			{
				@Override public void run()
				{
					setLoadingVisible(true);
				}
			};
			// The 350 ms delay means a load that ends with cancelLoadingIndicator within that time
			// never shows the indicator at all.
			CoreMessageHandler.getInstance().postDelayed(hideLoadingTask, 350);
		}
	}
	
	/*
	 * hide loading indicator
	 */
	public void cancelLoadingIndicator()
	{
		// Does nothing when no show was queued. Otherwise it drops a still-pending show and
		// animates the indicator out if it already appeared.
		if( hideLoadingTask != null )
		{
			CoreMessageHandler.getInstance().removeCallbacks(hideLoadingTask);
			setLoadingVisible(false);
			hideLoadingTask = null;
		}
	}
	
	private void setLoadingVisible(boolean visible)
	{
		// Compares (currently VISIBLE) with the requested state and returns early when they match,
		// so the animation is not restarted on a repeated call.
		if( loadingProgress.getVisibility() == View.VISIBLE == visible ) return;
		
		AnimationSet animation = new AnimationSet(true);
		if( visible )
		{
			animation.setInterpolator(this, android.R.interpolator.decelerate_cubic);
		}
		else
		{
			animation.setInterpolator(this, android.R.interpolator.accelerate_cubic);
		}
		
		// Showing slides in from half of the view's own height above its position to 0 (330 ms)
		// while fading from 0 to 1 (250 ms). Hiding runs both in reverse with an accelerating
		// curve.
		TranslateAnimation slide = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0, 
				TranslateAnimation.RELATIVE_TO_SELF, 0, 
				TranslateAnimation.RELATIVE_TO_SELF, visible ? -0.5f : 0, 
				TranslateAnimation.RELATIVE_TO_SELF, visible ? 0 : -0.5f
		);
		slide.setDuration(330);
		
		AlphaAnimation fader = new AlphaAnimation(visible ? 0 : 1, visible ? 1 : 0);
		fader.setDuration(250);
		
		animation.addAnimation(slide);
		animation.addAnimation(fader);
		
		loadingProgress.startAnimation(animation);
		loadingProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
		
	}
	
	public void setToolBarVisible(final boolean visible)
	{
		// Resets the tool bar icons to the "nothing selected" state each time its visibility
		// changes.
		toolBar.setImageState(0);
		toolBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Hook called at the end of onCreate with the main content group. It is empty here.
	 */
	protected void onContentViewReady(ViewGroup parent)
	{
	}
	
	protected void showInMenuContainer(View v)
	{
		menuContainer.show(v);
	}
	
	/**
	 * Returns null here, so callers get no cache unless this is overridden.
	 */
	public ImageCache getImageCache(){
		return null;
	}
	
	public EventIndex<MemEvent> getSelectedEvents(){
		return selectedEvents;
	}
	
	public boolean isSelectAllChecked(String key){
		// False for a null or empty key and for a label that has never been set. Otherwise it
		// returns the stored flag.
		return !TextUtils.isEmpty(key) && selectAllStates.containsKey(key)?selectAllStates.get(key):false;
	}
	
	/**
	 * Drops a null entry first so the id loop cannot dereference null. It then copies each event
	 * id into an array sized to the remaining set, asks SLLib to remove them, and empties the set
	 * it was given.
	 */
	protected void deleteEvents(HashSet<MemEvent> events){
		events.remove(null);
		Iterator<MemEvent> registeredEvents = events.iterator();		
		int eventID[] = new int[events.size()];
		int position = 0;
		// Bounded by both the iterator and the array length, so the array index cannot overflow.
		while(registeredEvents.hasNext() && position<eventID.length){
			eventID[position] = registeredEvents.next().id;
			position++;
		}
		
		SLLib.removeEvents(eventID);
		events.clear();
	}
	
	/**
	 * Ignores an empty id. The label text changes only when the id matches the label of the
	 * current selectable page, so setting another page's flag just updates the map.
	 */
	public void setSelectAllState(final String id, final boolean state){
		Logger.info("state", "updateSelectAllState: state: "+state);
		if(!TextUtils.isEmpty(id)){
			selectAllStates.put(id, state);
			Lifecycle current = getCurrentSelectable();
			if(current != null){
				if(current.getLabel().equals(id)) {
					selectAllView.setText(state?R.string.de_select_all:R.string.select_all);
				}

			}
		}
	}
	
	public ArrayList<MemEvent> getSelectedEventList() {
		return selectedEvents.toList();
	}
	
	public boolean hasSelectedEvents(){
		return selectedEvents.size() > 0;
	}

	
	/**
	 * Shows the tag list full screen in the menu container. The keyboard watcher is attached to
	 * the root view. Accepting applies every chosen tag to every currently selected event in one
	 * SLLib call.
	 */
	public void openTagDialog() {
		CheckTagsListView view = new CheckTagsListView(TrunxEventListActivity.this);
		View  rootView = findViewById(R.id.rootView);
		view.watchKeyboardLayout(rootView);
		view.setAcceptTagItemsListener(new TagsCallback(){
			@Override
			public void onTagsChanged(ArrayList<TrunxTag> tags) {
				ArrayList<MemEvent> selectedEvents = getSelectedEventList();
				long[] tagIds = new long[tags.size()];
				int[] eventIds = new int[selectedEvents.size()];
				// Builds parallel id arrays. For example, 2 tags and 3 selected events give
				// tagEvents(int[3], long[2]).
				for(int i=0; i < tagIds.length; ++i)
					tagIds[i] = tags.get(i).getTagID();
				for(int n=0; n < eventIds.length; ++n)
					eventIds[n] = selectedEvents.get(n).id;
				SLLib.tagEvents(eventIds, tagIds);
				
				// With at least one tag, a progress indicator is shown until eventHandler receives
				// message 306, and the top bar leaves edit mode. With zero tags, tagEvents is
				// still called with an empty tag array and only the refresh follows.
				if(tags.size() > 0) {
					showProgress();
					MomentStore.getInstance().addMomentListener(eventHandler);
					topBar.toggleEdit();
				}
				
				refreshCurrentPage();
			}
		});
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		menuContainer.show(view);
	}
	
	protected void refreshCurrentPage() {
		PageListener one = getCurrentPage();
		if( one != null ) one.onRefresh();
	}
	
	/**
	 * Back first closes whatever the menu container shows. The key is consumed only when hide
	 * reports that something was closed.
	 */
	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			if (menuContainer.hide())
				return true;				
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Image state 1 when at least one event is selected, 0 otherwise.
	 */
	public void updateToolBarState() {
		if (hasSelectedEvents())
			toolBar.setImageState(1);
		else
			toolBar.setImageState(0);
	}
	
	/**
	 * Returns null here, which turns refreshes, select-all handling and mode switching into no-ops
	 * unless overridden.
	 */
	protected PageListener getCurrentPage()
	{
		return null;
	}
	
	/**
	 * The current page if it also implements Lifecycle, which supplies the label used as the key
	 * in selectAllStates and selectedEvents.
	 */
	private Lifecycle getCurrentSelectable()
	{
		PageListener one = getCurrentPage();
		return one instanceof Lifecycle ? (Lifecycle)one : null;
	}
	

	
	/**
	 * Sets the select-all text from the stored flag of the current page; a missing key shows the
	 * plain "select all" text.
	 */
	protected void updateSelectAllText()
	{
		Lifecycle current = getCurrentSelectable();
		if( current != null )
		{
			String key = current.getLabel();
			boolean selected = selectAllStates.containsKey(key) ? selectAllStates.get(key) : false;
			selectAllView.setText(selected ? R.string.de_select_all : R.string.select_all);
		}
	}
	
	public TrunxToolBar getToolBar()
	{
		return toolBar;
	}
	
	public TrunxGridTopBar getTopBar(){
		return topBar;
	}
	
	/**
	 * Hook invoked by the top bar's onAction. It is empty here.
	 */
	protected void onSelectionChanged(){
		
	}
	
	/**
	 * switch between selection mode and none select mode.
	 */
	protected void toggleSelectionMode(View v) {
		// The selection and all select-all flags are cleared even when there is no current page.
		// The view's selected flag decides the direction: if it was selected, mode becomes 0, the
		// tool bar hides and the grid's top padding is restored; otherwise mode becomes 1 and the
		// tool bar shows.
		PageListener one = getCurrentPage();
		selectAllStates.clear();
		selectedEvents.clear();
		if(one!=null) {
			if (v.isSelected()) {
				selectionMode = 0;
				one.onPageSelected(selectionMode);
				v.setSelected(false);
				setToolBarVisible(false);
			} else {
				v.setSelected(true);
				selectionMode = 1;
				one.onPageSelected(selectionMode);
				setToolBarVisible(true);
			}
			selectAllView.setVisibility(v.isSelected()?View.VISIBLE:View.GONE);
			selectAllView.setText(R.string.select_all);
			int paddingTop = getResources().getDimensionPixelSize(R.dimen.grid_page_padding_top);
			// Top padding is 0 in selection mode and grid_page_padding_top otherwise, with the
			// select-all label visible only in selection mode.
			mainContent.setPadding(0, v.isSelected()?0:paddingTop, 0, 0);
		}
	}
	
    /**
     * Warns only at 15 or more items: 14 calls onPositive at once, while 15 shows the dialog. The
     * cancel button has no listener, so onNegative is never called from here.
     */
    void showExportConfirm(int picCount, final TwoActionCallback callback) {
    	
    	if (picCount >= 15){
			AlertDialog dialog = 
					new AlertDialog.Builder(TrunxEventListActivity.this)
					.setMessage(getString(R.string.export_too_many_warning, picCount))
					.setPositiveButton(R.string.continue_string, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (callback!= null)
								callback.onPositive();
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.create();

			dialog.show();
		}
    	else{
    		if (callback!= null)
				callback.onPositive();
    	}
    }
    
    /**
     * Not cancelable, so the dialog can only be closed through a button. Continue calls onPositive
     * and cancel calls onNegative.
     */
    void showDownloadConfirm(final TwoActionCallback callback){
    	AlertDialog dialog =
		new AlertDialog.Builder(TrunxEventListActivity.this)
				.setMessage(getString(R.string.downloading_origin_photo_warning))
				.setPositiveButton(R.string.continue_string, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null){
							callback.onPositive();
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { //cancel all
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null){
							callback.onNegative();
						}
					}
				})
				.create();
		
		dialog.setCancelable(false);
		dialog.show();
    	
    }
    
    /**
     * Builds the share menu for the current selection. The save-to-gallery, add-to-sharedpix and
     * share-link items are always added. The email, system-share and "more" actions are added only
     * for image or video MIME types.
     */
    protected void showShareMenu(){
    	final List<MemEvent> selectedEvents = getSelectedEventList();
		
		// A MIME type containing "video" skips the resolution menu and uses share index 2. Other
		// types ask for a resolution first, which yields index 0 or 1.
		final String mimeType = DateFormatter.getMimeType(selectedEvents);
		FullViewShareMenu shareMenu = new  FullViewShareMenu(TrunxEventListActivity.this);		
		int eventCount = selectedEvents.size();
		// The menu receives both the selected count and the limit from
		// DateFormatter.getMaxShareCount.
		int limit = DateFormatter.getMaxShareCount(selectedEvents);
		
		
		shareMenu.setShareLimits(eventCount, limit);
		
		shareMenu.addCustomizeItem(0, 
				R.string.save_to_gallery, R.drawable.btn_savetogallery_norml, 
				getResources().getDimensionPixelSize(R.dimen.sharemenu_item_import_to_my_trunx_width), 
				R.dimen.sharemenu_add_to_sharepix_margin_left, 
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {				
						
						// The video export is tracked as index 0 but exported with index 2, and it
						// skips the count warning.
						if(mimeType.toLowerCase().contains("video")){
							trackExportClick(0);
							showExportProgress(2);
						}
						else{
							showResolutionMenu(new IndexCallback() {			
								@Override
								public void onIndexChanged(final int index) {
									// The count warning uses the selection size at the time a
									// resolution is picked, not when the menu was built.
									showExportConfirm(getSelectedEventList().size(), new TwoActionCallback(){
										@Override
										public void onPositive() {
											trackExportClick(index);
											showExportProgress(index);
										}
										
										@Override
										public void onNegative() {
											
										}
									});
									
								}
							});
						}
					}
				});
		
		
		// Non-media selections get no email, system-share or "more" handlers and no loadShareMenu
		// call.
		boolean mediaType = isMediaType(mimeType, selectedEvents.size());
		if (mediaType) {
			
			shareMenu.setEmailClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View view) {
					
					if(mimeType.toLowerCase().contains("video")){
						// For a video the share starts before the click is tracked. For photos the
						// tracking happens as soon as a resolution is picked, before the count
						// warning, so it is recorded even if that warning is then cancelled.
						startShareIntent(((ShareTarget)view.getTag()), mimeType, 2);
						onShareAppSelected((ShareTarget)view.getTag(),0);
					}
					else{
						showResolutionMenu(new IndexCallback() {							
							@Override
							public void onIndexChanged(final int index) {
								onShareAppSelected((ShareTarget)view.getTag(),index);
								showExportConfirm(selectedEvents.size(), new TwoActionCallback(){
									@Override
									public void onPositive() {
										startShareIntent(((ShareTarget)view.getTag()), mimeType, index);
									}
									
									@Override
									public void onNegative() {
										
									}
								});
							}
						});
					}
					
				}
			});
			
			// The second argument is true when more than one event is selected.
			shareMenu.loadShareMenu(mimeType, selectedEvents.size() > 1? true: false);
			
			shareMenu.setSystemShareMenuItemClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View view) {
					
					if(mimeType.toLowerCase().contains("video")){
						startShareIntent(((ShareTarget)view.getTag()), mimeType, 2);
						onShareAppSelected((ShareTarget)view.getTag(),0);
					}
					else{
						showResolutionMenu(new IndexCallback() {							
							@Override
							public void onIndexChanged(final int index) {
								onShareAppSelected((ShareTarget)view.getTag(),index);
								showExportConfirm(selectedEvents.size(), new TwoActionCallback(){
									@Override
									public void onPositive() {
										startShareIntent(((ShareTarget)view.getTag()), mimeType, index);
									}
									
									@Override
									public void onNegative() {
										
									}
								});
							}
						});
					}
				}
			});
			
			shareMenu.setMoreShareClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					if(mimeType.toLowerCase().contains("video")){
						trackMoreClick(0);
						// The "more" path passes an intent with only a MIME type and no component
						// to the share task.
						Intent intent = new Intent();	
						intent.setType(mimeType);
						showDownloadProgress(intent,2);
					}
					else{
						showResolutionMenu(new IndexCallback() {							
							@Override
							public void onIndexChanged(final int index) {
								trackMoreClick(index);
								showExportConfirm(getSelectedEventList().size(), new TwoActionCallback(){
									@Override
									public void onPositive() {
										Intent intent = new Intent();	
										intent.setType(mimeType);
										showDownloadProgress(intent, index);
									}
									
									@Override
									public void onNegative() {
										
									}
								});
								
								
							}
						});
					}
				}
			});
		}
		
		// Opens SelectSharedpixActivity with request code 0. The chosen room is handled in
		// onActivityResult.
		shareMenu.addCustomizeItem(1, 
				R.string.sharedpix_select_sharedpix, R.drawable.btn_addtosharepix_norml, 
				getResources().getDimensionPixelSize(R.dimen.sharemenu_item_import_to_my_trunx_width), 
				R.dimen.sharemenu_add_to_sharepix_margin_left, 
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						trackAddSharedpixClick();
						Intent intent =new Intent(TrunxEventListActivity.this,SelectSharedpixActivity.class);
						startActivityForResult(intent, 0);
					}
				});
		
		shareMenu.addCustomizeItem(2, 
				R.string.create_share_link, R.drawable.btn_sharelink_norml, 
				getResources().getDimensionPixelSize(R.dimen.sharemenu_item_create_share_link), 
				R.dimen.sharemenu_create_share_link_margin_left, 
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Copies the selection before requesting the link, then hands a
						// ShareLinkAction to shareExecutor. The action gets the component name
						// from the clicked view's ShareTarget tag, or null when there is no tag.
						final ArrayList<MemEvent> events = new ArrayList<MemEvent>(selectedEvents.size());
						events.addAll(selectedEvents);
						SLLib.requestShareLink(events);
						shareExecutor.execute(new ShareLinkAction(TrunxEventListActivity.this, v.getTag() == null ? null : ((ShareTarget)v.getTag()).getComponentName()));
					}
				});

		showInMenuContainer(shareMenu);	
    }
    
    /**
     * Builds an explicit intent for the chosen app, with the given MIME type and a read-URI grant
     * flag. The intent is passed to the share task instead of being started here.
     */
    private void startShareIntent(ShareTarget target,String mimeType,int shareIndex) {
		Intent intent = new Intent();		
		intent.setType(mimeType);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.setComponent(new ComponentName(target.getPackageNameAlias(), target.getLauncherClassName()));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		showDownloadProgress(intent, shareIndex);
    }
    
    
    private boolean isMediaType(String mimeType,int selected){
    	boolean mediaType = true;
		if (mimeType.indexOf("image") != 0 && mimeType.indexOf("video") != 0) {
			mediaType = false;
		}
		return mediaType;
    }
    
    /**
     * Maps the menu result to a share index: result 1 becomes index 0, and any other result
     * becomes index 1. The callback is invoked for every result the menu reports.
     */
    private void showResolutionMenu(final IndexCallback callback) {
    	
		TrunxMainMenu menu = new TrunxMainMenu(TrunxEventListActivity.this);
		menu.setItems(R.array.select_picture_resolution);
		menu.addCancelButton();
		menu.setOnMenuItmesClickListener(new IntCallback() {
			
			@Override
			public void onResult(int result) {
				
				int index = result;
				if (result == 1){
					index = 0;
				}
				else{
					index = 1;
				}
				callback.onIndexChanged(index);
			}
		});
		
		showInMenuContainer(menu);
	}
    
	/**
	 * The dialog is shown before the task is built, and the task receives its text view and the
	 * dialog so it can report progress in them.
	 */
	private void showExportProgress(int shareIndex) {
    	final ArrayList<MemEvent> events = getSelectedEventList();
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(TrunxEventListActivity.this);
    	LayoutInflater inflater = LayoutInflater.from(TrunxEventListActivity.this);
    	
    	View progressView = inflater.inflate(R.layout.trunx_waiting_dialog, null);
    	final AlertDialog dialog = builder.setView(progressView).create();
    	
    	dialog.show();
    	
    	TextView textView = (TextView) progressView.findViewById(R.id.text);
    	
    	final MemoryExportTask exportTask = new MemoryExportTask(textView, dialog, events, shareIndex);
    	exportTask.setCallback(new ExportCallback() {
			
			@Override
			public void onComplete(boolean allOk, List<MemEvent> errorEvents) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(TrunxEventListActivity.this);
				// On full success, the edit button is reset and toggleSelectionMode is passed the
				// top bar's edit button. This clears the selection and leaves selection mode
				// before the "done" message appears.
				if(allOk) {
					topBar.resetEditButton();
					toggleSelectionMode(topBar.getEditBtn());
					builder.setMessage(getString(R.string.export_done))
							.setPositiveButton(R.string.ok, null)
							.create()
							.show();
				}
				else {
					// On partial failure, the exported list minus the failed events is the set
					// that succeeded. If the selection still holds all of them, the page's
					// select-all flag is cleared. The succeeded events are then removed under the
					// page label, and the page is refreshed.
					if(errorEvents != null) {
						builder.setMessage(getString(R.string.multiple_export_error, errorEvents.size()))
							.setPositiveButton(R.string.ok, null)
							.create()
							.show();
						
						Lifecycle current = getCurrentSelectable();
						if(current != null) {	
							
							events.removeAll(errorEvents);
							
							if(getSelectedEvents().containsAll(events)){
								setSelectAllState(current.getLabel(), false);
							}
							
							getSelectedEvents().removeAllFromKey(current.getLabel(), events);
							getCurrentPage().onRefresh();
						}
					}
				}
			}
		});
    	
    	// Every dismissal of the progress dialog asks whether to continue. Continue shows the
    	// dialog again only while the task reports running. Cancel stops the task and leaves
    	// selection mode.
    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {  			
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				showDownloadConfirm(new TwoActionCallback(){
					@Override
					public void onPositive() {
						if(exportTask.running)
							dialog.show();
					}
					
					@Override
					public void onNegative() { //cancel all
						exportTask.cancel(true);
						topBar.resetEditButton();
						toggleSelectionMode(topBar.getEditBtn());
					}
				});
			}
		});
    	// Runs on the thread-pool executor so that it does not wait behind other AsyncTasks on the
    	// default serial executor.
    	exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
    }
    
    /**
     * Same dialog-and-task flow as showExportProgress, but the prepared intent is passed as the
     * task parameter. Success only leaves selection mode and shows no message.
     */
    void showDownloadProgress(final Intent intent,int shareIndex) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	LayoutInflater inflater = LayoutInflater.from(this);
    	
    	View progressView = inflater.inflate(R.layout.trunx_waiting_dialog, null);
    	final AlertDialog dialog = builder.setView(progressView).create();
    	
    	TextView textView = (TextView) progressView.findViewById(R.id.text);
    	final ArrayList<MemEvent> events = getSelectedEventList();
    	final ShareExportTask shareTask = new ShareExportTask(textView, dialog, events, shareIndex);
    	shareTask.setCallback(new ExportCallback() {
			
			@Override
			public void onComplete(boolean allOk, List<MemEvent> errorEvents) {
				AlertDialog.Builder builder = new AlertDialog.Builder(TrunxEventListActivity.this);
				if(allOk) {
					topBar.resetEditButton();
					toggleSelectionMode(topBar.getEditBtn());
				}
				else {
					builder.setMessage(getString(R.string.multiple_download_error, errorEvents.size()))
						.setPositiveButton(R.string.ok, null)
						.create()
						.show();
					
					// Like the export path, this removes the events that succeeded from the
					// current page's selection and refreshes the page.
					Lifecycle current = getCurrentSelectable();
					if(current != null) {
						events.removeAll(errorEvents);
						if(getSelectedEvents().containsAll(events)){	
							setSelectAllState(current.getLabel(), false);
						}
						getSelectedEvents().removeAllFromKey(current.getLabel(), events);
						getCurrentPage().onRefresh();
					}
					
				}
			}
		});
    	
       	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialogInterface)
			{
				Logger.debug(tag, "download progress dialog dismissed");
				showDownloadConfirm(new TwoActionCallback() {
					@Override public void onPositive() {
						if(shareTask.running)
							dialog.show();
					}
					
					@Override public void onNegative() { //cancel all
						shareTask.cancel(true);
						topBar.resetEditButton();
						toggleSelectionMode(topBar.getEditBtn());
					}
				});	
			}
		});
       	Logger.debug(tag, "show downloadprogress dialog");
    	dialog.show();
    	shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent);
	}
    
    /**
     * Request code 0 comes from the add-to-sharedpix item. The selected events are added to the
     * room before toggleSelectionMode clears the selection. Selection mode is left whether or not
     * a room was chosen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	switch(requestCode){
    	case 0:
    		if (resultCode ==  RESULT_OK){
    			// A missing "room_id" extra yields -1, and nothing is added in that case.
    			int id = data.getIntExtra("room_id", -1);
    			if (-1 != id) {
    				SLLib.addEventsIntoRoom(id, getSelectedEventList());
    			}
    		}
    		 topBar.resetEditButton();
    		 toggleSelectionMode(topBar.getEditBtn());
    		break;
    	}
    }	
    
	/**
	 * Works only in selection mode with a selectable page. It flips that page's flag, where a
	 * missing flag counts as false so the first click selects all. It then calls begin to select
	 * or end to deselect, and stores the flag and updates the text.
	 */
	private View.OnClickListener selectAllClickListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			if(selectionMode == 1) {
				Lifecycle current = getCurrentSelectable();
				if(current != null) {
					String label = current.getLabel();
					boolean state = !selectAllStates.containsKey(label) ? true : !selectAllStates.get(label);
					if(state)
						current.begin();
					else
						current.end();
					
					selectAllStates.put(label, state);
					TextView selectAllBtn = (TextView)v;
					selectAllView.setText(state ? R.string.de_select_all : R.string.select_all);
				}
			}
		}
	};	
	
	/**
	 * Routes the tool bar's three callbacks to the tag, share and delete hooks, which subclasses
	 * can override one level at a time.
	 */
	TutorialCallbacks toolBarListener = new TutorialCallbacks() {
		@Override public void onPrevious()
		{
			onTagRequested();
		}
		
		@Override public void onNext()
		{
			onShareRequested();
		}
		
		@Override public void onFinish()
		{
			onDeleteRequested();
		}
	};
	
	protected void onTagRequested()
	{
		showTagPicker();
	}
	
	protected void onShareRequested()
	{
		showShareMenu();
	}
	
	protected void onDeleteRequested()
	{
		requestDelete();
	}
	
	protected void requestDelete()
	{
		showDeleteDialog();
	}

	protected void showTagPicker()
	{
		openTagDialog();
	}

	/**
	 * A click on the top bar toggles selection mode using the clicked view's selected flag.
	 * Dismiss clears the selection and flags and finishes the activity. Action forwards to
	 * onSelectionChanged.
	 */
	ViewActionListener topBarListener = new ViewActionListener()
	{

		@Override
		public void onClick(View view)
		{
			toggleSelectionMode(view);
		}

		@Override public void onDismiss()
		{
			selectedEvents.clear();
			selectAllStates.clear();
			finish();
		}

		@Override public void onAction()
		{
			onSelectionChanged();
		}
	};
	
	/**
	 * Both overloads pass the date and location straight to the top bar. One takes a text date and
	 * the other a numeric date.
	 */
	protected void setDateAndLocation(String s, String l)
	{
		getTopBar().setDate(s);
		getTopBar().setLocation(l);
	}

	protected void setDateAndLocation(int date, String l)
	{
		getTopBar().setDate(date);
		getTopBar().setLocation(l);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MomentStore.getInstance().removeMomentListener(eventHandler);
	}
	
	/**
	 * Returns "city, country" when both short names exist and just the city when the country is
	 * null. It returns null when the input is empty or no city is parsed, even if a country is.
	 */
	protected String getShortNames(String locationString)
	{
		String location = null;
		if(!TextUtils.isEmpty(locationString)) {
			Pair<String, String> pair = DateFormatter.parseLocation(locationString).parseToShortNames();
			String city = pair.first;
			String country = pair.second;
			if( city != null )
			{
				location = city;
				if( country != null )
				{
					location += ", " + country;
				}
			}
		}
		return location;
	}
	
	/**
	 * Refreshes the current page only when the quota is reported as exceeded.
	 */
	@Override
	protected void onQuotaUpdated(TrunxQuotaInfo quotaInfo) {
		if(quotaInfo.isExceedQuota()) {
			PageListener one = getCurrentPage();
			if( one != null ) one.onRefresh();
		}
	}
	
	/*
	 *  Delete confirm 
	 */
	public void showDeleteDialog(){
		
		// A new confirmation view is created on each call. Yes clears the current page's
		// select-all flag, deletes the selected events and resets the tool bar icons, but stays in
		// selection mode. No does nothing.
		deleteConfirmView = new AskingYesNoQuestionView(TrunxEventListActivity.this, R.string.delete_question);
		deleteConfirmView.setOnDeleteListener(new YesNoListener() {
			
			@Override
			public void onYes() {
			 	Lifecycle current = getCurrentSelectable();
		    	if(current != null) {
		    		setSelectAllState(current.getLabel(),false);
		    	}
		    	
		    	deleteEvents(selectedEvents.getAll());
				getToolBar().setImageState(0); 
			}
			
			@Override
			public void onNo() {
				
			}
		});
		
		menuContainer.show(deleteConfirmView);
		
    }
    
    @Override
    public void onBackPressed() {
    	// The selection and flags are cleared after the default back handling.
    	super.onBackPressed();
    	selectedEvents.clear();
		selectAllStates.clear();
    }
    
    /**
     * Returns the map itself, so changes by callers affect the select-all state here.
     */
    public HashMap<String, Boolean> getSelectAllStates() {
		return selectAllStates;
	}
    
    /*-----------------------TRACK CODES--------------------------*/
    private void trackExportClick(int shareIndex)
    {
    	// Share index 0 maps to the "_2" action and label strings and index 1 to the "_1" ones.
    	// Any other index sends empty strings. The event value is the current selection size.
    	String eventLabelString = "";
		String eventActionString = "";
		switch (shareIndex) {
		case 0:
			eventActionString = "ShareMenuExportBtn_Clicked_GridPage_2";
			eventLabelString = "Grid page share menu - Export (2)";
			break;
		case 1:
			eventActionString = "ShareMenuExportBtn_Clicked_GridPage_1";
			eventLabelString = "Grid page share menu - Export (1)";
			break;

		default:
			break;
		}
    	
        Analytics.getInstance()
			.trackEventWithValue(
				"GridPageShareMenu",
				eventActionString,
				eventLabelString,
				(long)getSelectedEventList().size());
    }
    
    /**
     * Logs an add-to-sharedpix click with the selection size as its value.
     */
    private void trackAddSharedpixClick()
    {
        Analytics.getInstance()
			.trackEventWithValue(
				"GridPageShareMenu",
				"ShareMenuAddSharedpixBtn_Clicked_GridPage",
				"Share menu - AddSharedpix_GridPage",
				(long)getSelectedEventList().size());
    }
    
    /**
     * Same index-to-string mapping as trackExportClick, used for the "more" share action.
     */
    private void trackMoreClick(int shareIndex)
    {
    	String eventLabelString = "";
		String eventActionString = "";
		switch (shareIndex) {
		case 0:
			eventActionString = "ShareMenuMoreBtn_Clicked_GridPage_2";
			eventLabelString = "Grid page share menu - More (2)";
			break;
		case 1:
			eventActionString = "ShareMenuMoreBtn_Clicked_GridPage_1";
			eventLabelString = "Grid page share menu - More (1)";
			break;

		default:
			break;
		}
    	
        Analytics.getInstance()
			.trackEventWithValue(
				"GridPageShareMenu",
				eventActionString,
				eventLabelString,
				(long)getSelectedEventList().size());
    }
    
    /**
     * Logs an add-to-account click with the selection size as its value. Nothing in this class
     * calls it.
     */
    public void trackAddToAccountClick()
    {
        Analytics.getInstance()
			.trackEventWithValue(
				"GridPageShareMenu",
				"ShareMenuAddToTrunxAccountBtn_Clicked_GrdiPage",
				"Share menu - AddToTrunxAccount_GridPage",
				(long)getSelectedEventList().size());
    }
    
    /**
     * Matches the target's package alias against package names in string resources and picks a
     * per-app tracker. Both mail packages share trackMailClick, and both message packages share
     * trackMessageClick. A null target, an empty alias or an unmatched package logs nothing.
     */
    private void onShareAppSelected(ShareTarget target, int shareIndex)
    {
    	if (target == null)	return;

    	String packageName = target.getPackageNameAlias();
		if (TextUtils.isEmpty(packageName)) return;
		
		int size = getSelectedEventList().size();
		
		if (packageName.equals(this.getString(R.string.share_facebook_package_name)))
		{
			trackFacebookClick(shareIndex, size);
		}
		else if (packageName.equals(this.getString(R.string.share_instagram_package_name)))
		{
			trackInstagramClick(shareIndex, size);
		}
		else if (packageName.equals(this.getString(R.string.share_twitter_package_name)))
		{
			trackTwitterClick(shareIndex, size);				
		}
		else if (packageName.equals(this.getString(R.string.share_email_package_name)))
		{
			trackMailClick(shareIndex, size);
		}
		else if (packageName.equals(this.getString(R.string.share_gmail_package_name)))
		{
			trackMailClick(shareIndex, size);
		}
		else if (packageName.equals(this.getString(R.string.share_message_package_name)))
		{
			trackMessageClick(shareIndex, size);
		}
		else if (packageName.equals(this.getString(R.string.shre_mms_package_name)))
		{
			trackMessageClick(shareIndex, size);
		}
    }
    
    /**
     * Each per-app tracker uses the same index mapping: 0 gives the "_2" strings, 1 gives the "_1"
     * strings, and other values give empty strings. The count passed by the caller is the value.
     */
    private void trackFacebookClick(int shareIndex, int picCount)
    {
    	String eventActionString = "";
    	String eventLabelString = "";
    	
		switch (shareIndex) {
		case 0:
			eventActionString = "ShareMenuFacebookBtn_Clicked_GridPage_2";
			eventLabelString = "Grid page share menu - Facebook (2)";
			break;
		case 1:
			eventActionString = "ShareMenuFacebookBtn_Clicked_GridPage_1";
			eventLabelString = "Grid page share menu - Facebook (1)";
			break;

		default:
			break;
		}
		
		 Analytics.getInstance()
			.trackEventWithValue(
				"GridPageShareMenu",
				eventActionString,
				eventLabelString,
				(long)picCount);
    }
    
    private void trackTwitterClick(int shareIndex, int picCount)
    {
    	String eventActionString = "";
    	String eventLabelString = "";
    	
		switch (shareIndex) {
		case 0:
			eventActionString = "ShareMenuTwitterBtn_Clicked_GridPage_2";
			eventLabelString = "Grid page share menu - Twitter (2)";
			break;
		case 1:
			eventActionString = "ShareMenuTwitterBtn_Clicked_GridPage_1";
			eventLabelString = "Grid page share menu - Twitter (1)";
			break;

		default:
			break;
		}
		
		 Analytics.getInstance()
			.trackEventWithValue(
				"GridPageShareMenu",
				eventActionString,
				eventLabelString,
				(long)picCount);
    }
    
    private void trackInstagramClick(int shareIndex, int picCount)
    {
    	String eventActionString = "";
    	String eventLabelString = "";
    	
		switch (shareIndex) {
		case 0:
			eventActionString = "ShareMenuInstagramBtn_Clicked_GridPage_2";
			eventLabelString = "Grid page share menu - Instagram (2)";
			break;
		case 1:
			eventActionString = "ShareMenuInstagramBtn_Clicked_GridPage_1";
			eventLabelString = "Grid page share menu - Instagram (1)";
			break;

		default:
			break;
		}
		
		 Analytics.getInstance()
			.trackEventWithValue(
				"GridPageShareMenu",
				eventActionString,
				eventLabelString,
				(long)picCount);
    }
    
    private void trackMailClick(int shareIndex, int picCount)
    {
    	String eventActionString = "";
    	String eventLabelString = "";
    	
		switch (shareIndex) {
		case 0:
			eventActionString = "ShareMenuMailBtn_Clicked_GridPage_2";
			eventLabelString = "Grid page share menu - Mail (2)";
			break;
		case 1:
			eventActionString = "ShareMenuMailBtn_Clicked_GridPage_1";
			eventLabelString = "Grid page share menu - Mail (1)";
			break;

		default:
			break;
		}
		
		 Analytics.getInstance()
			.trackEventWithValue(
				"GridPageShareMenu",
				eventActionString,
				eventLabelString,
				(long)picCount);
    }
    
    private void trackMessageClick(int shareIndex, int picCount)
    {
    	String eventActionString = "";
    	String eventLabelString = "";
    	
		switch (shareIndex) {
		case 0:
			eventActionString = "ShareMenuMessageBtn_Clicked_GridPage_2";
			eventLabelString = "Grid page share menu - Message (2)";
			break;
		case 1:
			eventActionString = "ShareMenuMessageBtn_Clicked_GridPage_1";
			eventLabelString = "Grid page share menu - Message (1)";
			break;

		default:
			break;
		}
		
		 Analytics.getInstance()
			.trackEventWithValue(
				"GridPageShareMenu",
				eventActionString,
				eventLabelString,
				(long)picCount);
    }
}
