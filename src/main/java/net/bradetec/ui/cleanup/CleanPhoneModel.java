/*
 * Holds one lazily created, process-wide store of scan results and delete totals, shared through
 * getmInstance. Appended items are kept without duplicates and their sizes are summed. An offset
 * is advanced by callers. reset clears the scan data and the delete totals together.
 */
package net.bradetec.ui.cleanup;

import java.util.ArrayList;

import net.bradetec.util.DateFormatter;

public class CleanPhoneModel {

	public static final int INTERVAL_SIZE = 200;
	private static CleanPhoneModel mInstance;
	private ArrayList<CleanItemInfo>	mCleanList;
	private int mCurrentOffset;
	private long mTotalSize;
	private int mDelCount;
	private long	mDelTotalSize;

	public static CleanPhoneModel getmInstance() {
		if (mInstance == null) {
			mInstance = new CleanPhoneModel();
		}
		return mInstance;
	}

	private CleanPhoneModel() {
		mCleanList = new ArrayList<CleanItemInfo>();
		mCurrentOffset = 0;
		mTotalSize = 0;
		mDelCount = 0;
		mDelTotalSize = 0;
	}

	public void appendCleanItemInfo(CleanItemInfo cleanItemInfo) {
		// Duplicates are found with contains, a linear equals scan, so a repeated item neither
		// enters the list nor adds to the total again. A null item is ignored.
		if(cleanItemInfo != null && !mCleanList.contains(cleanItemInfo)){
			mCleanList.add(cleanItemInfo);
			 mTotalSize += cleanItemInfo.getSize();
		}
	}
	
	public int getCurrentOffset(){
		return mCurrentOffset;
	}
	
	public void appendOffset(int extraOffset){
		mCurrentOffset += extraOffset;
	}
	
	/**
	 * Returns the live list, not a copy. The delete task is given its own copy.
	 */
	public ArrayList<CleanItemInfo>	getCleanItemList(){
		return mCleanList;
	}

	public int getCleanCount() {
		return mCleanList.size();
	}

	public String getTotalSpaceSize() {
		return DateFormatter.formatSize(mTotalSize);
	}
	
	public long getTotalSize(){
		return mTotalSize;
	}
	
	/**
	 * Clears only the list. The total and the offset stay until resetTotalSpaceSize and
	 * resetOffset run, and resetCalData calls all three together.
	 */
	public void clearCleanList(){
		mCleanList.clear();
	}
	
	public void resetOffset(){
		mCurrentOffset = 0;
	}
	
	public void resetTotalSpaceSize(){
		mTotalSize = 0;
	}

	public void reset() {
		resetCalData();
		resetDelData();
	}
	
	public void resetCalData(){
		resetOffset();
		resetTotalSpaceSize();
		clearCleanList();
	}
	
	public void resetDelData(){
		mDelCount = 0;
		mDelTotalSize = 0;
	}

	/**
	 * Replaces the previous totals rather than adding to them.
	 */
	public void setDeleteResult(long deletedSize, int deletedCount) {
		mDelCount = deletedCount;
		mDelTotalSize = deletedSize;
	}
	
	public long getDelTotalSpaceSize(){
		return mDelTotalSize;
	}

	public int getDelCount() {
		return mDelCount;
	}
}
