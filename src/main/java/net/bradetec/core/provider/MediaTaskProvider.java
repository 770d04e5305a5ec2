/*
 * Tracks in-flight media downloads with two maps kept in step. enqueue adds a task with zero
 * progress, setProgress only updates media already enqueued, and removeTask and release drop both,
 * so a progress entry exists only beside a task. Every method locks the singleton, so it can be
 * called from several threads.
 */
package net.bradetec.core.provider;

import java.util.HashMap;

import net.bradetec.core.ImportTask;
import net.bradetec.model.MemMedia;

/**
 * The viewer's pending downloads: for each major media (equal by time + hash) its ImportTask and
 * the percent downloaded so far.
 */
public class MediaTaskProvider {

    private static MediaTaskProvider instance;

    private final HashMap<MemMedia, ImportTask> tasks = new HashMap<MemMedia, ImportTask>();
    private final HashMap<MemMedia, Integer> progress = new HashMap<MemMedia, Integer>();

    private MediaTaskProvider() {}

    public static synchronized MediaTaskProvider getInstance() {
        if (instance == null) {
            instance = new MediaTaskProvider();
        }
        return instance;
    }

    public synchronized boolean isDownloading(MemMedia media) {
        return tasks.containsKey(media);
    }

    public synchronized void enqueue(MemMedia media, ImportTask task) {
        tasks.put(media, task);
        // Enqueuing the same media again replaces its task and restarts progress at 0.
        progress.put(media, 0);
    }

    public synchronized ImportTask getTask(MemMedia media) {
        return tasks.get(media);
    }

    public synchronized int getProgress(MemMedia media) {
        Integer value = progress.get(media);
        // Unknown media reads as 0, the same as a fresh task; isDownloading tells them apart.
        return value != null ? value : 0;
    }

    public synchronized void setProgress(MemMedia media, int percent) {
        if (tasks.containsKey(media)) {
            progress.put(media, percent);
        }
    }

    public synchronized void removeTask(MemMedia media) {
        tasks.remove(media);
        progress.remove(media);
    }

    public synchronized void release() {
        tasks.clear();
        progress.clear();
    }
}
