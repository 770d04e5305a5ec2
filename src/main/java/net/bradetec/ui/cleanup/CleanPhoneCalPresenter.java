/*
 * Runs the scan page by page for the scan screen. startScan resets the shared CleanPhoneModel,
 * registers a CalMediaCallback with CoreMessageHandler and requests 200 names from offset 0
 * through SLLib. Each page reaches receiveMedias: a non-empty page advances the model offset and
 * runs a CalcFilesTask on the thread pool, while a null or empty page ends the scan. Per-item
 * results arrive in onCalculateComplete, and getNextData requests the page at the model's current
 * offset. The view is held weakly, so updates are skipped once it has been collected.
 */
package net.bradetec.ui.cleanup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.bradetec.core.CleanupListener;
import net.bradetec.core.CoreMessageHandler;
import net.bradetec.core.cache.CacheTask;
import net.bradetec.lib.SLLib;
import net.bradetec.util.Logger;

public class CleanPhoneCalPresenter {

    private WeakReference<ICleanPhoneCalView> mWeakRef;
    private CleanPhoneModel mClearModel;
    /**
     * Only ever assigned a CalcFilesTask, which is what makes the cast in destory valid; it holds
     * the latest page's task.
     */
    private CacheTask mTask;

    public CleanPhoneCalPresenter(ICleanPhoneCalView calView) {
        mWeakRef = new WeakReference<ICleanPhoneCalView>(calView);
        mClearModel = CleanPhoneModel.getmInstance();
    }

    public void startScan() {
        // reset data in mClearModel
        mClearModel.reset();

        Logger.info("clean", "startScan is working");

        CoreMessageHandler.getInstance().setCleanupListener(new CalMediaCallback(this));

        // Page size 200, starting offset 0.
        SLLib.getUploadedMediaOriginalNames(200, 0);
    }

    private void endScan() {
        Logger.info("clean", "-------endScan: " + mClearModel.getCleanCount());
        // Unregisters before reporting, so no late page reaches this presenter after completion.
        CoreMessageHandler.getInstance().setCleanupListener((CleanupListener) null);
        ICleanPhoneCalView calView = mWeakRef.get();
        if (calView != null) {
            calView.completeCalculateProcess(mClearModel.getTotalSpaceSize(), mClearModel.getCleanCount());
        }
    }

    public void destory() {
        if (mClearModel != null) {
            // Clears calculated data in the singleton model, which other screens share.
            mClearModel.resetCalData();
        }
        CoreMessageHandler.getInstance().setCleanupListener((CleanupListener) null);
        if (mTask != null) {
            Logger.info("clean", "destory:  status: " + mTask.getStatus());
            ((CalcFilesTask)mTask).tryCancel();
            mTask = null;
        }
    }

    final void receiveMedias(ArrayList<CleanItemInfo> list) {

        if (list != null && !list.isEmpty()) {
            // Advances the offset by this page's size before calculating, so getNextData asks for
            // the following page, e.g. 200 after a full first page.
            mClearModel.appendOffset(list.size());
            Logger.info("clean", "receiveMedias-------------------------------------" + list.size());
            executeClaculateTask(list);
        } else {
            endScan();
        }
    }

    private void executeClaculateTask(ArrayList<CleanItemInfo> list) {
        // Runs each page on the shared thread pool; mTask is replaced, so destory cancels only the
        // latest task.
        mTask = new CalcFilesTask(this).executeOnExecutor(CacheTask.THREAD_POOL_EXECUTOR, list);
        Logger.info("clean", "executeClaculateTask:  status: " + mTask.getStatus());
    }

    final void getNextData() {
        Logger.info("clean", "getNextData: " + mClearModel.getCurrentOffset());
        SLLib.getUploadedMediaOriginalNames(200, mClearModel.getCurrentOffset());
    }

    final void onCalculateComplete(CleanItemInfo itemInfo) {
        // Adds the item to the model first, so the totals pushed to the view include it.
        mClearModel.appendCleanItemInfo(itemInfo);
        ICleanPhoneCalView calView = mWeakRef.get();
        if (calView != null) {
            calView.updateCalculateProgress(mClearModel.getTotalSpaceSize(), mClearModel.getCleanCount());
        }
    }

    public boolean havePhotosToBeClean() {
        return mClearModel.getCleanCount() > 0;
    }

    public ICleanPhoneCalView getCalView() {
        return mWeakRef.get();
    }

    /**
     * Swaps in a new view, e.g. a recreated fragment, and drops the old weak reference.
     */
    public void setCalView(ICleanPhoneCalView view) {
        mWeakRef = new WeakReference<ICleanPhoneCalView>(view);
    }
}
