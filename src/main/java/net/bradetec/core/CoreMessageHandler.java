/*
 * Routes incoming messages, keyed on Message.what, to the rest of the app: most data results go to
 * the MomentStore singleton, account and social results go to AccountManager, and UI-facing events
 * go to whichever listeners are registered. One instance is built by init and fetched with
 * getInstance. Listeners sit in single slots filled by setters, except MessageListener, which is
 * kept in a list, and StateObserver, which is held by a StateObservable wrapped around this
 * handler. Because the default Handler constructor is used, messages are handled on the looper of
 * the thread that called init.
 */
package net.bradetec.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.bradetec.AccountManager;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.MemMoment;
import net.bradetec.model.NotifyDetailViewDataChangedParam;
import net.bradetec.model.ServerMessage;
import net.bradetec.model.SnsInfo;
import net.bradetec.model.StatInfo;
import net.bradetec.model.TagDetail;
import net.bradetec.model.TimelineSliderInfo;
import net.bradetec.model.TotalStatInfo;
import net.bradetec.model.TrunxAccount;
import net.bradetec.model.TrunxMomentUpdate;
import net.bradetec.model.TrunxQuotaInfo;
import net.bradetec.model.TrunxTag;
import net.bradetec.ui.cleanup.CleanItemInfo;
import net.bradetec.util.LocationResolver;
import net.bradetec.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the core messages and dispatches them to their listeners. It is a singleton.
 */
public class CoreMessageHandler extends Handler {
	/**
	 * Null until init runs; each init call replaces the handler, so listeners registered on the
	 * previous instance stop receiving anything.
	 */
	private static CoreMessageHandler instance = null;
	private Context context;
	private StateObservable observers;
	private MomentListener momentListener;
	private TimelineListener timelineListener;
	private SocialConnectListener socialListener;
    private ActionListener actionListener;
    private TagListener tagListener;
    StatListener statListener;
    ViewDataListener viewDataListener;
    private CleanupListener cleanupListener;
    /**
     * Every registered MessageListener receives the broadcast codes 3, 4 and 14, in registration
     * order.
     */
    private List<MessageListener> listeners = new ArrayList<MessageListener>();

	private CoreMessageHandler(Context c) {
		this.context = c;
		observers = new StateObservable(this);
	}

	public static void init(Context context) {
		instance = new CoreMessageHandler(context);
	}

	public static CoreMessageHandler getInstance() {
		return instance;
	}

	@Override
	public void handleMessage(Message m) {

		// Each case casts m.obj to the type its sender must have stored; a mismatched payload
		// throws ClassCastException on the handler thread.
		switch (m.what) {
		case 7:
			MemMoment[] ms = (MemMoment[]) m.obj;
			Logger.info("mom_prog", "  FLAG_NOTIFI_GET_MOMENTS_FINISHED moments=" + ms);
			if (ms != null) {
				MomentStore.getInstance().addMoments(ms);
			}
			break;
		case 5:
			MomentStore.getInstance().replaceMoments(m.arg1, m.arg2, (MemMoment[]) m.obj);
			break;
		case 8:
			if (m.obj != null) {
				MemEvent[] nes = (MemEvent[]) m.obj;
				MomentStore.getInstance().onEventsAdded(nes);
			}
			break;
		case 1:
			if (timelineListener != null) {
				// arg1 of 1 reports a successful save; any other value reports failure.
				timelineListener.onMediaSaved((String) m.obj, m.arg1 == 1);
			}
			break;
		case 9:

			if (m.obj != null) {
				StatInfo[] infos = (StatInfo[]) m.obj;
				Logger.info("MemProxyHandler", "  FLAG_NOTIFI_GET_STAT_INFOS_FINISHED infos=" + infos.length);
				MomentStore.getInstance().updateStats(m.arg1, infos);
			} else {
				// Unlike most cases, a null payload is still forwarded, as null, for the same
				// arg1.
				MomentStore.getInstance().updateStats(m.arg1, null);
			}
			break;
		case 10:
		// Codes 10 and 12 share one path, and both carry a TrunxTag array.
		case 12: {
			if (m.obj != null) {
				TrunxTag[] tags = (TrunxTag[]) m.obj;
				MomentStore.getInstance().updateTags(tags);
			}
			break;
		}
		case 11: {
			if (m.obj != null) {
				TrunxMomentUpdate[] updates = (TrunxMomentUpdate[]) m.obj;
				// An empty update array is dropped without calling the store.
				if (updates.length > 0) {
					MomentStore.getInstance().applyUpdates(updates);
				}
			}
			break;
		}
		case 13: {
			MemEvent e = (MemEvent) m.obj;
			MomentStore.getInstance().updateEvent(e);
			break;
		}
		case 6: {
			Logger.info("MemProxyHandler", "  FLAG_NOTIFI_GET_MEDIA_FINISHED");
			if (m.obj != null) {
				MomentStore.getInstance().onMediaChanged((MemMedia) m.obj);
			}
			// Discards any code 6 messages still queued, so a burst of media results is delivered
			// once here.
			removeMessages(6);
			break;
		}
		case 33: {
			MemEvent[] events = (MemEvent[]) m.obj;

			for (MemEvent event : events) {
				LocationResolver.geocodeIfNeeded(event);
			}
			break;
		}
		case 34:
			MomentStore.getInstance().onErrorReported(m.arg1, (String) m.obj);
			break;
		case 35:
			MomentStore.getInstance().onStatusChanged(m.arg1, (String) m.obj);
			break;
		case 36:
			MomentStore.getInstance().notifyNameChanged((String) m.obj);
			break;
		case 37:
			MomentStore.getInstance().notifyTagNameChanged((String) m.obj);
			break;
		case 22:
			Pair<MemMedia, Double> p = (Pair<MemMedia, Double>) m.obj;
			// The Pair carries the media and its progress value; arg1 of 1 sets the boolean flag.
			MomentStore.getInstance().notifyMediaProgress(p.first, p.second, m.arg1 == 1);
			break;
		case 23:
		// Codes 23 and 24 both deliver quota info for the id in arg1.
		case 24:
			MomentStore.getInstance().onQuotaUpdated(m.arg1, (TrunxQuotaInfo) m.obj);
			break;
		case 21:
			observers.notifyRefresh();
			break;
		case 25:
			if (timelineListener != null) {
				timelineListener.onTimelineRefreshed(m.arg1, m.arg2);
			}
			break;
		case 26:
			if (observers != null) {
				observers.notifyLoadFinished();
			}
			break;
		case 27:
			if (momentListener != null) {
				// m.obj must be a boxed Integer; it is unboxed into the total argument.
				momentListener.onMomentsAdded(m.arg1, m.arg2, (Integer)m.obj);
			}
			break;
		case 28:
			if (timelineListener != null) {
				TimelineSliderInfo info = (TimelineSliderInfo)m.obj;
				// arg1 and arg2 become position and page size; the slider info supplies the size
				// arrays of inserted and removed moments.
				timelineListener.onMomentsChanged(m.arg1, m.arg2, info.getSizesOfInsertedMoments(), info.getSizesOfRemovedMoments());
			}
			break;
		case 31:
			if (momentListener != null) {
				momentListener.onMomentRemoved(m.arg1);
			}
			// After notifying, still-queued code 31 messages are discarded, so several pending
			// removals reach the listener as this one call.
			removeMessages(31);
			break;
		case 32:
			if (timelineListener != null) {
				timelineListener.onTimelineUpdated(m.arg1, m.arg2);
			}
			break;
		case 307:
			if (timelineListener != null) {
				timelineListener.onTimelineDeleted(m.arg1, m.arg2);
			}
			break;
        case 41:
            if (cleanupListener != null) {
                cleanupListener.onCleanItemsLoaded((ArrayList<CleanItemInfo>)m.obj);
            }
            break;
        case 42:
            if (cleanupListener != null) {
              cleanupListener.onPathsLoaded((ArrayList<String>)m.obj);
            }
            break;
		case 2:
			MomentStore.getInstance().setSyncEnabled((String) m.obj, m.arg1 == 1);
			break;
		case 29:
            if (actionListener != null) {
                // arg1 carries the id of the finished action.
                actionListener.onActionDone(m.arg1);
            }
			break;
		case 19:
			if (statListener != null) {
				statListener.onTotalStatUpdated((TotalStatInfo)m.obj);
			}
			// The stat listener is told first; the store is updated whether or not a listener is
			// set.
			MomentStore.getInstance().setTotalStat((TotalStatInfo)m.obj);
			break;
		case 20:
			AccountManager.getInstance().notifySnsInfo((SnsInfo)m.obj);
			break;
        case 4:
            String data = (String) m.obj;
        	// Callbacks run inside the for-each loop, so a listener that adds or removes itself
        	// during the callback makes the iterator throw ConcurrentModificationException.
        	for (MessageListener l : listeners) {
        		l.onMessage(data);
        	}
        	break;
		case 18:
			MomentStore.getInstance().setTotalStat((TotalStatInfo)m.obj);
			break;
		case 301:
			AccountManager.getInstance().notifySnsInfoChanged(m.arg1 == 1, (SnsInfo)m.obj);
			break;
		case 302:
			if (tagListener != null) {
				TagDetail[] details = (TagDetail[]) m.obj;
				tagListener.onTagsLoaded(details);
			}
			break;
		case 303: {
            if (viewDataListener != null) {
                NotifyDetailViewDataChangedParam parms = (NotifyDetailViewDataChangedParam)m.obj;
                // The param object supplies room id, version and insert/remove counts, passed on
                // as node id and head version.
                viewDataListener.onViewDataChanged(parms.roomID, parms.version, parms.countOfInsertedEvents, parms.countOfRemovedEvents);
            }
            break;
        }
		case 304:
			if (viewDataListener != null) {
	            viewDataListener.onEventsChanged(m.arg1, m.arg2);
			}
			break;
		case 30:
			if (timelineListener != null) {
				timelineListener.onTimelineConsumed(m.arg1, m.arg2);
			}
			Logger.info("timeline", "TrunxProxyHandler consumeTimeline: " + m.arg2 + "----------------------------------------------------------");
				
			// Runs even when no timeline listener is set.
			SLLib.consumeResponseMainTimelineRefreshAction(true);
			break;
		case 101:

			Logger.info("facebook", "connect facebook result: " + " success: " + (m.arg1 == 0)
					+ " bind: " + (m.arg2 == 1));
			// The connection is saved only on success (arg1 0) together with binding (arg2 1); for
			// example, arg1 0 with arg2 0 logs and notifies but saves nothing.
			if (m.arg2 == 1 && m.arg1 == 0) {
				AppConfig.getInstance().saveFacebookConnect(true, true);
			}
			if (socialListener != null) {
				socialListener.onFacebookConnected(m.arg1, m.arg2 == 1);
			}
			break;
		case 102:

			Logger.info("facebook", "connect instagram result: " + " success: " + (m.arg1 == 0)
					+ " bind: " + (m.arg2 == 1));
			if (socialListener != null) {
				socialListener.onInstagramConnected(m.arg1, m.arg2 == 1);
			}
			break;
		case 103:
			if (socialListener != null) {
				socialListener.onSocialBound(m.arg1, m.arg2 == 1);
			}
			break;
		case 14:
			for (MessageListener l : listeners) {
				l.onProgress(m.arg1);
			}
			break;
		case 3:
			String message = (String) m.obj;
			try {
				// The response must be a JSON object with an integer code; code 0 sets up storage
				// and starts the avatar download before listeners hear of it.
				JSONObject jo = new JSONObject(message);
				if (jo.getInt("code") == 0) {
					AppConfig.getInstance().setupStorage();
					SLLib.downloadAvatar(AppConfig.avatarPath);
				}
			} catch (JSONException e1) {
				// A parse failure is only printed; listeners below still receive the raw message,
				// with arg1 as status.
				e1.printStackTrace();
			}
			for (MessageListener l : listeners) {
				l.onResponse(message, m.arg1);
			}
			break;
		case 15:
			// Any nonzero arg1 counts as true here and in the two cases below.
			AccountManager.getInstance().onAccountUpdated(context, m.arg1 != 0, (TrunxAccount)m.obj);
			break;
		case 16:
			AccountManager.getInstance().showModifyNameResult(context, m.arg1!=0, (TrunxAccount)m.obj);
			break;
		case 17:
			AccountManager.getInstance().showModifyPasswordResult(context, m.arg1!=0, (TrunxAccount)m.obj);
			break;
		case 201:
			// Outside the debug channel, server messages are stored and observers are told; on the
			// debug channel the message is dropped.
			if (!AppConfig.isDebugChannel()) {
				MomentStore.getInstance().addServerMessages((ServerMessage[])m.obj);
				observers.notifyMessagesUpdated();
			}
			break;
		default:
			// Unmatched codes go to the store together with the whole Message.
			MomentStore.getInstance().onMessageReceived(m);
			break;

		}
	}

	/**
	 * Each setter replaces the single listener in its slot; passing null turns off that kind of
	 * callback, since every case checks for null.
	 */
	public void setMomentListener(MomentListener listener) {
		this.momentListener = listener;
	}

	public void setTimelineListener(TimelineListener listener) {
		this.timelineListener = listener;
	}

	/**
	 * Observers are held by the StateObservable, which delivers the refresh, load-finished and
	 * messages-updated notices sent above.
	 */
	public void addObserver(StateObserver o) {
		observers.registerObserver(o);
	}

	public void removeObserver(StateObserver o) {
		observers.unregisterObserver(o);
	}

	public void setSocialListener(SocialConnectListener listener) {
		this.socialListener = listener;
	}

	public void addListener(MessageListener l) {
		// Null is ignored; the same listener may be added twice and is then called twice per
		// broadcast.
		if (l != null) {
			listeners.add(l);
		}
	}

	public void removeListener(MessageListener l) {
		// Removes only the first occurrence of a listener that was added more than once.
		listeners.remove(l);
	}
    
    public void setActionListener(ActionListener l) {
        this.actionListener = l;
    }
    
    public void setTagListener(TagListener l) {
    	this.tagListener = l;
    }
    
    public void setViewDataListener(ViewDataListener l) {
    	this.viewDataListener = l;
    }
    
    public void setCleanupListener(CleanupListener l) {
        this.cleanupListener = l;
    }
}
