/*
 * Checks a list of clean items against the file system on a background task and reports to the
 * scan presenter each item that still matches its record. scanItems walks only the first list
 * passed in and publishes every existing regular file whose last-modified time and size match.
 * reportProgress forwards each published item to onCalculateComplete. When the walk ends,
 * finishCalculation asks the presenter for its next data. tryCancel sets a flag that the loop
 * reads for each item, and it also cancels the task.
 */
package net.bradetec.ui.cleanup;

import android.text.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.bradetec.core.cache.CacheTask;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.Logger;

class CalcFilesTask extends CacheTask<ArrayList<CleanItemInfo>, CleanItemInfo, Void> {
	private WeakReference<CleanPhoneCalPresenter> presenterRef;
	/**
	 * Volatile because tryCancel writes it from the caller's thread while the scan loop reads it
	 * on the worker.
	 */
	private volatile boolean cancelled;

	public CalcFilesTask(CleanPhoneCalPresenter presenter) {
		presenterRef = new WeakReference<>(presenter);
	}

	@Override
	protected Void doInBackground(ArrayList<CleanItemInfo>... cleanItemLists) {
		return scanItems(cleanItemLists);
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		finishCalculation(aVoid);
	}

	@Override
	protected void onProgressUpdate(CleanItemInfo... progress) {
		reportProgress(progress);
	}

	protected Void scanItems(ArrayList<CleanItemInfo>... cleanItemLists) {
		Logger.info("clean", "------doInBackground original size: ");
		ArrayList<CleanItemInfo> cleanItemInfos = cleanItemLists[0];
		long before = System.currentTimeMillis();
		// The flag is checked before each item, so a stop takes effect once the current file is
		// done.
		for (CleanItemInfo info : cleanItemInfos) {
			if (cancelled) {
				break;
			}
			String path = info.getPath();
			if (TextUtils.isEmpty(path)) {
				continue;
			}
			File file = new File(path);
			try {
				// Missing paths and directories are skipped without notice, unlike the delete
				// task, which still collects them.
				if (!file.exists() || !file.isFile()) {
					continue;
				}
				long fileSize = file.length();
				long lastModifyTime = DateFormatter.getLastModifyTime(path);
				// The size is cast to int for the comparison. Items whose file changed since it
				// was recorded are not reported.
				if (info.isSame(lastModifyTime, (int) fileSize)) {
					publishProgress(info);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		long time = System.currentTimeMillis() - before;
		Logger.info("clean", "doInBackground original size: " + cleanItemInfos.size() + " cost: " + time + " spaceSize: ");
		return null;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Logger.info("clean", "cal task onPreExecute is working");
	}

	protected void finishCalculation(Void aVoid) {
		super.onPostExecute(aVoid);
		Logger.info("clean", "onPostExecute is working");
		CleanPhoneCalPresenter presenter = presenterRef.get();
		if (presenter != null) {
			presenter.getNextData();
		}
	}

	protected void reportProgress(CleanItemInfo... progress) {
		super.onProgressUpdate(progress);
		CleanPhoneCalPresenter presenter = presenterRef.get();
		CleanItemInfo itemInfo = progress[0];
		if (presenter != null && itemInfo != null) {
			Logger.info("clean", "onProgressUpdate is working : " + itemInfo.getSize());
			presenter.onCalculateComplete(itemInfo);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		Logger.info("clean", "onCancelled is working");
	}

	public void tryCancel() {
		Logger.info("clean", "tryCancel is working");
		cancelled = true;
		cancel(true);
	}
}
