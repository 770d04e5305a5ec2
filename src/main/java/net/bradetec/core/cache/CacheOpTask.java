/*
 * Runs one ImageCache maintenance command on a CacheTask background thread, picked by the code in
 * params[0]: 0 closes, 1 flushes, 2 clears memory and 3 clears disk.
 */
package net.bradetec.core.cache;

/**
 * Task to do io operations on ImageCache
 *
 */
public class CacheOpTask extends CacheTask {

    final ImageCache cache;

    protected CacheOpTask(ImageCache cache) {
        this.cache = cache;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return runCommand(params);
    }

    protected Void runCommand(Object... params) {

        // params[0] must be a non-null Integer; any other code falls to default and does nothing.
        switch ((Integer) params[0]) {

            case 0:
                cache.doClose();
                break;

            case 1:
                cache.doFlush();
                break;

            case 2:
                cache.doClearMemCache();
                break;

            case 3:
                cache.doClearDiskCache();
                break;

            default:
                break;
        }

        return null;
    }

}
