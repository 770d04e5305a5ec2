package net.bradetec.core.cache;

import android.os.Handler;

import net.bradetec.core.ImportTask;
import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.OptizePitctureHelper;

/**
 * One download of an album event's media, run by DownloadScheduler: the video (as built by
 * callers), the screen-size picture or the voice.
 */
public class DownloadTask {

    static final int VIDEO = 0;
    static final int PICTURE = 1;
    static final int VOICE = 2;

    final EventCacheKey key;
    final int kind;

    public DownloadTask(int roomId, MemEvent event) {
        this(new EventCacheKey(roomId, event), VIDEO);
    }

    DownloadTask(EventCacheKey key, int kind) {
        this.key = key;
        this.kind = kind;
    }

    /**
     * Asks the library for the file. Video and picture requests are also posted to the handler as
     * an ImportTask (index 0 major, 1 optimized) so the viewer can show their progress.
     */
    void run(Handler handler) {
        MemEvent event = key.event;
        switch (kind) {
            case VIDEO:
                SLLib.downloadMajorVideo(key.roomId, event.getTime(), event.getHash());
                post(handler, new ImportTask(event, 0, 0, false));
                break;
            case PICTURE:
                int longer = OptizePitctureHelper.getInstance().getLongerScreenSide();
                int shorter = OptizePitctureHelper.getInstance().getShorterScreenSide();
                SLLib.downloadMajorImage(key.roomId, event.getTime(), event.getHash(), longer, shorter, longer, shorter);
                post(handler, new ImportTask(event, 1, 0, false));
                break;
            default:
                SLLib.downloadVoice(key.roomId, event.getTime(), event.getHash());
                break;
        }
    }

    private static void post(Handler handler, ImportTask task) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(0, task));
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DownloadTask && kind == ((DownloadTask) obj).kind && key.equals(((DownloadTask) obj).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 3 + kind;
    }
}
