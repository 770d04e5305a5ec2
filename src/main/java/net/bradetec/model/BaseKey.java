package net.bradetec.model;

/**
 * Cache and playback key compared by its text value.
 */
public class BaseKey {
    protected final String key;

    public BaseKey(String key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BaseKey && key.equals(((BaseKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
