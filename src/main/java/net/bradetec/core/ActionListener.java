/*
 * Single callback that receives the integer id of a finished action.
 */
package net.bradetec.core;

public interface ActionListener {
    void onActionDone(int actionID);
}
