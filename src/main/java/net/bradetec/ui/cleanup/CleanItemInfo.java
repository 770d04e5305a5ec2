package net.bradetec.ui.cleanup;

/**
 * One uploaded original on the phone that may be deleted. lastModified is in the unit of
 * DateFormatter.getLastModifyTime (seconds).
 */
public class CleanItemInfo {
    private final String path;
    private final int lastModified;
    private final int size;

    public CleanItemInfo(String path, int lastModified, int size) {
        this.path = path;
        this.lastModified = lastModified;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public int getSize() {
        return size;
    }

    /**
     * True while the file still has the recorded modify time and size.
     */
    public boolean isSame(long lastModifyTime, int size) {
        return lastModifyTime == lastModified && size == this.size;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CleanItemInfo)) {
            return false;
        }
        CleanItemInfo c = (CleanItemInfo) o;
        return lastModified == c.lastModified && size == c.size
                && (path == null ? c.path == null : path.equals(c.path));
    }

    @Override
    public int hashCode() {
        return ((path == null ? 0 : path.hashCode()) * 37 + lastModified) * 37 + size;
    }
}
