/*
 * Pairs a room's basic record with its member array, storing and returning both references
 * unchanged through the factory, constructor and getters.
 */
package net.bradetec.model;

public class SPRoomDetail {
    private SPRoom mBasicInfo;
    private SPMember[] mMembers;

    public static SPRoomDetail createInstance(SPRoom info, SPMember[] ms) {
        return new SPRoomDetail(info, ms);
    }

    public SPRoomDetail(SPRoom info, SPMember[] ms) {
        this.mBasicInfo = info;
        this.mMembers  = ms;
    }


    public SPRoom getBasicInfo() {
        return mBasicInfo;
    }

    public SPMember[] getMembers() {
        return mMembers;
    }
}
