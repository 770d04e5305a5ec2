/*
 * Shows a list of MemEvent items in a full-screen pager, one event per page, and keeps the top
 * bar's date and location in step with the page on screen. It also plays each event's voice clip.
 * The pager adapter builds each page's fragment from getEventAt2. Each time the primary page
 * changes, it refreshes the audio button and queues downloads for that page and its neighbours.
 * Core callbacks through ViewDataListener move currentPosition and reload the adapter. Audio state
 * (playingKey, audioState, audioActive) is shared by the click listener, page listener, player
 * callbacks and playbackHandler, which can step the pager back a page while one clip plays.
 */
package net.bradetec.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;

import net.bradetec.R;
import net.bradetec.core.CoreMessageHandler;
import net.bradetec.core.ImportTask;
import net.bradetec.core.ShareTarget;
import net.bradetec.core.TaskListener;
import net.bradetec.core.ViewDataListener;
import net.bradetec.core.sharing.ShareLinkAction;
import net.bradetec.core.cache.MomentCache;
import net.bradetec.eventbus.MediaProgressListener;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.BaseKey;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.OptizePitctureHelper;
import net.bradetec.model.TrunxTag;
import net.bradetec.ui.sharepix.FullViewShareMenu;
import net.bradetec.ui.sharepix.SelectSharedpixActivity;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.Logger;
import net.bradetec.util.MediaFiles;

/**
 * Most actions find the page's fragment through pagerAdapter.findFragment(currentPosition), so
 * that field must match the page before its fragment is used.
 */
public abstract class EventDetailActivity extends FullViewActivity implements ViewDataListener
{
	// constants
	static final String TAG = EventDetailActivity.class.getSimpleName();
	
	
	// data
	protected ArrayList<MemEvent> events;
	
	/**
	 * Index of the page on screen; getPreviousEvent, getNextEvent, findNextAudioIndex and every
	 * findFragment lookup read it.
	 */
	protected int currentPosition;
	// start event..
	protected MemEvent startEvent;
	
	// playing audio..
	BaseKey playingKey;
	
	/**
	 * Set true when playback starts or the pager comes to rest, false on drag and in stopAudio;
	 * onPageSelected re-syncs a playing clip only while this is false.
	 */
	boolean audioActive;
	
	// 0=playing; 1=paused; 2=none
	int audioState = 2;
	
	/**
	 * Last state passed to onViewDataChanged or onEventsChanged; this class only stores it.
	 */
	protected int callbackState = 0;
	
	//////// may be null
	protected ImagePagerAdapter pagerAdapter;
	
	ViewPager pager;
	
	private ImageView shareButton;
	
	private ImageView tagButton;
	
	private ImageView deleteButton;
	// audio control
	ImageView audioControl;
	/**
	 * Created lazily by playAudio and reused across clips; released and nulled on dismiss, back
	 * key and destroy, so each use checks for null.
	 */
	MediaPlayer mediaPlayer;
	
	// 控件listener // tag share delete~
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The pager and the tag, share and delete buttons share this listener; the delete
			// button only calls animateBars, while deleteCurrentEvent is reached from the yes
			// answer in showDeleteDialog.
			switch(v.getId())
			{
				case R.id.pager:
					toggleBars();
					break;
				case R.id.tag:
				{
					showTagDialog();
					
					break;
				}
				case R.id.share:
					MemEvent e = getCurrentEvent();
					
					// No fragment is attached at the current position yet, so there is nothing to
					// share.
					if(e == null)
					{
						return;
					}
					
					showShareMenuFor(e);
					
					break;
				case R.id.delete:
					// 删除当前picture
					animateBars();
					
					break;
			}
		}
	};
	
	/**
	 * 4 * 4 = 16; not read anywhere in this class.
	 */
	protected int defaultPageSize = 4 * 4;
	private MomentCache imageCache;
	
	/**
	 * Registered with MomentStore in onCreate and removed in onDestroy; it reacts only to media of
	 * the event on the current page.
	 */
	private MediaProgressListener mediaObserver = new MediaProgressListener()
	{
		@Override
		public void update(final Observable observable, final Object data)
		{
		}
		
		@Override
		public void onMediaProgress(MemMedia media, double ratio, boolean flag)
		{
			EventDetailFragment f = (EventDetailFragment)pagerAdapter.findFragment(currentPosition);
			
			if(f == null)
			{
				return;
			}
			
			MemEvent e = f.getEvent();
			
			if(e == null)
			{
				return;
			}
			MemMedia em = e.getMajorMedia();
			
			// Progress of the current event's major media drives the download indicator.
			if(em != null && em.equals(media))
			{
				onDownloadProgress(ratio, flag, media);
			}
			
			// When a fileType 3 media of this event reaches ratio 1.0, the audio button gets its
			// playable image.
			if((media.fileType == 3) && (ratio == 1.0D) && e.containsMedia(media))
				audioControl.setImageResource(R.drawable.echo_pix_control);
		}
	};
	
	/**
	 * The page count follows activity.events, while each page's event comes from the subclass's
	 * getEventAt2, so getEventAt2 is asked for positions 0 to events.size() - 1.
	 */
	public class ImagePagerAdapter extends PerformanceFragmentPagerAdapter
	{
		final EventDetailActivity activity;
		
		public ImagePagerAdapter(EventDetailActivity activity, FragmentManager fm)
		{
			super(fm);
			this.activity = activity;
		}
		
		@Override
		public int getCount()
		{
			return activity.events != null ? activity.events.size() : 0;
		}
		
		@Override
		public Fragment getItem(int i)
		{
			activity.pager.getCurrentItem();
			
			MemEvent e = getEventAt2(i);
			
			// A null event is only logged; the fragment is still created with it.
			if(e == null)
				Logger.error(TAG, "getItem : event = null");
				
			return EventDetailFragment.newInstance(i, e);
		}
		
		@Override
		protected void onPrimaryFragmentChanged(int position, Fragment fragment)
		{
			// Runs when the pager's primary page changes: first the audio button is set for that
			// page, then the page and its neighbours are queued for download.
			if(fragment == null)
			{
				return;
			}
			
			EventDetailFragment f = (EventDetailFragment)fragment;
			updateAudioControls(f);
			preloadAround(position);
		}
	}
	
	@Override
	public EventFullViewFragment getFullViewFragment()
	{
		return getCurrentFragment();
	}
	
	@Override
	public void onViewDataChanged(int errorCode, int state, int pageSize, int currentPositoin)
	{
		this.callbackState = state;
		
		// try to set the currentPosition to the new index, in case it's changed.
		int newIndex = pageSize - currentPositoin + currentPosition;
		
		if(newIndex < 0)
		{
			newIndex = 0;
		}
		
		currentPosition = newIndex;
		
		logoutNone();
		
		// The adapter is reloaded before the pager moves, so the new count is known when
		// setCurrentItem runs.
		trackShareMoreClick();
		
		if(pager != null)
			pager.setCurrentItem(currentPosition);
		
		// The top bar shows the event now current (the pager may stay on its page, e.g. after deleting the first).
		MemEvent current = getEventAt2(currentPosition);
		if(current != null)
			showSaveToGalleryMenu(current);
	}
	
	@Override
	public void onEventsChanged(int count, final int state)
	{
		// Only stores the state and reloads the adapter; currentPosition is left as it is.
		callbackState = state;
		
		trackShareMoreClick();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registering here lets core data callbacks reach this activity; onDestroy clears it.
		CoreMessageHandler.getInstance().setViewDataListener(this);
		
		SLLib.consumeResponseDetailViewPaginateAction(true);
		
		startEvent = getIntent().getParcelableExtra("ExtraStartParam_MemEvent");
		logoutFacebook();
		
		MomentStore.getInstance().addMediaListener(mediaObserver);
		
		// The list starts with the start event alone, so findEventIndex below yields 0 for it.
		events = new ArrayList<MemEvent>();
		events.add(startEvent);
		
		imageCache = MomentCache.getInstance(this);
		// The cache reports to eventHandler; onPause flushes it and onDestroy closes it.
		imageCache.setHandler(eventHandler);
		topBar.setToolBarListener(new ViewActionListener()
		{
			@Override
			public void onClick(View v)
			{
			}
			
			@Override
			public void onDismiss()
			{
				// The player is released before finishing so it doesn't outlive the screen.
				if(mediaPlayer != null)
				{
					mediaPlayer.release();
					mediaPlayer = null;
				}
				
				finish();
			}
			
			@Override
			public void onAction()
			{
				
			}
		});
		
		// 初始化主要界面元素
		pager = (ViewPager)findViewById(R.id.pager);
		
		pagerAdapter = new ImagePagerAdapter(this, getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.setPageMargin((int)(getResources().getDimension(R.dimen.image_detail_pager_margin)));
		// Keeps one page on each side alive, the same reach as preloadAround.
		pager.setOffscreenPageLimit(1);
		pager.setOnClickListener(clickListener);
		
		setPageChangeListener();
		
		shareButton = (ImageView)findViewById(R.id.share);
		deleteButton = (ImageView)findViewById(R.id.delete);
		tagButton = (ImageView)findViewById(R.id.tag);
		
		audioControl = (ImageView)findViewById(R.id.audio_control);
		
		// add onclick listener
		shareButton.setOnClickListener(clickListener);
		deleteButton.setOnClickListener(clickListener);
		tagButton.setOnClickListener(clickListener);
		audioControl.setOnClickListener(audioClickListener);
		
		// show the image!
		 MemEvent event = getIntent().getParcelableExtra("ExtraStartParam_MemEvent");
		 event.getTime();
		 
		// special case where no image existed
        if (event.getHash() == null)
        {
			finish();
        }
        else
        {
            int startIndex = findEventIndex(startEvent);
            
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            
            // findEventIndex gives -1 when the start event is absent; then the pager stays on its
            // default page and the top bar is not filled.
            if (startIndex != -1)
            {
                currentPosition = startIndex;
                pager.setCurrentItem(currentPosition);
                
                showSaveToGalleryMenu(startEvent);
                
                if(startEvent.hasAudio())
                	audioControl.setVisibility(View.VISIBLE);
            }
        }
	}
	
	private void setPageChangeListener()
	{
		
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int pos)
			{
				//分享页切换次数
				trackEventWithValue("PhotoViewerSwipeContent",
						"PhotoViewerContent_Swiped", "Swiped Photo Viewer Content", null);
				
				// The page being left is deactivated before currentPosition changes, because
				// findFragment is keyed by that field.
				EventDetailFragment fragment = (EventDetailFragment)pagerAdapter.findFragment(currentPosition);
				
				if(fragment != null)
				{
					fragment.deactivate();
				}
				
				currentPosition = pos;
				
				EventDetailFragment fragment2 = (EventDetailFragment)pagerAdapter.findFragment(currentPosition);
				
				if(fragment2 == null)
				{
					return;
				}
				
				MemEvent event = fragment2.getEvent();
				
				if(event == null)
				{
					return;
				}
				
				showSaveToGalleryMenu(event);
				
				refreshShareMenu();
				
				fragment2.activate();
				
				MemMedia majorMedia = event.getMajorMedia();
				EventDetailActivity.this.onPageSelected(majorMedia);
				
				// If the new page carries the clip now playing (same audio key), playback goes on;
				// when not active and still playing, it is paused, seeked to this page's duration
				// and restarted. Any other clip is stopped and the button reset to level 0.
				if(event.hasAudio())
				{
					audioControl.setVisibility(View.VISIBLE);
					
					//控制语音的逻辑
					if(event.getAudioMedia().getKey().equals(playingKey))
					{
						if(!audioActive)
						{
							if(audioState == 0)
							{
								// playing
								mediaPlayer.pause();
								syncAudioPosition();
								mediaPlayer.start();
							}
						}
					}
					else
					{
						audioControl.setImageLevel(0);
						
						//不同声音需要停止。
						stopAudio();
					}
				}
				else
				{
					audioControl.setVisibility(View.GONE);
					
					stopAudio();
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
			}
			
			@Override
			public void onPageScrollStateChanged(int state)
			{
				switch(state)
				{
					case ViewPager.SCROLL_STATE_SETTLING:
						break;
					// Dragging cancels the pending step message and marks audio inactive; reaching
					// IDLE sends a new tick and marks it active again.
					case ViewPager.SCROLL_STATE_DRAGGING:
						playbackHandler.removeMessages(0);
						audioActive = false;
						break;
					case ViewPager.SCROLL_STATE_IDLE:
						playbackHandler.sendEmptyMessage(0);
						audioActive = true;
						break;
				}
			}
		});
	}
	
	/**
	 * Compares the player position in seconds with the current event's major media duration and
	 * seeks only when they differ by more than a second. The cast binds before the multiply: a
	 * duration of 4.7 seeks to 4 * 1000 = 4000 ms. Any exception, including one from a null
	 * current event, is printed and ignored.
	 */
	final void syncAudioPosition()
	{
		try
		{
			if(mediaPlayer != null)
			{
				double currentPosition = mediaPlayer.getCurrentPosition() / 1000.0D;
				
				// this is in second of type double..
				double duration = getCurrentDuration();
				
				if(Math.abs(currentPosition - duration) > 1.0D)
				{
					mediaPlayer.seekTo((int)duration * 1000);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Message 0 is a polling tick. While audioState is 0 and the previous event carries the
	 * playing clip, it checks every 500 ms whether the player position is within one second of the
	 * previous event's major media duration, and if so animates the pager back one page. With no
	 * previous event or another clip, the ticks stop.
	 */
	final Handler playbackHandler = new Handler()
	{
		@Override
		public void handleMessage(final Message msg)
		{
			try
			{
				if(audioState == 0)
				{
					MemEvent previousEvent = getPreviousEvent();
					
					if(previousEvent == null)
					{
						removeMessages(0);
						return;
					}
					
					MemMedia m = previousEvent.getAudioMedia();
					
					if((m != null) && m.getKey().equals(playingKey))
					{
						float audioDuration = mediaPlayer.getCurrentPosition() / 1000.0F;
						double diff = Math.abs(previousEvent.getMajorMedia().duration - audioDuration);
						
						if(diff <= 1.0D)
						{
							pager.setCurrentItem(currentPosition - 1, true);
						}
						
						sendEmptyMessageDelayed(0, 500);
					}
					else
					{
						removeMessages(0);
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};
	
	// audioUI update
	private void updateAudioControls(EventDetailFragment fragment)
	{
		// Maps audioState to drawable levels for the clip now playing: 0 (playing) gives 2, 1
		// (paused) gives 1, 2 (none) gives 0; any other clip shows 0. audioClickListener reads
		// these levels back as the action to take.
		EventDetailFragment frag = fragment;
		if(frag == null)
			return;
		
		MemEvent event = frag.getEvent();
		
		if(event == null)
		{
			return;
		}
		
		MemMedia media = event.getMajorMedia();
		onPageSelected(media);
		
		if(event.hasAudio())
		{
			audioControl.setVisibility(View.VISIBLE);
			
			MemMedia m = event.getAudioMedia();
			// The playable image is set only once the audio file is on disk.
			boolean haveAudio = MediaFiles.hasAudioFile(event);
			
			if(haveAudio)
			{
				audioControl.setImageResource(R.drawable.echo_pix_control);
			}
			
			if(!m.getKey().equals(playingKey))
			{
				audioControl.setImageLevel(0);
			}
			else
			{
				int level = 0;
				
				switch(audioState)
				{
					case 0:
						level = 2;
						break;
					case 1:
						level = 1;
						break;
					case 2:
						level = 0;
						break;
				}
				
				audioControl.setImageLevel(level);
			}
		}
		else
		{
			audioControl.setVisibility(View.GONE);
			
			return;
		}
	}
	
	@Override
	protected void onPhotoStateChanged(boolean visible)
	{
		shareButton.setEnabled(visible);
		shareButton.setClickable(visible);
		// A disabled share button is drawn at 40% opacity.
		shareButton.setAlpha(visible ? 1.0F : 0.4F);
	}
	
	private int findEventIndex(MemEvent event)
	{
		
		boolean found = false;
		// Linear search by equals; -1 when absent, the same result as getEventIndex's indexOf.
		int idx = 0;
		for(MemEvent e : events)
		{
			if(e.equals(event))
			{
				found = true;
				break;
			}
			idx++;
		}
		
		return found ? idx : -1;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		if (imageCache != null) {
			// Flushing on pause keeps cached images written while the activity is hidden.
			imageCache.flushCache();
		}
		
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Undoes what onCreate registered (pagination flag, data listener, cache, media listener),
		// then frees the player, resets the audio fields and stops the local HTTP server.
		SLLib.consumeResponseDetailViewPaginateAction(false);
		
		CoreMessageHandler.getInstance().setViewDataListener(null);
		
		dismissOriginalDownloadWarning();
		
		if (imageCache != null) {
			imageCache.closeCache();
		}
		
		System.gc();
		
		MomentStore.getInstance().removeMediaListener(mediaObserver);
		
		if(mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		playingKey = null;
		
		audioState = 2;
		
		SLLib.stopLocalHttpServer();
	}
	
	protected void showSaveToGalleryMenu(MemEvent event)
	{
		long time = event.getTime();
		
		this.topBar.setDate(DateFormatter.format(time));
		
		String city = null;
		// The location shows as "big, small", as big alone, or as null when the big name or the
		// whole location is missing.
		if(!TextUtils.isEmpty(event.location))
		{
			Pair<String, String> l = DateFormatter.parseLocation(event.location).parseToShortNames();
			String big = l.first;
			String small = l.second;
			
			if(big != null)
				if(small != null)
					city = big + ", " + small;
				else
					city = big;
			else
			{
				city = null;
			}
			
			topBar.setLocation(city);
		}
		else
		{
			topBar.setLocation(city);
		}
	}
	
	public void trackShareMoreClick()
	{
		if(pagerAdapter != null)
		{
			// Only reloads the adapter, so getCount picks up the current size of events.
			Logger.debug(TAG, "notify adapter data changed count:" + pagerAdapter.getCount());
			pagerAdapter.notifyDataSetChanged();
		}
	}
	
	// show tag dialog
	final void showTagDialog()
	{
		CheckTagsListView v = new CheckTagsListView(this);
		v.watchKeyboardLayout(findViewById(R.id.rootView));
		
		v.setAcceptTagItemsListener(new TagsCallback()
		{
			@Override
			public void onTagsChanged(ArrayList<TrunxTag> checkedTags)
			{
				// The fragment is looked up when tags are accepted, not when the dialog opens, so
				// the tags go to whichever page is current at that moment.
				EventDetailFragment fragment = (net.bradetec.ui.EventDetailFragment)pagerAdapter.findFragment(currentPosition);
				
				if(fragment != null)
				{
					MemEvent event = fragment.getEvent();
					
					if(event == null)
					{
						return;
					}
					
					long[] tagIds = new long[checkedTags.size()];
					
					for(int i = 0; i < tagIds.length; i++)
					{
						tagIds[i] = ((TrunxTag)checkedTags.get(i)).getTagID();
					}
					
					SLLib.tagEvents(new int[] {event.id}, tagIds);
				}
			}
		});
		
		v.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
		
		menuContainer.show(v);
	}
	
	protected void deleteCurrentEvent()
	{
		EventDetailFragment fragment = (EventDetailFragment)pagerAdapter.findFragment(currentPosition);
		
		if(fragment != null)
		{
			final MemEvent event = fragment.getEvent();
			
			if(event != null)
			{
				// A playing or paused clip keeps going only if the previous or next event has the
				// same audio key; otherwise it is stopped.
				if(audioState == 0 || audioState == 1)
				{
					MemEvent previousEvent = getPreviousEvent();
					MemEvent nextEvent = getNextEvent();
					boolean pre = false;
					
					boolean next = false;
					
					if(previousEvent != null && previousEvent.hasAudio())
					{
						pre = previousEvent.getAudioMedia().getKey().equals(playingKey);
					}
					
					if(nextEvent != null && nextEvent.hasAudio())
					{
						next = nextEvent.getAudioMedia().getKey().equals(playingKey);
					}
					
					if (!next && !pre)
					{
						stopAudio();
					}
				}
				
				// The pager moves back one page before removal, clamped at 0; deleting page 0
				// keeps the pager at 0.
				int page = currentPosition - 1;
				
				if(page < 0)
					page = 0;
					
				pager.setCurrentItem(page);
				
				// remove event ..

				SLLib.removeEvent(event);
			}
			
			// With a single event in the list, the activity finishes after the delete.
			if(events.size() == 1)
			{
				finish();
			}
		}
		else
		{
			Logger.info("deleteInDetail", "fragment == null");
		}
	}
	
	public abstract void dismissOriginalDownloadWarning();
	
	@Override
	protected MemEvent getCurrentEvent()
	{
		EventDetailFragment fragment = (EventDetailFragment)pagerAdapter.findFragment(currentPosition);
		
		return (fragment != null) ? fragment.getEvent() : null;
	}
	
	final MemEvent getPreviousEvent()
	{
		// Both neighbour lookups return null past the ends of the list.
		if(currentPosition > 0)
		{
			return events.get(currentPosition - 1);
		}
		
		return null;
	}
	
	private MemEvent getNextEvent()
	{
		if(currentPosition + 1 < events.size())
		{
			return events.get(currentPosition + 1);
		}
		
		return null;
	}
	
	public EventDetailFragment getCurrentFragment()
	{
		return (EventDetailFragment)pagerAdapter.findFragment(currentPosition);
	}
	

	
	// 播放语音
	private View.OnClickListener audioClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The drawable level is both the shown state and the action code: level 0 or 1 becomes
			// 2 and calls play (0) or resume (1); level 2 becomes 1 and calls pause; any other
			// level becomes 0 with no matching action.
			ImageView view = (ImageView)v;
			Drawable d = view.getDrawable();
			
			int currentLevel = d.getLevel();
			int nextLevel = 2;
			
			switch(currentLevel)
			{
				case 0:
				case 1:
					// play or resume
					break;
				case 2:
					// pause
					nextLevel = 1;
					break;
				default:
					nextLevel = 0;
					break;
			}
			
			view.setImageLevel(nextLevel);
			
			onAudioAction(getCurrentEvent(), currentLevel);
		}
	};
	
	public int findNextAudioIndex()
	{
		// Walks forward while following events carry the playing clip and returns the last index
		// of that run. For example, with currentPosition 1, events 2 and 3 sharing the key and
		// event 4 not, it returns 3. If the run reaches the end of the list, or nothing is
		// playing, it returns currentPosition.
		if(playingKey != null)
		{
			for(int i = currentPosition + 1; i < events.size(); i++)
			{
				MemEvent e = events.get(i);
				
				if(!e.hasAudio())
				{
					return i - 1;
				}
				
				MemMedia m = e.getAudioMedia();
				
				if(!playingKey.equals(m.getKey()))
				{
					return i - 1;
				}
			}
		}
		
		return currentPosition;
	}
	
	final void stopAudio()
	{
		// Clears all audio state, then resets the player to idle so playAudio can give the same
		// instance a new data source; if stop throws IllegalStateException, it is printed and
		// reset is skipped.
		playbackHandler.removeMessages(0);
		audioActive = false;
		playingKey = null;
		audioState = 2;
		
		try
		{
			if(mediaPlayer != null)
			{
				mediaPlayer.stop();
				mediaPlayer.reset();
			}
		}
		catch(IllegalStateException ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	// 音频监听事件
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			// After a clip ends, the button returns to level 0 on a page with audio and is hidden
			// otherwise.
			if(pagerAdapter != null)
			{
				EventDetailFragment fragment = (EventDetailFragment)pagerAdapter.findFragment(currentPosition);
				
				if(fragment != null)
				{
					MemEvent event = fragment.getEvent();
					
					if(event != null)
					{
						if(event.hasAudio())
						{
							audioControl.setImageLevel(0);
						}
						else
							audioControl.setVisibility(View.GONE);
					}
				}
			}
			
			stopAudio();
		}
	};
	
	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener()
	{
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			if(pagerAdapter != null)
			{
				// Same button reset as on completion, but the button is also made visible for a
				// page with audio.
				EventDetailFragment fragment = (EventDetailFragment)pagerAdapter.findFragment(currentPosition);
				
				if(fragment != null)
				{
					MemEvent event = fragment.getEvent();
					
					if(event != null)
					{
						if(event.hasAudio())
						{
							audioControl.setVisibility(View.VISIBLE);
							audioControl.setImageLevel(0);
						}
						else
							audioControl.setVisibility(View.GONE);
					}
				}
			}
			
			stopAudio();
			
			// Returning false makes MediaPlayer also call the completion listener after an error.
			return false;
		}
	};
	
	private double getCurrentDuration()
	{
		
		return getCurrentEvent().getMajorMedia().duration;
	}
	
	private void playAudio(MemEvent event)
	{
		// The listeners are attached once, when the player is first created.
		if(mediaPlayer == null)
		{
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnErrorListener(errorListener);
			mediaPlayer.setOnCompletionListener(completionListener);
		}
		
		MemMedia m = event.getAudioMedia();
		
		if(m != null)
		{
			// playingKey is set before the file check and cleared again if the file is missing.
			playingKey = m.getKey();
			
			try
			{
				File f = new File(m.filename);
				
				if(f.exists() && f.isFile())
				{
					// Prepared synchronously, so this call blocks until the file is ready.
					mediaPlayer.setDataSource(m.filename);
					mediaPlayer.prepare();
					mediaPlayer.start();
					audioActive = true;
					audioState = 0;
					
					// Jumps to the last page of the run that shares this clip, and the ticks start
					// from there.
					int newCurrentPosition = findNextAudioIndex();
					
					if(newCurrentPosition != currentPosition)
					{
						pager.setCurrentItem(newCurrentPosition);
					}
					
					playbackHandler.sendEmptyMessage(0);
				}
				else
				{
					// With no local file, the button goes back to level 0, and for a server event
					// the event's media are requested.
					audioControl.setImageLevel(0);
					playingKey = null;
					
					// from server
					if(event.isInServer())
					{
						SLLib.getMediasOfEvent(event);
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				
				audioActive = false;
				audioControl.setImageLevel(0);
				stopAudio();
			}
		}
	}
	
	public void onAudioAction(MemEvent event, int action)
	{
		// Action codes are the drawable levels: 0 starts a new clip, 1 resumes the paused player
		// and restarts the ticks, 2 pauses and stops them.
		switch(action)
		{
			case 0:
				// play
				playAudio(event);
				break;
			case 1:
				// resume.
				
				if(mediaPlayer != null)
				{
					mediaPlayer.start();
					audioState = 0;
					audioActive = true;
					
					playbackHandler.sendEmptyMessage(0);
				}
				break;
			case 2:
				// pause.
				
				if(mediaPlayer != null)
				{
					mediaPlayer.pause();
					audioState = 1;
					playbackHandler.removeMessages(0);
				}
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// 处理popupView
			if(menuContainer.hide())
				return true;
				
			if(mediaPlayer != null)
			{
				playbackHandler.removeMessages(0);
				
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	public abstract void animateBars();
	
	public abstract void logoutFacebook();
	
	protected abstract void logoutNone();
	
	// 删除对话框
	protected void showDeleteDialog()
	{
		AskingYesNoQuestionView d = new AskingYesNoQuestionView(this, R.string.delete_question);
		d.setOnDeleteListener(new YesNoListener()
		{
			@Override
			public void onNo()
			{
			}
			
			@Override
			public void onYes()
			{
				// Deletion runs only on a yes answer; no does nothing.
				deleteCurrentEvent();
			}
		});
		
		menuContainer.show(d);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode)
		{
			// Request code 2 matches startActivityForResult in customizeShareMenu; room_id -1
			// means no room was returned.
			case 2:
				if(resultCode == RESULT_OK)
				{
					int room_id = data.getIntExtra("room_id", -1);
					
					if(-1 != room_id)
					{
						// add event into room.
						MemEvent event = getCurrentFragment().getEvent();
						if(event != null)
						{
							// A one-item list, separate from the events field, so the room request
							// gets only the current event.
							ArrayList<MemEvent> events = new ArrayList<MemEvent>();
							events.add(event);
							SLLib.addEventsIntoRoom(room_id, events);
						}
					}
				}
				
				break;
		}
	}
	
	@Override
	protected void customizeShareMenu(FullViewShareMenu shareMenu, MemEvent event)
	{
		shareMenu.addCustomizeItem(1, R.string.sharedpix_select_sharedpix, R.drawable.btn_addtosharepix_norml,
				getResources().getDimensionPixelSize(R.dimen.sharemenu_item_import_to_my_trunx_width),
				R.dimen.sharemenu_add_to_sharepix_margin_left, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						trackAddSharedpixClick();
						
						Intent intent = new Intent(EventDetailActivity.this, SelectSharedpixActivity.class);
						startActivityForResult(intent, 2);
					}
				});
		shareMenu.addCustomizeItem(2, R.string.create_share_link, R.drawable.btn_sharelink_norml,
				getResources().getDimensionPixelSize(R.dimen.sharemenu_item_create_share_link),
				R.dimen.sharemenu_create_share_link_margin_left, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						EventDetailFragment current = getCurrentFragment();
						
						ArrayList<MemEvent> events = new ArrayList<MemEvent>(1);
						events.add(current.getEvent());
						SLLib.requestShareLink(events);
						
						// The target's component name is passed when the clicked view has a
						// ShareTarget tag, null otherwise.
						mediaListener.handle(new ShareLinkAction(EventDetailActivity.this, v.getTag() == null ? null
								: ((ShareTarget)v.getTag()).getComponentName()));
					}
				});
	}
	
	@Override
	protected void onMediaReady(boolean isUpload, ShareTarget shareTarget, TaskListener listener)
	{
		super.onMediaReady(isUpload, shareTarget, listener);
		
		MemEvent event = getCurrentEvent();
		if(event == null)
		{
			return;
		}
		
		// Only server events not already downloading start a major image download; the ImportTask
		// carries the share target and listener for when it finishes.
		if(event.isInServer())
		{
			if(!isMediaDownloading(event.getMajorMedia()))
			{
				SLLib.downloadMajorImage(event.getTime(), event.getHash(), 0, 0, 0, 0);
				ImportTask task = new ImportTask(event, 0, 0, isUpload, listener);
				task.setTarget(shareTarget);
				postDownloadUpdate(task);
			}
		}
	}
	
	@Override
	protected MemEvent getEventAt(int index)
	{
		if(events != null)
		{
			// Returns null for a null list or an index at or past its size.
			if(index < events.size())
			{
				return events.get(index);
			}
		}
		
		return null;
	}
	
	@Override
	protected int getEventIndex(MemEvent event)
	{
		return (events != null && event != null) ? events.indexOf(event) : -1;
	}

	
	/**
	 * The events last handed to showShareMenu by preloadAround; used to skip repeat preloads for
	 * the same set.
	 */
	private ArrayList<MemEvent> loadedEvents = new ArrayList<MemEvent>(3);
	private void preloadAround(int index)
	{
		if(index < 0 || index >= events.size())
		{
			return;
		}
		
		// Builds the list in the order previous, next, current, each added once; edge pages lack a
		// neighbour. For index 0 of 3 events it holds events 1 and 0.
		int previous = index - 1;
		int next = index + 1;
		
		ArrayList<MemEvent> preloadEvents = new ArrayList<MemEvent>(3);
		
		if(previous >= 0 && previous < events.size())
		{
			MemEvent e = events.get(previous);
			
			if(!preloadEvents.contains(e))
			{
				preloadEvents.add(e);
			}
		}
		
		if(next >= 0 && next < events.size())
		{
			MemEvent e = events.get(next);
			
			if(!preloadEvents.contains(e))
			{
				preloadEvents.add(e);
			}
		}
		
		MemEvent current = events.get(index);
		
		if(!preloadEvents.contains(current))
		{
			preloadEvents.add(current);
		}
		
		refreshShareMenu();
		
		// List equals depends on order, so only an identical list in the same order skips the
		// preload.
		if(!preloadEvents.equals(loadedEvents))
		{
			loadedEvents = preloadEvents;
			
			Iterator<MemEvent> iter = preloadEvents.iterator();
			
			while(iter.hasNext())
			{
				MemEvent e = iter.next();
				
				
				showShareMenu(e);
			}
		}
	}
	
	protected void showShareMenu(MemEvent event)
	{
		if (event != null)
		{

            int type = event.getType();

            // Type 0 downloads the image when neither an optimized file nor a valid major file
            // exists; type 1 does the same and also fetches the voice when its audio file is
            // missing; other types trigger nothing.
            switch (type) {
                case 0:
                    if (!MediaFiles.hasOptimizedFile(event)) {
                        if (!MediaFiles.hasValidMajorFile(event)) {
                            downloadImage(event);
                        }
                    }
                    break;
                case 1:
                    if (!MediaFiles.hasOptimizedFile(event)) {
                        if (!MediaFiles.hasValidMajorFile(event)) {
                            downloadImage(event);
                        }
                    }

                    if (!MediaFiles.hasAudioFile(event)) {
                        downloadVoice(event);
                    }
                    break;
            }
		}
	}
	
	// 下载图片
	public void downloadImage(final MemEvent event)
	{
		if(event != null && event.isInServer())
		{
			Logger.debug(TAG, "download media:" + event.getMajorMedia().id);
			// Requests the major image scaled to the screen's longer and shorter sides, then posts
			// a preview task.
			SLLib.downloadMajorImage(event.getTime(), event.getHash(), OptizePitctureHelper.getInstance()
					.getLongerScreenSide(), OptizePitctureHelper.getInstance().getShorterScreenSide(),
					OptizePitctureHelper.getInstance().getLongerScreenSide(), OptizePitctureHelper.getInstance()
					.getShorterScreenSide());
					
			requestPreview(event);
		}
	}
	
	public void downloadVideo(final MemEvent event)
	{
		if(event == null || !event.isInServer())
		{
			return;
		}
		
		// A video already downloading is not requested again; the posted ImportTask tracks the new
		// download.
		if(!isMediaDownloading(event.getMajorMedia()))
		{
			SLLib.downloadMajorVideo(event.getTime(), event.getHash());
			postDownloadUpdate(new ImportTask(event, 0, 0, false));
		}
	}
	
	private void downloadVoice(MemEvent event)
	{
		if(event == null || !event.isInServer())
		{
			return;
		}
		
		// Voice is fetched only for server events that have an audio media.
		if(event.getAudioMedia() != null)
		{
			SLLib.downloadVoice(event.getTime(), event.getHash());
		}
	}
	
	public void requestPreview(MemEvent event)
	{
		// Posts an ImportTask with 1 as its second argument, where the video and share paths pass
		// 0.
		postDownloadUpdate(new ImportTask(event, 1, 0, false));
	}
	
	/**
	 * Supplies the event for each pager position; the adapter and onViewDataChanged both call it.
	 */
	abstract protected MemEvent getEventAt2(int pos);
}
