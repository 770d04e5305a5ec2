package net.bradetec.ui.cleanup;

import android.app.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.bradetec.core.cache.CacheTask;
import net.bradetec.core.cache.TaskStatus;

/**
 * Presenter for the delete step of phone cleanup. The view is held weakly, so a running task never
 * keeps a closed screen alive.
 */
public class CleanPhoneDelPresenter {
	private WeakReference<ICleanPhoneDelView> mWeakRef;
	private CleanPhoneDelPresenter$DeleteFilesTask	mDelTask;
	private CleanPhoneModel mModel;
	private Application	mContext;

	public CleanPhoneDelPresenter(Application context,ICleanPhoneDelView view){
		mContext = context;
		mWeakRef = new WeakReference<ICleanPhoneDelView>(view);
		mModel = CleanPhoneModel.getmInstance();
	}

	public void startDeleteFiles() {
		// A running task is told to stop first. A new task is always created and run over a copy
		// of the model's current clean list, which reset may clear while the task runs.
		if(null != mDelTask && mDelTask.getStatus() == TaskStatus.RUNNING){
			mDelTask.tryCancel();
		}
		mDelTask = new CleanPhoneDelPresenter$DeleteFilesTask(mContext, this);
		mDelTask.executeOnExecutor(CacheTask.THREAD_POOL_EXECUTOR, new ArrayList<CleanItemInfo>(mModel.getCleanItemList()));
	}

	/**
	 * Totals go into the shared model before the view is told, so the view can read them back
	 * through getDelTotalSize and getDelCount.
	 */
	final void deleteComplete(DeleteResult result){
		mModel.setDeleteResult(result.getDeletedSize(), result.getDeletedCount());
		ICleanPhoneDelView view = mWeakRef.get();
		if(null != view){
			view.deleteComplete();
		}
	}
	
	public long getDelTotalSize(){
		return mModel.getDelTotalSpaceSize();
	}
	
	public int getDelCount() {
		return mModel.getDelCount();
	}

	/**
	 * Resets the shared singleton, clearing scan and delete data for every holder of the model.
	 */
	public void destory() {
		CleanPhoneModel.getmInstance().reset();
	}

	public void stopDelTask() {
		if(null != mDelTask){
			mDelTask.tryCancel();
		}
	}
}
