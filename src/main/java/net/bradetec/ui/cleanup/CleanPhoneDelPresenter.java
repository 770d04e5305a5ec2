/*
 * Runs file deletion for the items gathered in the shared CleanPhoneModel and reports the outcome
 * to a delete view. startDeleteFiles launches a DeleteFilesTask on a copy of the model's list. The
 * task deletes files whose recorded time and size still match, clears the records for deleted and
 * missing paths, and returns the totals. Unless the task was stopped, its completion calls
 * deleteComplete, which writes the totals into the model and notifies the view.
 */
package net.bradetec.ui.cleanup;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.bradetec.core.cache.CacheTask;
import net.bradetec.core.cache.TaskStatus;
import net.bradetec.lib.SLLib;
import net.bradetec.util.DateFormatter;

public class CleanPhoneDelPresenter {
	/**
	 * Weak, so a task that finishes after the view is gone does not keep the view alive; a cleared
	 * reference only skips the notification.
	 */
	private WeakReference<ICleanPhoneDelView> mWeakRef;
	private DeleteFilesTask	mDelTask;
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
		mDelTask = new DeleteFilesTask(mContext, this);
		mDelTask.executeOnExecutor(CacheTask.THREAD_POOL_EXECUTOR, new ArrayList<CleanItemInfo>(mModel.getCleanItemList()));
	}

	/**
	 * Overwrites the model's delete totals before the view is told, so the view can read them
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
	 * Resets the shared singleton, which clears both scan and delete data for every holder of the
	 * model, not only for this presenter.
	 */
	public void destory() {
		CleanPhoneModel.getmInstance().reset();
	}

	/**
	 * Only raises the stop flag. The task finishes its current file and then clears the records
	 * for the paths it already handled.
	 */
	public void stopDelTask() {
		if(null != mDelTask){
			mDelTask.tryCancel();
		}
	}

	public static class DeleteFilesTask extends CacheTask<ArrayList<CleanItemInfo>, DeleteResult, DeleteResult>{

		private Context	mContext;
		private WeakReference<CleanPhoneDelPresenter> mActivityRef;
		private volatile boolean mStopFlag;  //mark as a signal for stopping delete task
		/**
		 * These totals are never reset; startDeleteFiles builds a fresh task for each run.
		 */
		private int	mTotalDelCount;
		private long mTotalSize;

		public DeleteFilesTask(Application context,
		                       CleanPhoneDelPresenter presenter) {
			mContext = context;
			mActivityRef = new WeakReference<CleanPhoneDelPresenter>(presenter);
		}

		@Override
		protected DeleteResult doInBackground(ArrayList<CleanItemInfo>... lists) {
			// A null or empty list yields a null result, which onPostExecute treats as nothing to
			// report.
			if(lists[0] == null){
				return null;
			}
			ArrayList<CleanItemInfo>	infos = lists[0];
			if(infos.isEmpty()){
				return null;
			}
		
			int	size = infos.size();
			ArrayList<String>	delList = new ArrayList<String>(size);
			for(int i=0; i < size && !mStopFlag; i++){
				CleanItemInfo itemInfo = infos.get(i);
				File target = new File(itemInfo.getPath());
				try {
					if(!target.exists() || !target.isFile()){
						delList.add(itemInfo.getPath()); //we also need to remove this item from db so that UI can be refreshed
						continue;
					}
				
					long fileSize = target.length();
					long lastModifyTime = DateFormatter.getLastModifyTime(target.getPath());
					// Example: take three items, where one file is missing, one matches a 2 MB
					// file that deletes, and one changed since recording. delList gets two paths,
					// while the totals become count 1 and 2 MB.
					if(itemInfo.isSame(lastModifyTime, (int)fileSize)){
						boolean deleteSuc = target.delete();
						if(deleteSuc){
							delList.add(itemInfo.getPath());
							mTotalDelCount ++;
							mTotalSize += fileSize;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		
			// Record removal still runs after a stop, covering only the paths collected so far.
			String[] targetPaths = new String[delList.size()];
			targetPaths = delList.toArray(targetPaths);
			DateFormatter.removeMediaRecords(mContext, targetPaths);
			SLLib.removeUploadedMediaOriginalNames(delList);
		
			DeleteResult	delResult = new DeleteResult();
			delResult.setDeletedCount(mTotalDelCount);
			delResult.setDeletedSize(mTotalSize);
			return delResult;
		}
	
		@Override
		protected void onProgressUpdate(DeleteResult... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(DeleteResult result) {
			super.onPostExecute(result);
			CleanPhoneDelPresenter presenter = mActivityRef.get();
			// A cancelled task reports nothing, so the scan screen stays.
			if(null != presenter && null != result && !mStopFlag){
				presenter.deleteComplete(result);
			}
		}
	
		public void tryCancel(){
			mStopFlag = true;
		}
	}
}
