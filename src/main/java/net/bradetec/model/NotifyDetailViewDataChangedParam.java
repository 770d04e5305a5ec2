/*
 * Plain holder of two event counts, a room id and a version, with no behavior.
 */
package net.bradetec.model;

public class NotifyDetailViewDataChangedParam {
    public int countOfInsertedEvents;
    public int countOfRemovedEvents;
    public int roomID;
    public int version;
}
