/*
 * Starts ReverseGeocodeTask on a shared pool for events that lack a location and whose major media
 * has valid GPS; initialize must run first to set the Context the task reads. Task errors raise
 * blockCount, which pauses requests here.
 */
package net.bradetec.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;

public class LocationResolver {


    static final String TAG = LocationResolver.class.getSimpleName();
    public static Context context = null;
    static long lastBlockTime = 0;
    static int blockCount = 0;

    public static void initialize(Context context) {
        LocationResolver.context = context;
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Ten core threads share an unbounded queue, so extra tasks wait; once initialize allows core
     * timeout, idle threads exit after one second.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 10, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public static void geocodeIfNeeded(MemEvent moment) {
        // After 10 failures every call returns at once; the call that finds more than an hour
        // since lastBlockTime only resets the counters, so geocoding resumes on the next call.
        if (blockCount >= 10) { //超过10个
            long current = System.currentTimeMillis();
            if (lastBlockTime > 0) {
                long t = current - lastBlockTime;
                if (t > 1 * 1000 * 60 * 60) {
                    blockCount = 0;
                    lastBlockTime = 0;
                }
            }
            return;
        }

        //获取位置数据
        if (moment != null && TextUtils.isEmpty(moment.location)) {
            MemMedia media = moment.getMajorMedia();

            try {
                if (media != null && media.hasValidGPS()) {
                    new ReverseGeocodeTask().executeOnExecutor(executor, moment);
                }
            } catch (Exception e) {
            }
        }
    }

}
