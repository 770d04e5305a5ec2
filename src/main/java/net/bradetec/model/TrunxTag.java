/*
 * A tag identified by a numeric ID with a name and a list of events. Equality and hashing use only
 * the ID, and events are added only if not already present by equals. Parceling writes just the ID
 * and name, so a tag rebuilt from a Parcel has an empty event list.
 */
package net.bradetec.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;

import net.bradetec.eventbus.EventTimeComparator;

public class TrunxTag implements Parcelable {
	public long mId;
	public String mName;
	private ArrayList<MemEvent> mList = new ArrayList<MemEvent>();

	public TrunxTag() {

	}

	public TrunxTag(long id, String name) {
		this.mId = id;
		this.mName = name;
	}

	public static TrunxTag createInstance(long id, String name) {
		return new TrunxTag(id, name);
	}

	public void addEvent(MemEvent event) {
		if(!mList.contains(event))
			mList.add(event);
	}
	
	/**
	 * Inserts at the given position, which must be within 0 to size, or ArrayList throws.
	 */
	public void addEventIndex(MemEvent event, int index) {
		if(!mList.contains(event))
			mList.add(index, event);
	}
	
	public void mergeTag(TrunxTag tag) {
		// The merged tag keeps the smaller ID of the two, then gains the other's new events and is
		// re-sorted by EventTimeComparator.
		mId = mId > tag.mId ? tag.mId : mId;
		for (MemEvent event : tag.mList) {
            if (!mList.contains(event))
                mList.add(event);
        }
        sortList();
    }

	public int getEventsSize() {
		return mList.size();
	}
	
	public ArrayList<MemEvent> getEvents() {
		return mList;
	}
	
	public boolean containEvent(MemEvent event) {
		return mList.contains(event);
	}
	
	public void sortList() {
		Collections.sort(mList, new EventTimeComparator());
	}

	public long getTagID() {
		return mId;
	}
	
	public String getTagName() {
		return mName;
	}

	@Override
	public boolean equals(Object o) {
		boolean isSame = false;
		if (o instanceof TrunxTag) {
			final TrunxTag other = (TrunxTag) o;
			if (other.mId == this.mId)
				isSame = true;
		}
		return isSame;
	}

	@Override
	public int hashCode() {
		// Folds the long ID into an int by XOR of its halves, as Long.hashCode does, then offsets
		// by 17 * 37 = 629.
		int result = (int) (mId ^ (mId >>> 32));
		result = 17 * 37 + result;
		return result;
	}
	
	@Override
    public String toString() {
        return "id: " + mId + " name: " + mName + " size; " + getEventsSize();
    }

	public static final Parcelable.Creator<TrunxTag> CREATOR = new Creator<TrunxTag>() {
		
		@Override
		public TrunxTag[] newArray(int size) {
			return new TrunxTag[size];
		}
		
		@Override
		public TrunxTag createFromParcel(Parcel source) {
			TrunxTag tag = new TrunxTag();
			tag.mId = source.readLong();
			tag.mName = source.readString();
			return tag;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeString(mName);
	}
}
