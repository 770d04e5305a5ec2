/*
 * Shows a swipeable window of up to eleven events from one room around a centre event, plays each
 * event's audio track and follows it across consecutive pages, and handles share, removal and push
 * messages for the room. reloadEvents asks SLLib for offsets 5 down to -5 around the centre time
 * and hash, fills items, and places the pager on the offset-0 item; selecting the first or last
 * page moves the centre there and reloads, so the window slides. One MediaPlayer serves every
 * page; audioKey, audioState and audioStarted record what it holds, whether it plays, and whether
 * the pager is at rest, and the page listener, the 500 ms progressHandler poll and the player
 * callbacks all read and reset them. Media and index listeners registered in onCreate are removed
 * in onDestroy.
 */
package net.bradetec.ui.sharepix;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;

import net.bradetec.HomeActivity;
import net.bradetec.R;
import net.bradetec.core.ImportTask;
import net.bradetec.core.ShareTarget;
import net.bradetec.core.TaskListener;
import net.bradetec.core.cache.DownloadScheduler;
import net.bradetec.core.cache.EventCacheKey;
import net.bradetec.eventbus.MediaProgressListener;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.BaseKey;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.ui.AskingYesNoQuestionView;
import net.bradetec.ui.EventFullViewFragment;
import net.bradetec.ui.FullViewActivity;
import net.bradetec.ui.IntCallback;
import net.bradetec.ui.TrunxMainMenu;
import net.bradetec.ui.ViewActionListener;
import net.bradetec.ui.YesNoListener;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.Logger;
import net.bradetec.util.MediaFiles;

public class SharepixFullViewActivity extends FullViewActivity {
	private final static String TAG = "sfa";

	private ImageView shareButton, tagButton, deleteButton;
	
	/**
	 * Room id on the push-message side; onGcmMessage acts only on messages whose serverId equals
	 * it, and it is -1 when the intent omits it.
	 */
	private int roomServerId;
	
	ViewPager pager;
	/**
	 * Together with eventTime and eventHash this names the centre event of the window;
	 * onPageSelected and advanceItem move the centre by copying an item's time and hash into these
	 * fields before the next reloadEvents.
	 */
	int eventRoomId = -1;
	int eventTime;
	byte[] eventHash;
	/**
	 * Index into items of the page shown; currentFragment, the share and delete actions and the
	 * audio poll all read it, so it must change before the new page's fragment is looked up.
	 */
	int pagePosition;
	SharepixFullViewPagerAdapter pagerAdapter;
	
	/* audio */
	ImageView audioControl;
	// 0 playing, 1 paused, 2 stopped
	int audioState = 2;
	/**
	 * Key of the audio media loaded into mediaPlayer, or null when nothing is loaded; a page's
	 * audio counts as the one playing only when its key equals this.
	 */
	BaseKey audioKey;
	/**
	 * False while the user drags the pager and true once it settles or playback starts or resumes;
	 * stopAudio clears it, and onPageSelected and showSaveToGalleryMenu resync the playing track
	 * only while it is false.
	 */
	boolean audioStarted;
	/**
	 * Created lazily on the first playback, reset by stopAudio for reuse, and released and nulled
	 * on stop and back.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * Read from the intent; only an owner sees the delete button.
	 */
	private boolean isOwner;

	/**
	 * Window of loaded events, ordered from offset 5 at index 0 down to offset -5; offsets that
	 * fail leave no gap, so an index is not an offset.
	 */
	ArrayList<SharepixFullViewItem> items = new ArrayList<SharepixFullViewItem>();
	private SharepixFullViewItem currentItem;

	private DownloadScheduler cacheManager;

	/**
	 * Neighbour set preloaded last; preloadAround skips enqueueing when the new set equals it in
	 * content and order.
	 */
	private ArrayList<SharepixFullViewItem> lastPreloaded = new ArrayList<SharepixFullViewItem>(3);
	
	/** Trunx Main Menu */
	private TrunxMainMenu trunxMenu;
	
	@Override
	protected EventFullViewFragment getFullViewFragment() {
		return currentFragment();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Listeners are registered before the intent is checked, so they are in place even on the
		// early finish path; onDestroy removes them either way.
		MomentStore.getInstance().addMediaListener( mediaObserver );

		SharepixHandler.getInstance().setIndexListener( eventListListener );
		SharepixHandler.getInstance().setMediaListener( mediaListener2 );
		
		cacheManager = DownloadScheduler.getInstance(this);
		// Download events from the scheduler are delivered to eventHandler from here on.
		cacheManager.setHandler(eventHandler);
		
		initToolBarListener();
		
		pager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new SharepixFullViewPagerAdapter(this, getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);

		pager.setPageMargin( (int)( getResources().getDimension(R.dimen.image_detail_pager_margin) ));
		// Keeps one fragment on each side alive, the same neighbourhood preloadAround fetches.
		pager.setOffscreenPageLimit(1);
		pager.setOnClickListener(pagerClickListener);

		initPageListener();

		shareButton = (ImageView) findViewById(R.id.share);
		deleteButton = (ImageView) findViewById(R.id.delete);
		tagButton = (ImageView)findViewById(R.id.tag);
		tagButton.setVisibility(View.INVISIBLE);
		
		audioControl = (ImageView) findViewById(R.id.audio_control);
		audioControl.setImageResource(R.drawable.echo_pix_control);

		shareButton.setOnClickListener(pagerClickListener);
		deleteButton.setOnClickListener(pagerClickListener);

		audioControl.setOnClickListener(audioClickListener);

		Intent intent = getIntent();
		// A missing time reads as 0; a missing hash or room id ends the activity before any
		// loading.
		int time = intent.getIntExtra("extra_time", 0);
		byte[] hash = intent.getByteArrayExtra("extra_hash");
		// This local shadows the field, which is only assigned after the check below passes.
		int eventRoomId = intent.getIntExtra("extra_roomid", -1);
		isOwner = intent.getBooleanExtra("is_owner", false);
		roomServerId = intent.getIntExtra("room_server_id", -1);
		
		if (hash == null || eventRoomId == -1) {
			finish();
			return;
		}
		
		/** if is owner, there will be a delete button*/
		deleteButton.setVisibility(isOwner ? View.VISIBLE: View.INVISIBLE);

		this.eventTime = time;
		this.eventHash = hash;
		this.eventRoomId = eventRoomId;
		
		topBar.setDate( DateFormatter.formatDate(time));
		// Builds the first window around the event from the intent and positions the pager on it.
		reloadEvents();
	}

	@Override
	protected void onPhotoStateChanged(boolean isPhoto) {
		// Sharing is enabled only for a viewable event; otherwise the button stays visible but is
		// dimmed to 40 percent alpha.
		shareButton.setEnabled(isPhoto);
		shareButton.setClickable(isPhoto);
		
		shareButton.setAlpha( isPhoto ? 1.0F: 0.4F);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void initToolBarListener() {
		topBar.setToolBarListener(new ViewActionListener() {

			@Override
			public void onClick(View view) {
			}

			@Override
			public void onDismiss() {
				if (mediaPlayer != null) {
					// The player is released before finishing so no audio outlives the screen.
					mediaPlayer.release();
				}
				finish();
			}

			@Override
			public void onAction() {
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (cacheManager != null) {
			// Pauses queued downloads while the screen is in the background.
			cacheManager.pause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mediaPlayer != null) {
			// Releasing here means a return to the screen starts with no player; showShareMenu
			// builds a new one on the next play, and the control is reset to level 0 to match.
			mediaPlayer.release();
			mediaPlayer = null;

			audioControl.setImageLevel(0);
			audioState = 2;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cacheManager != null) {
			// Clears the scheduler's queue and then requests a garbage collection to free what it
			// held.
			cacheManager.clear();
			System.gc();
		}
		// The index listener slot is simply cleared, while the two media listeners are removed by
		// reference.
		SharepixHandler.getInstance().setIndexListener(null);
		SharepixHandler.getInstance().removeMediaListener(mediaListener2);
		MomentStore.getInstance().removeMediaListener(mediaObserver);
	}

	// --------------------------------------------------
	// ---------------- Event Listeners -----------------
	// --------------------------------------------------

	private OnClickListener pagerClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The pager and the share and delete buttons share this listener and are told apart by
			// view id.
			switch (v.getId()) {
			case R.id.pager:
				toggleBars();
				break;
			case R.id.share:
				// Uses the item at pagePosition directly; an item whose event is null opens no
				// menu.
				MemEvent event = items.get(pagePosition).getEvent();
				if (event != null)
					showShareMenuFor(event);
				break;
			case R.id.delete:
				// The delete button opens the removal menu rather than deleting at once.
				trackShareMoreClick();
				break;
			default:
				break;
			}
		}

	};

	private MediaProgressListener mediaObserver = new MediaProgressListener() {

		@Override
		public void update(Observable observable, Object data) {
		}

		@Override
		public void onMediaProgress(final MemMedia media, final double progress, boolean failed) {
			// Only major media updates matter here; other files are ignored.
			if( media.isMajor()){

    			SharepixFullViewFragment fragment = currentFragment();
				if (fragment != null) {
					MemEvent event = fragment.getEvent();
					if (event != null) { 
				
						MemMedia majorMedia = event.getMajorMedia();
						// Progress is forwarded only when it belongs to the page on screen, so
						// downloads for neighbouring pages do not move the visible progress.
						if (majorMedia != null && majorMedia.equals(media)) {
							onDownloadProgress(progress, failed, media);
						}
						
						// if audio file has just downloaded, update audio
						if (media.fileType == 3 && progress == 1.0 
								&& event.containsMedia(media)) {
							// Setting the drawable again resets the control's image; the check
							// needs progress to equal 1.0 exactly, so partial updates never reach
							// it.
							audioControl.setImageResource(R.drawable.echo_pix_control);
						}
					}
				}
			}
		}
		
	};
	
	/**
	 * Polls every 500 ms while audioState is 0 and pages back one item when the playing track
	 * reaches the end of the previous item's major media. Example: with a previous duration of
	 * 12.0 s and the player at 11.2 s, the gap is 0.8, so the pager moves to pagePosition - 1 and
	 * polling continues.
	 */
	Handler progressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (audioState == 0) {
				MemEvent previous = getPreviousEvent();
				if (previous != null) {
					MemMedia media = previous.getAudioMedia();
					// Polling stops as soon as the previous item carries a different audio track
					// or there is no previous item, so the walk ends at the last page sharing the
					// track.
					if (media != null && media.getKey().equals(audioKey)) {
						float currentPosition = mediaPlayer.getCurrentPosition()/1000.0f;
						if (Math.abs(previous.getMajorMedia().duration - currentPosition) <= 1.0) {
							pager.setCurrentItem(pagePosition - 1, true);
						}
						// Rescheduled while the previous item shares the track, including right
						// after paging, so the walk continues page by page.
						sendEmptyMessageDelayed(0, 500);
					}
					else {
						removeMessages(0);
					}
				}
				else {
					removeMessages(0);
				}
			}
		}

	};

	private OnClickListener audioClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			ImageView imageView = (ImageView) view;
			// The drawable level is the displayed state: 0 idle, 2 playing, 1 paused. The next
			// level is set before the command runs, and the command is chosen from the old level:
			// 0 starts, 1 resumes, 2 pauses.
			int current = imageView.getDrawable().getLevel();
			int next;
			switch (current) {
			case 0:
			case 1:
				next = 2;

				break;
			case 2:
				next = 1;

				break;
			default:
				next = 0;

				break;
			}
			imageView.setImageLevel(next);

			handleAudioCommand(getCurrentEvent(), current);
		}

	};

	// --------------------------------------------------
	// ----------------- SharepixHandler ----------------
	// --------------------------------------------------

	private SharepixIndexListener eventListListener = new SharepixIndexListener() {

		@Override
		public void onIndexChanged(int delta) {
			Logger.info(TAG, "notifyEventListChanged is working");
			// Any change in the room index rebuilds the whole window around the current centre
			// event.
			reloadEvents();
		}
	};
	
	MemMediaListener mediaListener2 = new MemMediaListener() {
		@Override
		public void onMediaUpdated(MemMedia media) {
			onMediaDownloaded( media );
		}
	};

	// --------------------------------------------------
	// ---------------- Player Listeners ----------------
	// --------------------------------------------------

	private OnCompletionListener completionListener = new OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			
			// making sure the pager still exists...
			if( pagerAdapter != null ) {
				SharepixFullViewFragment fragment = currentFragment();
				if (fragment != null) {
					MemEvent event = fragment.getEvent();
					if (event != null) {
						// When the finished page still has audio the control returns to idle level
						// 0 so a tap replays it; otherwise it is hidden.
						if( event.hasAudio() ) {
							audioControl.setImageLevel(0);
						} else {
							audioControl.setVisibility(View.GONE);
						}
					}
				}
			}
			
			// Clears audioKey and the flags and resets the player so the next showShareMenu can
			// set a new data source.
			stopAudio();
		}

	};

	private OnErrorListener errorListener = new OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// making sure the pager still exists...
			if( pagerAdapter != null ) {
				SharepixFullViewFragment fragment = currentFragment();
				if (fragment != null) {
					MemEvent event = fragment.getEvent();
					if (event != null) {
						if( event.hasAudio() ) {
							audioControl.setVisibility(View.VISIBLE);
							audioControl.setImageLevel(0);
						} else {
							audioControl.setVisibility(View.GONE);
						}
					}
				}
			}
			
			stopAudio();
			
			// Returning false tells MediaPlayer the error was not handled, which makes it call the
			// completion listener as well, so that cleanup also runs.
			return false;
		}

	};
	
	private double getMajorDuration() {
		// Needs a current event with major media; the value is in seconds, as syncAudioPosition
		// compares it with the player position divided by 1000.
		return getCurrentEvent().getMajorMedia().duration;
	}
	
	/**
	 * current is the control's level before the tap, not audioState; only levels 0, 1 and 2 act.
	 */
	public void handleAudioCommand(MemEvent event, int current) {
		switch (current) {
		case 0:
			// start new playback
			showShareMenu(event);

			break;
		case 1:
			// resume
			if (mediaPlayer != null) {
				// Resuming restarts the poll so auto-paging picks up again; pausing below removes
				// it.
				mediaPlayer.start();
				audioState = 0;
				audioStarted = true;

				progressHandler.sendEmptyMessage(0);
			}

			break;
		case 2:
			// pause
			if (mediaPlayer != null) {
				mediaPlayer.pause();
				audioState = 1;

				progressHandler.removeMessages(0);
			}

			break;
		default:
			break;
		}
	}
	
	private void showShareMenu(MemEvent event) {
		// The player is built once and reused; stopAudio resets it to the idle state, which
		// setDataSource requires.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnErrorListener(errorListener);
			mediaPlayer.setOnCompletionListener(completionListener);
		}

		MemMedia media = event.getAudioMedia();
		if( media != null ) {
			
			// audioKey is set before the file check so dismissOriginalDownloadWarning can see it;
			// the missing-file branch clears it again.
			audioKey = media.getKey();
	      
	      try {
	         File target = new File( media.filename );
	         // Plays only a file already on disk; otherwise the control goes back to idle and, for
	         // server events, the event's media are requested so a later tap can play.
	         if( target.exists() && target.isFile() ) {
	            mediaPlayer.setDataSource( media.filename );
	            
	            // prepare is synchronous, so the UI waits for it; a file it cannot read throws
	            // into the catch below.
	            mediaPlayer.prepare();
	            
	            mediaPlayer.start();
	            audioStarted = true;

	            audioState = 0;
	            
	            // Jumps to the last consecutive page sharing this track, so playback walks
	            // backward from there through progressHandler.
	            int adjustedPosition = dismissOriginalDownloadWarning();
	            if( adjustedPosition != pagePosition ) {
	               pager.setCurrentItem( adjustedPosition );
	            }
	            
	            progressHandler.sendEmptyMessage(0);
	         } else {
	            audioControl.setImageLevel(0);
	            audioKey = null;
	            
	            if( event.isInServer() ) {
	               /* request audio media */
	               SLLib.getMediasOfEvent(event);
	            }
	         }
	      }
	      
	      catch (Exception e) { // in case audio file is in bad format
	         e.printStackTrace();
	         
	         audioStarted = false;
	         audioControl.setImageLevel(0);
	         
	         stopAudio();
	      }
	      
		}
		
	}
	
	/**
	 * Scans forward from pagePosition while the following items carry the same audio key and
	 * returns the index of the last one. Example: at position 2, if items 3 and 4 share the key
	 * and item 5 has no audio, the result is 4; if every later item shares it, the last index is
	 * returned; with no audioKey the position is unchanged.
	 */
	public int dismissOriginalDownloadWarning() {
		int adjustedPosition = pagePosition;
		if( audioKey != null ) {
			for( adjustedPosition++; adjustedPosition < items.size(); adjustedPosition++ ) {
				MemEvent event = items.get(adjustedPosition).getEvent();
				if( event == null || !event.hasAudio() ) {
					return adjustedPosition - 1;
				}
				MemMedia audio = event.getAudioMedia();
				// An item that has audio is expected to return non-null audio media here.
				if( !audioKey.equals( audio.getKey() ) ) {
					Logger.info("audiokey", " different key: "+audioKey+"\n audio: "+audio.getKey());
					return adjustedPosition - 1;
				}
			}
			return items.size() - 1;
		}
		return adjustedPosition;
	}
	
	/**
	 * Called after each reload to align audio with the event now centred: the same track keeps
	 * playing, resynced when not marked started, while any other event stops playback.
	 */
	private void showSaveToGalleryMenu(MemEvent item) {
		
		if( item.hasAudio() ) {
			audioControl.setVisibility(View.VISIBLE);
			
			if( item.getAudioMedia().getKey().equals(audioKey) ) {
				if( !audioStarted ) {
				
					/* needs to readjust the audio control */
					syncAudioPosition();
					
					if( audioState == 0 ) {
						mediaPlayer.start();
					}
				}
			} else 
			{
				audioControl.setImageLevel(0);
				stopAudio();
			}
		} else {
			audioControl.setVisibility(View.GONE);
			
			// Playback is stopped only when a track is loaded; a page without audio and nothing
			// loaded just hides the control.
			if( audioKey != null ) {
				stopAudio();
			}
		}
		
	}
	
	/**
	 * Shared reset of audio state for completion, error, page changes and back; the player itself
	 * stays allocated.
	 */
	final void stopAudio() {
		progressHandler.removeMessages(0);
		
		audioKey = null;

		audioStarted = false;
		audioState = 2;
		
		try {
			if(mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.reset();
			}
		}catch(IllegalStateException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
 
		// Asks the pager to re-evaluate its pages after a configuration change.
		pagerAdapter.notifyDataSetChanged();
	}

	private void clearPending() {
		
	}

	/**
	 * Seeks to the current event's major duration, truncated to whole seconds, when the player is
	 * more than 1 s away from it. Example: at 3.5 s with a duration of 8.2 s the gap is 4.7, so it
	 * seeks to 8000 ms; at 7.6 s the gap is 0.6 and nothing happens.
	 */
	final void syncAudioPosition() {
		if( mediaPlayer != null ) {
			double currentPosition = mediaPlayer.getCurrentPosition() / 1000.0;
			double majorDuration = getMajorDuration();
			if(Math.abs(currentPosition - majorDuration) > 1) {
				mediaPlayer.seekTo( ((int)majorDuration)*1000 );
			}
		}
	}

	// ----------------- Pager Helps ------------------

	private void initPageListener() {
		pager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageScrollStateChanged(int state) {
				switch( state ){
				
				case ViewPager.SCROLL_STATE_IDLE:
					// Polling restarts whenever the pager settles; handleMessage does nothing
					// unless audioState is 0.
					progressHandler.sendEmptyMessage(0);
					audioStarted = true;
					break;
				case ViewPager.SCROLL_STATE_DRAGGING:
					// Dragging suspends auto-paging so the poll cannot move the pager under the
					// user's finger.
					progressHandler.removeMessages(0);
					audioStarted = false;
					
					break;
				default:
					break;
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageSelected(int position) {

				trackEventWithValue("PhotoViewerSwipeContent", "PhotoViewerContent_Swiped",
						"Swiped Photo Viewer Content", null);
				
				// The old page is deactivated before pagePosition changes, because currentFragment
				// looks up by pagePosition.
				SharepixFullViewFragment fragment = currentFragment();
				if( fragment != null ) {
					fragment.deactivate();
				}
				
				pagePosition = position;
				
				// Updates the top bar date and location for the new page.
				logoutFacebook();
				
				fragment = currentFragment();
				if( fragment != null ) {
					MemEvent event = fragment.getEvent();
					if( event == null ) {
						// A page with no event skips activation and the window reload below.
						return;
					}
					
					boolean isPhoto= MediaFiles.isViewable(event);
					onPhotoStateChanged(isPhoto);
					fragment.activate();

					MemMedia major = event.getMajorMedia();
					SharepixFullViewActivity.this.onPageSelected( major );

					if( event.hasAudio() ) {
						audioControl.setVisibility(View.VISIBLE);
						
						// Same track: while the page settles after a drag and audio is playing,
						// the player is paused, resynced and restarted so the sound matches the
						// new page.
						if( event.getAudioMedia().getKey().equals(audioKey) ) {
							if( !audioStarted && audioState == 0 ) {
								
								mediaPlayer.pause();
								
								syncAudioPosition();
								
								mediaPlayer.start();
							}
						} else 
						{
							// Different track: playback stops and the control returns to idle.
							audioControl.setImageLevel(0);
							stopAudio();
						}
					} else {
						audioControl.setVisibility(View.GONE);
						stopAudio();
					}
				}
				
				SharepixFullViewItem item = items.get(pagePosition);
				// Reaching either edge makes that item the centre and rebuilds the window, so
				// paging can continue in both directions. Example: with 11 items, selecting index
				// 10 centres on it and reloadEvents places the pager at its new offset-0 index.
				if (position == items.size() - 1 || position == 0) {
					eventTime = item.getStartTime();
					eventHash = item.getData();

					reloadEvents();
				}
			}
		});
	}
	
	/**
	 * Refreshes currentItem and the top bar from the item at pagePosition; when the position is
	 * out of range, date and location stay as they were.
	 */
	protected void logoutFacebook( ){
		
		currentItem = null;
		
		if( items.size() > 0 && pagePosition < items.size() ) {
			currentItem = items.get(pagePosition);
		}
		
		if( currentItem != null ) {
			topBar.setDate( DateFormatter.formatDate(currentItem.getStartTime()));
			
			String shortName = null;
			if( !TextUtils.isEmpty( currentItem.getLabel() ) ) {
			  Pair<String, String> result = DateFormatter.parseLocation( currentItem.getLabel() ).parseToShortNames();
			  String city = result.first;
			  String state = result.second;
			  // The location shows city and state joined by a comma, city alone when state is
			  // missing, or null when city is missing even if state is present. Example: Austin
			  // and TX give "Austin, TX".
			  if (city != null) {
			     shortName = city;
			     if (state != null) {
			        shortName += ", " + state;
			     }
			  }
			}

			topBar.setLocation( shortName );
		}
		
	}

	/**
	 * Returns the room id of the window.
	 */
	public int logoutNone() {
		return eventRoomId;
	}
	
	// --------------------------------------------------
	// ----------------------- Actions ------------------
	// --------------------------------------------------

	void preloadAround(int index) {
		// Out-of-range indices, including any index on an empty window, do nothing.
		if (index < 0 || index >= items.size()) {
			return;
		}

		Logger.info("grass", "--------------------sharedpix begin-----------------------" + "pos: " + index);
		
		// preload
		ArrayList<SharepixFullViewItem> temp = new ArrayList<SharepixFullViewItem>(3);
		int target;

		/* less index */
		target = index - 1;
		if (target >= 0 && target < items.size()) {
			
			SharepixFullViewItem eventItem = items.get(target);

			if (eventItem != null && !temp.contains(eventItem)) {
				temp.add(eventItem);
			}
		}

		/* greater index */
		target = index + 1;
		if (target >= 0 && target < items.size()) {
			
			SharepixFullViewItem eventItem = items.get(target);

			if (eventItem != null && !temp.contains(eventItem)) {
				temp.add(eventItem);
			}
		}

		/* current index */
		{
			SharepixFullViewItem eventItem = items.get(index);

			if (eventItem != null && !temp.contains(eventItem)) {
				temp.add(eventItem);
			}
			
			// The share button state is also updated here from the current item.
			boolean isPhoto = eventItem != null && MediaFiles.isViewable(eventItem.getEvent());
			onPhotoStateChanged(isPhoto);
		}

		// ArrayList.equals compares elements in order, so any change of neighbours re-enqueues all
		// three items.
		if (!temp.equals(lastPreloaded)) { // not necessary to re-preload
			lastPreloaded = temp;

			for (SharepixFullViewItem item : temp) {
				preloadItem(item);
			}

		}
		
		
	}

	protected void preloadItem(SharepixFullViewItem item) {
		
		if ( item != null ) {

			MemEvent event = item.getEvent();

			if ( event != null ) {
				
				// Both types enqueue the main file only when neither an optimized nor a valid
				// major file exists; type 1 also enqueues the audio file when it is missing; other
				// types are not preloaded.
				switch (event.getType()) {

				case 0:
					
					if( !MediaFiles.hasOptimizedFile(event)
							&& !MediaFiles.hasValidMajorFile(event) ){
						DownloadScheduler.getInstance(SharepixFullViewActivity.this).enqueue(
								new EventCacheKey(eventRoomId, event));
					}
					
					break;
				case 1:
					
					if( !MediaFiles.hasOptimizedFile(event)
							&& !MediaFiles.hasValidMajorFile(event) ) {
						DownloadScheduler.getInstance(this).enqueue(
								new EventCacheKey(eventRoomId, event));
					}
					
					if( !MediaFiles.hasAudioFile(event) ) {
						DownloadScheduler.getInstance(this).enqueueAudio(
								new EventCacheKey(eventRoomId, event));
					}
					
					break;
				default:
					break;
				}

			}
			
		}

	}
	
	@Override
	protected void onMediaReady(boolean operateAsSaving, ShareTarget target, TaskListener listener) {
		super.onMediaReady(operateAsSaving, target, listener);
		
		// Runs after the base handling; only a server event whose major media is not already
		// downloading starts a download and an ImportTask carrying the share target and listener.
		if( pagePosition < items.size()) {
			SharepixFullViewItem item = items.get(pagePosition);
			
			MemEvent event = item.getEvent();
			
			if( event != null && event.isInServer() ) {
				MemMedia majorMedia = event.getMajorMedia();
				if( !isMediaDownloading( majorMedia) ) {
		
					SLLib.downloadMajorImage(eventRoomId, event.getTime(), event.getHash(), 0, 0, 0, 0);
					
					ImportTask task = new ImportTask(event, 0, 0, operateAsSaving, listener);
					task.setTarget(target);
					
					postDownloadUpdate(task);
				}
			}
		}
	}
	
	@Override
	protected MemEvent getCurrentEvent() {
		SharepixFullViewFragment fragment = currentFragment();
		return fragment != null ? fragment.getEvent() : null;
	}
	
	protected SharepixFullViewFragment currentFragment() {
		// Returns null until the adapter exists, so callers during setup must handle null.
		return (SharepixFullViewFragment) (pagerAdapter != null ? pagerAdapter.findFragment(pagePosition): null);
	}

	final MemEvent getPreviousEvent() {
		// The item before pagePosition in the list is the one at a higher offset.
		return pagePosition > 0 ? items.get(pagePosition-1).getEvent(): null;
	}
	
	@Override
	protected void customizeShareMenu(FullViewShareMenu panel, final MemEvent event) {
		// Adds an entry with id 1 that copies only the given event into the user's own timeline
		// and confirms with a toast; the handler captures the event passed when the menu was
		// built.
		panel.addCustomizeItem(1, 
				R.string.sharepix_import_to_my_trunx_account, R.drawable.btn_addtotrunxaccount_norml, 
				ViewGroup.LayoutParams.WRAP_CONTENT,
				R.dimen.sharemenu_add_to_sharepix_margin_left, new OnClickListener() {

					@Override
					public void onClick(View v) {
						trackAddToAccountClick();

						ArrayList<MemEvent> list = new ArrayList<MemEvent>();
						list.add(event);
						
						SLLib.importEventsToTimeline(eventRoomId, list);
						
						Toast.makeText(SharepixFullViewActivity.this, 
								getString(R.string.sharepix_importing_photos_to_your_trunx_account), Toast.LENGTH_SHORT).show();
					}
		});
	}
	
	/**
	 * @return -1 if not found
	 */
	@Override
	public int getEventIndex(MemEvent event) {
		// Precondition: event is non-null, since equals is called on it; matching uses
		// MemEvent.equals, not identity.
		for( int i = 0; i < items.size(); i++ ) {
			if( event.equals(items.get(i).getEvent()) ) {
				return i;
			}
		}
		
		return -1;
	}
	
	@Override
	protected MemEvent getEventAt(int index) {
		return index >= 0 && index < items.size() ? items.get(index).getEvent(): null;
	}
	
	@Override
	protected void onGcmMessage(String type, String message, int serverId, Intent intent) {
		Logger.info("gcm", "fullview receiveGcmMessage type: " + type + " message: " + message + " serverid: " + serverId
				+ " roomserverid; " + roomServerId);
		// Messages for another room and join-room messages are ignored; of the rest, shared-pix
		// and quit-room variants refetch the room's events, close-room and kickout variants leave
		// for the home screen, and any other type does nothing.
		if (roomServerId == serverId && !type.equals("push_msg_join_room") && !type.equals("push_msg_join_room_one_param")
				&& !type.equals("push_msg_join_room_two_params")) {
			if (type.equals("push_msg_shared_pix")) {
				SLLib.downloadEventFromServer_refactor(eventRoomId);
			} else if (type.equals("push_msg_shared_pix_one_param")) {
				SLLib.downloadEventFromServer_refactor(eventRoomId);
			} else if (type.equals("push_msg_shared_pix_two_params")) {
				SLLib.downloadEventFromServer_refactor(eventRoomId);
			} else if (type.equals("push_msg_close_room")) {
				returnHome();
			} else if (type.equals("push_msg_close_room_one_param")) {
				returnHome();
			} else if (type.equals("push_msg_close_room_two_params")) {
				returnHome();
			} else if (type.equals("push_msg_kickout")) {
				returnHome();
			} else if (type.equals("push_msg_kickout_one_param")) {
				returnHome();
			} else if (type.equals("push_msg_kickout_two_params")) {
				returnHome();
			} else if (type.equals("push_msg_quit_room")) {
				SLLib.downloadEventFromServer_refactor(eventRoomId);
			} else if (type.equals("push_msg_quit_room_one_param")) {
				SLLib.downloadEventFromServer_refactor(eventRoomId);
			} else if (type.equals("push_msg_quit_room_two_params")) {
				SLLib.downloadEventFromServer_refactor(eventRoomId);
			}
		}
	}
	
	final void reloadEvents() {
		
		clearPending();
		// Reserves offsets -5 up to 6 around the centre before reading offsets 5 through -5 one at
		// a time below.
		SLLib.reserveEvents(eventRoomId, eventTime, eventHash, -5, 6);
		
		items.clear();
		
		// Walks from offset 5 down to -5 so items end up ordered from highest offset to lowest,
		// and only a status of 2 adds the event. Example: if offsets 5 and 4 fail, items has 9
		// entries and offset 0 sits at index 3.
		for( int offset = 5; offset >= -5; offset-- ) {
			MemEvent event = new MemEvent();

			switch (SLLib.getEvent(eventRoomId, eventTime, eventHash, offset, event)) {

				case 2:{
					
					SharepixFullViewItem item = new SharepixFullViewItem(this);
					item.offset = offset;
					item.startTime = event.getTime();
					item.label = event.getLocation();
					item.data = event.getHash();
					item.setEvent(event);

					items.add(item);
					
					break;
				}
				default:
					break;
			}
		}
		
		clearPending();
		
		// Must run after items is filled; falls back to index 0 when the centre event was not
		// returned.
		pagePosition = findCurrentIndex();
		
		pagerAdapter.notifyDataSetChanged();
	
		// The audio control and top bar are aligned explicitly below for the page now shown.
		pager.setCurrentItem(pagePosition);
		
		// Guarded because an empty window has no item at pagePosition.
		if( items.size() > 0 ) {
			showSaveToGalleryMenu(items.get(pagePosition).getEvent());
		}
		
		logoutFacebook();
	}
	
	private void returnHome() {
		// Finishes this screen and then starts the home screen.
		finish();
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity( intent );
	}
	
	/**
	 * Matches on start time, offset 0 and hash contents; Arrays.equals is needed because arrays
	 * otherwise compare by identity.
	 */
	private int findCurrentIndex() {
		for( int i = 0; i < items.size(); i++ ) {
			SharepixFullViewItem item = items.get(i);
			if( item.getStartTime() == eventTime && item.getOffset()  == 0 
					&& Arrays.equals(eventHash, item.getData()) ) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Shows the control for events with audio and derives its level from audioState only when the
	 * event's track is the loaded one: playing gives 2, paused 1, anything else 0; other tracks
	 * show 0. It also forwards the major media to onPageSelected.
	 */
	void updateAudioControl(SharepixFullViewFragment fragment) {
		int level = 0;
		if (fragment != null) {
			MemEvent event = fragment.getEvent();
			if (event != null) {
				onPageSelected(event.getMajorMedia());
				if (event.hasAudio()) {
					if (MediaFiles.hasAudioFile(event)) {
						audioControl.setImageResource(R.drawable.echo_pix_control);
					}
					audioControl.setVisibility(View.VISIBLE);
					if (!event.getAudioMedia().getKey().equals(audioKey)) {
						audioControl.setImageLevel(0);
					} else {
						// playing shows level 2, paused level 1
						switch (audioState) {
						case 0:
							level = 2;
							break;
						case 1:
							level = 1;
							break;
						default:
							break;
						}
						audioControl.setImageLevel(level);
					}
				} else {
					audioControl.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back tears down playback and releases the player when one exists; the key is consumed
		// only when an open menu was hidden, otherwise normal back handling follows.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(mediaPlayer!=null){
				progressHandler.removeMessages(0);
				stopAudio();
				mediaPlayer.release();
				mediaPlayer = null;
				audioControl.setImageLevel(0);
			}
			
			if( menuContainer.hide() ){
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Shows a yes/no confirmation; yes removes the event at pagePosition from the room on the
	 * server and locally, then advances.
	 */
	public void animateBars() {
		
		AskingYesNoQuestionView askingYesNoQuestionView = new AskingYesNoQuestionView(this, R.string.delete_question);
		askingYesNoQuestionView.setOnDeleteListener(new YesNoListener() {
			@Override
			public void onYes() {
				/** delete the event currently shown. */
				MemEvent event = items.get(pagePosition).getEvent();
				
				if (event != null) {
					/** server side */
					ArrayList<MemEvent> eventList = new ArrayList<MemEvent>();
					eventList.add(event);
					
					SLLib.removeEventsFromRoom(eventRoomId, eventList);
					/** local side */
					SLLib.removeEvent(event);
					
					advanceItem();
				}
				
			}
			
			@Override
			public void onNo() {
				
			}
		});
		
		menuContainer.show(askingYesNoQuestionView);
		
	}

	/**
	 * Moves the centre to the next item, or to the previous one at the end, after a removal; the
	 * window is rebuilt by the next reloadEvents. With one item at position 0 the screen closes,
	 * and with none it closes.
	 */
	final void advanceItem() {
		if (items.size() > 1) {
			if (pagePosition >= items.size() - 1) {
				// Example: with 4 items at index 3 the position becomes 2; at index 1 it becomes
				// 2.
				pagePosition--;
			} else {
				pagePosition++;
			}
			
			SharepixFullViewItem item = items.get(pagePosition);
			
			eventTime = item.getStartTime();
			eventHash = item.getData();
		} else if (items.size() == 1) {
			if (pagePosition == 0) {
				finish();
			}
		} else {
			finish();
		}
	}
	
	/**
	 * Builds the removal menu: entry 0 removes the shown event from the room on the server only
	 * and advances, while entry 1 asks for confirmation through animateBars before a server and
	 * local removal.
	 */
	public void trackShareMoreClick() {

		/** new Trunx Main Menu  */
		trunxMenu = new TrunxMainMenu(this);
		trunxMenu.setItems(R.array.sharepix_fullview_delete_dialog);
		trunxMenu.addCancelButton();
		trunxMenu.setOnMenuItmesClickListener(new IntCallback() {
			@Override
			public void onResult(int triggerIndex) {
				
				/** implement what happen when each item is clicked. */
				switch (triggerIndex) {
				case 0:
					/** remove the event currently shown from the room. */
					MemEvent event = items.get(pagePosition).getEvent();
					
					if (event != null) {
						
						/** server side */
						ArrayList<MemEvent> eventList = new ArrayList<MemEvent>();
						eventList.add(event);
								
						SLLib.removeEventsFromRoom(eventRoomId, eventList);
						advanceItem();
					}
					break;
				
				case 1:
					/** show a yes / no dialog to confirm  */
					animateBars();
					
					break;
				
				default:
					break;
				}
			}
		});

		menuContainer.show(trunxMenu);
	}
}
