/*
 * Holds one room's ids, owner flag, status code, name, counts, cover path, creation time and
 * invitation, all set by the constructors and read through getters. Equality, hashCode and
 * getIndentifyKey all use the local id together with the server id. No constructor sets
 * mModification, so it stays 0.
 */
package net.bradetec.model;

public class SPRoom {
    public static final int SPRS_INVALID = 0;
    public static final int SPRS_NORMAL = 1;
    public static final int SPRS_LOCKED = 2;
    public static final int SPRS_CLOSED = 3;

    private int mId;
    private int mServerId;
    private boolean mIsOwner;
    private int mRoomStatus;
    /**
     * These "" defaults only survive the short constructor for the invitation. The full
     * constructor stores whatever it is given, including null.
     */
    private String mStrName = "";
    private int mMemberCount;
    private int mEventCount;
    private String mCoverPath = "";
    private int mCreationTime;
    private int mModification;
    private String minvitation = "";

    public SPRoom(int newId, int newServerId, boolean isOwner,
                  int roomStatus, String strRoomName,
                  int memberCount, int eventCount,
                  String coverPath, int creationTime,String invitation) {
        mId = newId;
        mServerId = newServerId;
        this.mIsOwner = isOwner;
        this.mRoomStatus = roomStatus;
        this.mStrName = strRoomName;
        this.mMemberCount = memberCount;
        this.mEventCount = eventCount;
        this.mCoverPath = coverPath;
        this.mCreationTime = creationTime;
        this.minvitation =invitation;

    }

    /**
     * Server id, status, counts and times stay at zero here.
     */
    public SPRoom(int newId, boolean isOwner, String strRoomName, String coverPath)
    {
        mId = newId;
        this.mIsOwner = isOwner;
        this.mStrName = strRoomName;
        this.mCoverPath = coverPath;
    }

    public static SPRoom createInstance(int newId, int newServerId, boolean isOwner,
                                        int roomStatus, String strRoomName,
                                        int memberCount, int eventCount,
                                        String coverPath, int creationTime,String invitation) {
        return new SPRoom(newId, newServerId, isOwner, roomStatus, strRoomName, memberCount,
                eventCount, coverPath, creationTime,invitation);
    }

    public int getId() {
        return mId;
    }

    public int getServerId() {
        return mServerId;
    }

    public boolean isOwner() {
        return mIsOwner;
    }

    public int getRoomStatus() {
        return mRoomStatus;
    }

    public String getRoomName() {
        return mStrName;
    }

    public int getMemberCount() {
        return mMemberCount;
    }

    public int getEventCount() {
        return mEventCount;
    }


    public String getCoverPath() {
        return mCoverPath;
    }

    public int getCreationTime() {
        return mCreationTime;
    }

    public int getModification() {
        return mModification;
    }
    public String getInvitation() {
        return minvitation;
    }

    @Override
    public int hashCode() {
        // Example: id 5 and server id 0 give (5 + 629) * 37 + 0 = 23458.
        return (mId + 629) * 37 + mServerId;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SPRoom) {
            SPRoom r = (SPRoom) o;
            // Both ids must match. A room from the short constructor has server id 0, so it equals
            // only rooms with the same id and server id 0.
            if (mId == r.getId() && mServerId == r.getServerId()) {
                return true;
            }
        }
        return false;
    }

    public String getIndentifyKey(){
        StringBuilder sb = new StringBuilder();
        // Example: id 5 and server id 12 give "room-5-12".
        sb.append("room-").append(mId).append("-").append(mServerId);
        return sb.toString();
    }
}
