package net.bradetec.ui;

/**
 * Declares another package-private interface that has no members at all.
 */
interface UnusedMarkerAlt {
}
