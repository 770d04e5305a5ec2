/*
 * Declares one callback, onAction, taking no arguments and returning nothing.
 */
package net.bradetec;

public interface ActionCallback
{
    public void onAction();
}
