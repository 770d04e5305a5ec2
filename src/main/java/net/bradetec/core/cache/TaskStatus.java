package net.bradetec.core.cache;

/**
 * Life stage of a CacheTask: it runs at most once, so it only moves forward.
 */
public enum TaskStatus {
    PENDING, RUNNING, FINISHED
}
