/*
 * Plain holder for a title, flag, room and integer value, each set and read through accessors; the
 * flag has a setter but no getter.
 */
package net.bradetec.ui.sharepix;

import net.bradetec.model.SPRoom;

public class  SharepixSettings {

    /**
     * Starts at -1000000 and keeps that value until setValue is called.
     */
    private int value = -1000000;

    private String title;
    private boolean flag;
    private SPRoom room;

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setRoom(SPRoom room) {
        this.room = room;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public SPRoom getRoom() {
        return room;
    }

    public int getValue() {
        return value;
    }
}
