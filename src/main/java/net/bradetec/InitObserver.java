/*
 * Extends java.util.Observer with a callback for when initialization completes.
 */
package net.bradetec;

import java.util.Observer;

public interface InitObserver extends Observer {
    public void onInitComplete();
}
