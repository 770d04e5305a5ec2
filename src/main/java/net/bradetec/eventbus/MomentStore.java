/*
 * Process-wide in-memory store for the timeline: moments, a flat event list, time buckets
 * (StatInfo) grouped by year (CalendarItemInfo), tags, totals, quota and queued server messages.
 * Data arrives through addMoments, applyUpdates, replaceMoments, updateEvent, updateTags and
 * updateStats. Each event is indexed into the bucket covering its time and into every tag in its
 * mTags, with buckets, years and tags created on demand. Code that inserts into time-ordered lists
 * keeps them newest first, and the comparators and binary searches here rely on that. Listeners
 * hear of changes through the three notifier fields.
 */
package net.bradetec.eventbus;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import net.bradetec.R;
import net.bradetec.core.AppConfig;
import net.bradetec.lib.SLLib;
import net.bradetec.model.CalendarItemInfo;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;
import net.bradetec.model.MemMoment;
import net.bradetec.model.ServerMessage;
import net.bradetec.model.StatInfo;
import net.bradetec.model.TagDetail;
import net.bradetec.model.TotalStatInfo;
import net.bradetec.model.TrunxMomentUpdate;
import net.bradetec.model.TrunxQuotaInfo;
import net.bradetec.model.TrunxTag;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.DateUtil;
import net.bradetec.util.Logger;

public class MomentStore {

	private static MomentStore instance;

	/**
	 * Moments in display order; applyUpdates places each new moment so that later times come
	 * first.
	 */
	private ArrayList<MemMoment> moments = new ArrayList<MemMoment>();
	/**
	 * All events of all moments. insertEvent and findMatchingEvent treat this list as sorted
	 * newest first by EventTimeComparator, while addMoments appends each moment's events in the
	 * order given.
	 */
	private ArrayList<MemEvent> events = new ArrayList<MemEvent>();
	/**
	 * One entry per year that has stat buckets, kept sorted newest year first; an entry is dropped
	 * when its last bucket is removed.
	 */
	private ArrayList<CalendarItemInfo> calendarItems = new ArrayList<CalendarItemInfo>();
	/**
	 * Time buckets of events, sorted latest first by StatTimeComparator; an event belongs to the
	 * first bucket for which DateUtil.isWithinStat holds.
	 */
	private ArrayList<StatInfo> statInfos = new ArrayList<StatInfo>();

	/**
	 * Kept sorted by name ignoring case; tags created on demand have an empty name and so sort
	 * first.
	 */
	private ArrayList<TrunxTag> tags = new ArrayList<TrunxTag>();

	private TotalStatInfo totalStat = TotalStatInfo.createInstance(0, 0, 0, 0,
			-1, -1);

	/**
	 * FIFO queue of server messages, read with peekMessage and drained with removeServerMessage;
	 * clear() leaves it alone.
	 */
	LinkedList<ServerMessage> serverMessages = new LinkedList<ServerMessage>();

	private TrunxQuotaInfo quotaInfo = new TrunxQuotaInfo();

	int pendingIndex = -1;

	/**
	 * statsDirty is set when a stat bucket is added or removed, and tagsDirty when a tag is
	 * created. applyUpdates resets both before its loop and reads them after it, so onStatsSaved
	 * and onSyncFinished are sent at most once per batch.
	 */
	private boolean statsDirty = false;
	private boolean tagsDirty = false;

	private MomentStore() {
	}

	public static MomentStore getInstance() {
		if (instance == null) {
			instance = new MomentStore();
		}
		return instance;
	}

	/**
	 * Resets the data lists, quota and totals without notifying anyone; server messages and
	 * registered listeners are kept.
	 */
	public void clear() {
		moments.clear();
		events.clear();
		calendarItems.clear();
		statInfos.clear();
		tags.clear();
		quotaInfo = new TrunxQuotaInfo();
		totalStat = TotalStatInfo.createInstance(0, 0, 0, 0, -1, -1);
	}

	private MomentNotifier notifier = new MomentNotifier(this);
	private MediaNotifier mediaNotifier = new MediaNotifier(this);
	private QuotaObservable quotaObservable = new QuotaObservable(this);

	/**
	 * Any exception thrown by the notifier's registration is swallowed, so a failed add or remove
	 * here and below is silent.
	 */
	public void addMomentListener(MomentListener momentListener) {
		try {
			notifier.registerObserver(momentListener);
		} catch (Exception e) {
		}
	}

	public void removeMomentListener(MomentListener momentListener) {
		try {
			notifier.unregisterObserver(momentListener);
		} catch (Exception e) {
		}
	}

	public void addMediaListener(MediaProgressListener mediaListener) {
		try {
			mediaNotifier.registerObserver(mediaListener);
		} catch (Exception e) {
		}
	}

	public void removeMediaListener(MediaProgressListener mediaListener) {
		try {
			mediaNotifier.unregisterObserver(mediaListener);
		} catch (Exception e) {
		}
	}

	/**
	 * QuotaObservable inherits android.database.Observable, whose register throws for null or an
	 * already registered listener and whose unregister throws for one not registered; both are
	 * swallowed, so duplicates are ignored.
	 */
	public void addQuotaListener(QuotaListener quotaListener) {
		try {
			quotaObservable.registerObserver(quotaListener);
		} catch (Exception e) {

		}
	}

	public void removeQuotaListener(QuotaListener quotaListener) {
		try {
			quotaObservable.unregisterObserver(quotaListener);
		} catch (Exception e) {

		}
	}

	/**
	 * Only action 3 is handled. It replaces all stat buckets and year entries with the given
	 * array, rebuilding the years through addStatInfo. It sends onStatsSaved even when the array
	 * is null or empty. Events already in the store are not re-indexed into the new buckets. Any
	 * other action is ignored, and the result is always 0.
	 */
	public int updateStats(int action, StatInfo[] statInfos) {
		switch (action) {
		case 3:
			if (statInfos != null && statInfos.length > 0) {
				this.statInfos.clear();
				this.calendarItems.clear();
				for (StatInfo info : statInfos) {
					addStatInfo(info);
				}
				notifier.onStatsSaved();
			} else {
				this.statInfos.clear();
				this.calendarItems.clear();
				notifier.onStatsSaved();
			}
			break;
		}
		return 0;
	}

	/**
	 * Derives category 0, 1 or -1 from mId alone. A null tag gives -1. mId 0 gives 1 only for a
	 * TagDetail whose fileType is 3 or 4, otherwise -1. Ids 1 to 9999 and 20000 upward give 0.
	 * Everything else, negatives and 10000 to 19999, gives 1. For example 42 gives 0, 15000 gives
	 * 1 and -3 gives 1.
	 */
	public static int tagCategory(TrunxTag tag) {
		int category = -1;
		if (tag == null)
			return category;
		if (tag.mId == 0) {
			if (tag instanceof TagDetail) {
				switch (((TagDetail) tag).fileType) {
				case 3:
				case 4:
					category = 1;
				}
			}
		} else if (tag.mId > 0 && tag.mId < 10000) {
			category = 0;
		} else if (tag.mId >= 20000) {
			category = 0;
		} else {
			category = 1;
		}
		return category;
	}

	/**
	 * Makes the tag list match the given array, which must not be null. The first pass drops
	 * stored tags with no equal tag in the array. The second adds new ones; for a tag already
	 * present it keeps the stored instance, with its events, and copies only the incoming name,
	 * looked up by mId. An incoming duplicate is added once. The list is then resorted by name and
	 * onIndexChanged is sent.
	 */
	public void updateTags(TrunxTag[] tags) {
		Iterator<TrunxTag> itor = this.tags.iterator();
		while (itor.hasNext()) {
			TrunxTag oldTag = itor.next();
			boolean existed = false;
			for (TrunxTag tag : tags) {
				if (oldTag.equals(tag)) {
					existed = true;
				}
			}
			if (!existed) {
				itor.remove();
			}
		}

		for (TrunxTag tag : tags) {
			if (!this.tags.contains(tag)) {
				this.tags.add(tag);
			} else {
				TrunxTag tag1 = findTagById(tag.mId);
				tag1.mName = tag.mName;
			}
		}
		Collections.sort(this.tags, new TagNameComparator());
		notifier.onIndexChanged();

	}

	/**
	 * Linear, case-sensitive exact match on mName where the first match wins; a null or empty name
	 * returns null without searching.
	 */
	public TrunxTag findTagByName(String name) {
		if (!TextUtils.isEmpty(name)) {
			for (TrunxTag tag : tags) {
				if (name.equals(tag.mName)) {
					return tag;
				}
			}
		}

		return null;
	}

	public boolean hasTag(String tagName) {
		TrunxTag tag = findTagByName(tagName);
		return tag != null;
	}

	private TrunxTag findTagById(long tagId) {
		for (TrunxTag tag : tags) {
			if (tagId == tag.mId) {
				return tag;
			}
		}
		return null;
	}
	
	/**
	 * Only asks SLLib to rename; the local tag is not changed here, and updateTags is where names
	 * are copied into stored tags.
	 */
	public void renameTag(long mtid, String newName) {
		SLLib.updateTag(mtid, newName);
	}

	/**
	 * Same lookup as findTagByName.
	 */
	public TrunxTag getTagByName(String tagName) {
		if (!TextUtils.isEmpty(tagName)) {
			for (TrunxTag tag : tags) {
				if (tagName.equals(tag.mName)) {
					return tag;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the store's own list, not a copy, so changes a caller makes to it alter the store.
	 */
	public ArrayList<StatInfo> getStatInfos() {
		return statInfos;
	}

	public int getStatInfoCount() {
		return statInfos.size();
	}

	/**
	 * Receives the avatar upload result (core what 2: path, success). networkType is not used, and
	 * the stored retry flag is the negation of enabled, so a failed upload is retried at the next
	 * start of HomeActivity.
	 */
	public void setSyncEnabled(String networkType, boolean enabled) {
		AppConfig.getInstance().setUploadAvatarResult(!enabled);
	}

	/**
	 * Linear search by year; a missing year is created and inserted into the sorted list, so this
	 * never returns null.
	 */
	private CalendarItemInfo findOrCreateCalendarItem(int year) {
		CalendarItemInfo calendarItem;
		for (CalendarItemInfo itemInfo : calendarItems) {
			if (year == itemInfo.mYear) {
				calendarItem = itemInfo;
				return calendarItem;
			}
		}
		calendarItem = createCalendarItem(year);
		return calendarItem;
	}

	private CalendarItemInfo createCalendarItem(int year) {
		CalendarItemInfo calendarItem = new CalendarItemInfo(year);
		addCalendarItem(calendarItem);
		return calendarItem;
	}

	/**
	 * Returns null for a null statInfo or when no year entry matches; unlike
	 * findOrCreateCalendarItem it never creates one.
	 */
	private CalendarItemInfo findCalendarItemFor(StatInfo statInfo) {
		if (statInfo != null) {
			int year = statInfo.year;
			for (CalendarItemInfo calendarItem : calendarItems) {
				if (year == calendarItem.mYear) {
					return calendarItem;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first bucket, in latest-first order, whose range covers time per
	 * DateUtil.isWithinStat. Otherwise a new StatInfo(time) is registered, which also marks stats
	 * dirty and files it under its year.
	 */
	private StatInfo findOrCreateStatInfo(int time) {
		StatInfo statInfo;
		for (StatInfo info : statInfos) {
			if (DateUtil.isWithinStat(time, info)) {
				statInfo = info;
				return statInfo;
			}
		}
		statInfo = createStatInfo(time);
		return statInfo;
	}

	private StatInfo createStatInfo(int time) {
		StatInfo statInfo = new StatInfo(time);
		addStatInfo(statInfo);
		return statInfo;
	}

	/**
	 * Same search without creation, used when removing events so that no empty bucket appears.
	 */
	private StatInfo findStatInfo(int time) {
		StatInfo statInfo;
		for (StatInfo info : statInfos) {
			if (DateUtil.isWithinStat(time, info)) {
				statInfo = info;
				return statInfo;
			}
		}
		statInfo = null;
		return statInfo;
	}

	/**
	 * Null and entries already present by equals are rejected with false; otherwise the whole list
	 * is resorted after the add, newest year first.
	 */
	private boolean addCalendarItem(CalendarItemInfo calendarItem) {
		boolean result = false;
		if (calendarItem != null && !calendarItems.contains(calendarItem)) {
			result = true;
			calendarItems.add(calendarItem);
			Collections.sort(calendarItems, new CalendarYearComparator());
		}
		return result;
	}

	private void removeCalendarItem(CalendarItemInfo calendarItem) {
		if (calendarItem != null) {
			calendarItems.remove(calendarItem);
		}
	}

	/**
	 * Adds a bucket unless it is null or already present, resorts the list and files the bucket
	 * under its year, creating the year entry if needed; statsDirty is set only when something was
	 * added.
	 */
	private void addStatInfo(StatInfo statInfo) {
		if (statInfo != null && !statInfos.contains(statInfo)) {
			statsDirty = true;
			statInfos.add(statInfo);
			Collections.sort(statInfos, new StatTimeComparator());
			CalendarItemInfo calendarItem = findOrCreateCalendarItem(statInfo.year);
			if (calendarItem != null) {
				calendarItem.addStatInfo(statInfo);
			}
		}
	}

	/**
	 * statsDirty is set even if the bucket was not in the list. The year entry is dropped only
	 * when its own removeStatInfo reports a removal and leaves it with no buckets.
	 */
	private void removeStatInfo(StatInfo statInfo) {
		if (statInfo != null) {
			statsDirty = true;
			statInfos.remove(statInfo);
			CalendarItemInfo calendarItem = findCalendarItemFor(statInfo);
			if (calendarItem != null && calendarItem.removeStatInfo(statInfo)) {
				if (calendarItem.getStatInfoCount() == 0) {
					removeCalendarItem(calendarItem);
				}
			}
		}
	}

	/**
	 * Moments equal to one already stored are skipped, yet onMomentsAdded and the return value
	 * both use the full array length. Passing 3 moments of which 1 is a duplicate adds 2 and
	 * returns 3. The array must not be null.
	 */
	public int addMoments(MemMoment[] moments) {
		Logger.info("moment", "size: " + moments.length);
		for (MemMoment m : moments) {
			if (!this.moments.contains(m)) {
				Logger.info("moment", "events size: " + m.events.size());
				this.moments.add(m);
				addMomentEvents(m);
			}
		}
		notifier.onMomentsAdded(moments.length);
		return moments.length;
	}

	/**
	 * Appends the moment's events to the flat list and indexes each into its stat bucket and tags,
	 * creating those on demand.
	 */
	private void addMomentEvents(MemMoment moment) {
		ArrayList<MemEvent> memEvents = moment.events;
		events.addAll(memEvents);
		for (MemEvent event : memEvents) {
			indexEvent(event);
		}
	}

	/**
	 * Hook called after each event is indexed or inserted; it does nothing and does not notify
	 * listeners, unlike updateEvent.
	 */
	public void onEventChanged(MemEvent event) {
	}
	
	/**
	 * Unlike insertEvent, no positions are computed: the event goes to its bucket and to each tag
	 * with addEvent, and an unknown tag id creates a tag with an empty name.
	 */
	private void indexEvent(MemEvent event) {
		findOrCreateStatInfo(event.getTime()).addEvent(event);
		long[] tags = event.mTags;
		if (tags != null) {
			for (long tagId : tags) {
				getOrCreateTag(tagId).addEvent(event);
			}
		}
		onEventChanged(event);
	}

	/**
	 * Keeps the flat list and each tag's event list newest first by inserting at the position
	 * findInsertIndex computes; the stat bucket receives the event through addEventInBatch.
	 */
	private void insertEvent(MemEvent event) {
		int startIndex = findInsertIndex(event, this.events);
		events.add(startIndex, event);
		findOrCreateStatInfo(event.getTime()).addEventInBatch(event);
		long[] tags = event.mTags;
		if (tags != null) {
			for (long tagId : tags) {
				TrunxTag tag = getOrCreateTag(tagId);
				int index = findInsertIndex(event, tag.getEvents());
				tag.addEventIndex(event, index);
			}
		}
		onEventChanged(event);
	}

	/**
	 * Returns where event belongs in a newest-first list so that it lands before events with the
	 * same time. Take times [50, 40, 40, 40, 30]. For 40, binarySearch may hit index 2; walking
	 * back, indices 2 and 1 hold 40 and index 0 holds 50, which is later, so the result is 1. For
	 * 35, binarySearch returns -5, giving 4, between the last 40 and 30. A hit at index 0 stays 0.
	 */
	public int findInsertIndex(MemEvent event, ArrayList<MemEvent> list) {
		int index = Collections
				.binarySearch(list, event, new EventTimeComparator());
		if (index > 0) {
			// Walk toward the front until a strictly later time appears; if the run of equal times
			// reaches the start, the result is 0.
			for (int i = index; i >= 0; i--) {
				if (list.get(i).getTime() > event.getTime()) {
					index = i + 1;
					break;
				} else if (i == 0) {
					index = 0;
				}
			}
		} else if (index < 0) {
			index = -index - 1;
		}
		return index;
	}

	/**
	 * Linear search by mId; an unknown id creates a placeholder tag with an empty name, marks tags
	 * dirty and resorts the list.
	 */
	private TrunxTag getOrCreateTag(long tagId) {
		TrunxTag t;
		for (TrunxTag tag : tags) {
			if (tagId == tag.mId) {
				t = tag;
				return t;
			}
		}

		t = createTag(tagId);
		return t;
	}

	private TrunxTag createTag(long tagId) {
		tagsDirty = true;
		TrunxTag tag = new TrunxTag(tagId, "");
		tags.add(tag);
		Collections.sort(tags, new TagNameComparator());
		return tag;
	}

	public void onEventsAdded(MemEvent[] events) {
		notifier.onEventsAdded(events);
	}

	/**
	 * Sends the ids of all given events with a single tag id to SLLib; local tag lists are not
	 * touched here. A null list sends nothing, and an empty one sends an empty id array.
	 */
	public static void tagEvents(ArrayList<MemEvent> events, long tagId) {
		if (events != null) {
			int[] eventIds = new int[events.size()];
			for (int i = 0; i < eventIds.length; i++) {
				eventIds[i] = events.get(i).id;
			}

			long[] tagIds = { tagId };
			SLLib.tagEvents(eventIds, tagIds);
		}
	}

	/**
	 * Mirror of tagEvents that removes the tag instead.
	 */
	public static void untagEvents(ArrayList<MemEvent> events, long tagId) {
		if (events != null) {
			int[] eventIds = new int[events.size()];
			for (int i = 0; i < eventIds.length; i++) {
				eventIds[i] = events.get(i).id;
			}

			long[] tagIds = { tagId };
			SLLib.untagEvents(eventIds, tagIds);
		}
	}

	/**
	 * Applies updates in order. Type 1 replaces the moments in a time range, type 2 adds an event
	 * to an existing moment, and type 3 adds an event as a new single-event moment; other types
	 * are skipped. The dirty flags are reset first. After the batch, onStatsSaved fires only if a
	 * stat bucket was added or removed, and onSyncFinished only if a tag was created.
	 */
	public void applyUpdates(TrunxMomentUpdate[] updates) {
		tagsDirty = false;
		statsDirty = false;
		for (TrunxMomentUpdate update : updates) {
			long startTime = System.currentTimeMillis();
			switch (update.mType) {
			case 1:
				replaceMoments(update.startTime, update.endTime, update.moments);
				break;
			case 2:
				MemEvent event = update.event;
				insertEvent(event);
				// Type 2 looks for the moment whose startTime and endTime both equal the update's.
				// If none matches, the event still goes into the flat list, stats and tags, but no
				// moment gets it and no onRefresh is sent.
				for (int i = 0; i < moments.size(); i++) {
					MemMoment mom = moments.get(i);
					if (update.startTime == mom.startTime
							&& update.endTime == mom.endTime) {
						ArrayList<MemEvent> originEvents = mom.events;
						boolean inserted = false;
						int pos = originEvents.size();
						// Inserts before the first event older than the new one, keeping the
						// moment newest first. With times [90, 70, 50], 60 goes at 2, giving [90,
						// 70, 60, 50]; 100 goes at 0; 40 finds no older event and is appended.
						for (int j = 0; j < pos; j++) {
							MemEvent e = originEvents.get(j);
							if (event.getTime() > e.getTime()) {
								pos = j;
								inserted = true;
								break;
							}
						}
						if (!inserted) {
							pos = originEvents.size();
						}
						originEvents.add(pos, event);
						// Bounds are recomputed from the ends: startTime from the oldest, last
						// event and endTime from the newest, first one, so adding 100 or 40 above
						// widens the range.
						mom.startTime = originEvents.get(originEvents.size() - 1)
								.getTime();
						mom.endTime = originEvents.get(0).getTime();
						notifier.onRefresh();
						break;
					}
				}

				break;
			case 3:
				event = update.event;
				// Type 3 wraps the event in a new moment spanning only its own time and id.
				MemMoment moment = MemMoment.createInstance(0,
						event.getTime(), event.getTime(), event.id, event.id,
						new MemEvent[] { event });
				insertEvent(event);
				int position = -1;
				// The new moment goes before the first stored moment that ends earlier than it
				// starts, keeping moments newest first; if none does, it is appended.
				for (int i = 0; i < moments.size(); i++) {
					MemMoment mom = moments.get(i);
					if (moment.startTime > mom.endTime) {
						position = i;
						break;
					}
				}
				if (position == -1) {
					position = moments.size();
				}
				moments.add(position, moment);
				notifier.onRefresh();
				break;
			default:
				break;
			}
		}

		if (statsDirty) {
			notifier.onStatsSaved();
		}

		if (tagsDirty) {
			notifier.onSyncFinished();
		}

	}

	/**
	 * Every stored moment lying fully inside [startTime, endTime] is removed, and the given
	 * moments are inserted at the smallest removed index, or at the front if none was inside. The
	 * events of removed and added moments are then reconciled so the flat list, stats and tags
	 * match the new set, and onRefresh is sent.
	 */
	public void replaceMoments(int startTime, int endTime, MemMoment[] moments) {
		HashSet<MemEvent> oldEvents = new HashSet<MemEvent>();
		HashSet<MemEvent> effectiveList = new HashSet<MemEvent>();
		for (MemMoment m : moments) {
			effectiveList.addAll(m.events);
		}

		int pos = 0;
		// Walking backward lets remove(i) leave unvisited indices intact, and pos ends at the
		// smallest removed index. If indices 2 and 3 lie inside the range, both go and the new
		// moments are inserted at 2.
		for (int i = this.moments.size() - 1; i >= 0; i--) {
			MemMoment moment = this.moments.get(i);
			if (moment.startTime >= startTime && moment.endTime <= endTime) {
				MemMoment removed = this.moments.remove(i);
				pos = i;
				oldEvents.addAll(removed.events);
			}
		}

		this.moments.addAll(pos, new ArrayList<MemMoment>(Arrays
				.asList(moments)));

		reconcileEvents(oldEvents, effectiveList);
		notifier.onRefresh();
	}

	/**
	 * Compares events by equals and hashCode. Events in both sets are dropped from both and left
	 * untouched in the store. The remaining old ones are removed from the flat list, from their
	 * bucket (dropping the bucket if it empties) and from every tag. The remaining new ones go
	 * through insertEvent. Old {a, b, c} and new {b, c, d} remove a and insert d.
	 */
	private void reconcileEvents(HashSet<MemEvent> oldEvents,
			HashSet<MemEvent> effectiveList) {
		for (Iterator<MemEvent> iterator = effectiveList.iterator(); iterator
				.hasNext();) {
			MemEvent event = iterator.next();
			if (oldEvents.contains(event)) {
				oldEvents.remove(event);
				iterator.remove();
			}
		}

		for (MemEvent event : oldEvents) {
			events.remove(event);
			StatInfo info = findStatInfo(event.getTime());
			if (info != null) {
				info.removeEvent(event);
				if (info.getEventListSize() == 0) {
					removeStatInfo(info);
				}
			}

			for (TrunxTag tag : tags) {
				if (tag.containEvent(event)) {
					tag.getEvents().remove(event);
				}
			}
		}

		for (MemEvent remains : effectiveList) {
			insertEvent(remains);
		}

	}

	/**
	 * Finds the stored instance for a changed event in the newest-first flat list. A binary search
	 * by time must hit an event with exactly that time, otherwise the result is null. The hit is
	 * accepted if equals holds. If not, neighbours with the same time are scanned backward, then
	 * forward, and the first whose getHash array matches by content is returned.
	 */
	private MemEvent findMatchingEvent(MemEvent changed) {
		int index = Collections.binarySearch(events, changed,
				new EventTimeComparator());
		if (index >= 0) {
			MemEvent found = events.get(index);
			if (changed.equals(found)) {
				return found;
			}

			if (index != 0) {
				for (int i = index - 1; i >= 0; i--) {
					MemEvent e = events.get(i);
					if (e.getTime() != changed.getTime()) {
						break;
					}
					if (Arrays.equals(e.getHash(), changed.getHash())) {
						return e;
					}
				}
			}
			if (index != events.size() - 1) {
				for (int i = index + 1; i < events.size(); i++) {
					MemEvent e = events.get(i);
					if (e.getTime() != changed.getTime()) {
						break;
					}
					if (Arrays.equals(e.getHash(), changed.getHash())) {
						return e;
					}
				}
			}

		}
		return null;
	}

	/**
	 * The stored instance is updated in place with copy, so moments and stat buckets that hold it
	 * see the new values. Its tag membership is rebuilt: the event is taken out of every tag, then
	 * inserted in time order into each tag in changed.mTags, creating unknown tags. It stays in
	 * its current stat bucket. When no match is found nothing changes and nobody is notified.
	 */
	public void updateEvent(MemEvent changed) {
		MemEvent found = findMatchingEvent(changed);
		if (found != null) {
			found.copy(changed);
			for (TrunxTag tag : tags) {
				if (tag.containEvent(found)) {
					tag.getEvents().remove(found);
				}
			}
			// This local tags array shadows the tags field for the rest of the block.
			long[] tags = changed.mTags;
			if (tags != null) {
				for (long tagId : tags) {
					TrunxTag tag = getOrCreateTag(tagId);
					int index = findInsertIndex(changed, tag.getEvents());
					tag.getEvents().add(index, found);
				}
			}
			notifier.onEventChanged(found);
		}
	}

	public void setTotalStat(TotalStatInfo stat) {
		this.totalStat = stat;
		notifier.onStatsChanged();
	}

	public void onStatusChanged(int status, String detail) {
		notifier.onStatusChanged(status, detail);
	}

	public void onErrorReported(int errorCode, String errorMsg) {
		notifier.onErrorReported(errorCode, errorMsg);
	}

	public void notifyNameChanged(String name) {
		notifier.onNameChanged(name);
	}

	public void onMediaChanged(MemMedia memMedia) {
		notifier.onMediaChanged(memMedia);
	}

	/**
	 * Resorts, then returns the store's own list rather than a copy.
	 */
	public ArrayList<CalendarItemInfo> getCalendarItems() {
		Collections.sort(calendarItems, new CalendarYearComparator());
		return calendarItems;
	}

	/**
	 * Only sends the SLLib request; totalStat changes only when setTotalStat is called.
	 */
	public void refreshTotalStat() {
		SLLib.getTotalStat();
	}

	public TotalStatInfo getTotalStat() {
		return totalStat;
	}

	/**
	 * Binary search by time in the latest-first list; returns the index of a bucket with the same
	 * time, or -1 for null or when no bucket has that time.
	 */
	public int indexOfStatInfo(StatInfo statInfo) {
		int dataIndex = -1;
		if (statInfo != null) {
			int found = Collections.binarySearch(statInfos, statInfo,
					new StatTimeComparator());
			if (found >= 0) {
				dataIndex = found;
			}
		}
		return dataIndex;
	}

	public TrunxQuotaInfo getQuotaInfo() {
		return quotaInfo;
	}

	/**
	 * An unlimited quota shows the localized string; otherwise the quota size is formatted by
	 * DateFormatter.formatSize.
	 */
	public String getQuotaText(Context context) {
		String result;
		if (quotaInfo.isUnlimited) {
			result = context.getString(R.string.unlimited);
		} else {
			result = DateFormatter.formatSize(quotaInfo.quota);
		}
		return result;
	}

	/**
	 * A null quota counts as not exceeded.
	 */
	public boolean isQuotaExceeded() {
		boolean exceeded = quotaInfo != null ? quotaInfo.isExceedQuota()
				: false;
		return exceeded;
	}

	public void refreshQuota() {
		SLLib.getUserQuota();
	}

	public void notifyMediaProgress(MemMedia memMedia, double progress,
			boolean isTranscoding) {
		mediaNotifier.onMediaProgress(memMedia, progress, isTranscoding);
	}

	/**
	 * Code 0 replaces the quota and notifies quota listeners; -1 and any other code keep the
	 * current quota and notify nobody.
	 */
	public void onQuotaUpdated(int code, TrunxQuotaInfo quotaInfo) {
		Logger.info("sidemenu", "notifyQuotaUpdated code: " + code);
		switch (code) {
		case 0:
			this.quotaInfo = quotaInfo;
			quotaObservable.notifyQuotaChanged(this.quotaInfo);
			break;
		case -1:
			break;
		}
	}

	public void notifyTagNameChanged(String tagName) {
		notifier.onTagNameChanged(tagName);
	}

	public void onMessageReceived(Message msg) {
		notifier.onMessageReceived(msg);
	}

	public void addServerMessages(ServerMessage[] serverMessages) {
		if (this.serverMessages == null) {
			this.serverMessages = new LinkedList<ServerMessage>();
		} else {
			// Messages already queued, by equals, are skipped; new ones join the tail in array
			// order.
			for (ServerMessage message : serverMessages) {
				if (!this.serverMessages.contains(message)) {
					this.serverMessages.add(message);
				}
			}
		}
	}

	/**
	 * Does not dequeue. It wraps the head message in a pooled Message whose what is the message's
	 * mAction and whose obj is the message itself. Repeated calls return the same head until
	 * removeServerMessage is called, and an empty queue gives null.
	 */
	public Message peekMessage() {
		ServerMessage msgInfo = null;

		if (serverMessages != null) {
			msgInfo = serverMessages.peek();
		}
		Message msg = null;
		if (msgInfo != null) {
			msg = Message.obtain();
			msg.what = msgInfo.mAction;
			msg.obj = msgInfo;
		}

		return msg;
	}

	/**
	 * Removes only the first equal entry.
	 */
	public void removeServerMessage(ServerMessage message) {
		if (serverMessages != null) {
			if (serverMessages.contains(message)) {
				serverMessages.remove(message);
			}
		}
	}

	public void clearServerMessages() {
		if (serverMessages != null) {
			serverMessages.clear();
		}
	}

}
