/*
 * Holds one room member's id, join time, status code, server id, name, last operation code and
 * avatar path. Its fields are private and only the constructor sets them. createInstances builds
 * an array from parallel arrays, where index i of every array supplies member i.
 */
package net.bradetec.model;

public class SPMember {
    public static final int SPMS_INVALID = 0;
    public static final int SPMS_INVITED = 1;
    public static final int SPMS_CONFIRMED = 2;
    public static final int SPMS_OWNER = 3;
    public static final int SPMS_REFUSED = 4;
    public static final int SPMO_NONE = 0;
    public static final int SPMO_KICK_OUT = 1;

    public static SPMember createInstance(int newId, int newJoinTime, int newStatus, String newServerId,
                                          String newNickname, int newOperation, String newPhoto) {
        return new SPMember(newId, newJoinTime, newStatus, newServerId, newNickname, newOperation, newPhoto);
    }

    public static SPMember[] createInstances(int[] newId, int[] joinTimeAlias, int[] newStatus, String[] newServerId,
                                             String[] newNickname, int[] newOperation, String[] newPhoto) {
        // The length is that of the shortest input array, and extra entries in longer arrays are
        // dropped: 3 ids with 2 names give two members. A null array throws NullPointerException.
        int len = Math.min(newId.length, joinTimeAlias.length);
        len = Math.min(len, newStatus.length);
        len = Math.min(len, newServerId.length);
        len = Math.min(len, newNickname.length);
        len = Math.min(len, newOperation.length);
        len = Math.min(len, newPhoto.length);
        // When any input array is empty, the result is null, not an empty array.
        if (len <= 0)
            return null;
        SPMember[] members = new SPMember[len];
        for (int i = 0; i < len; i++) {
            members[i] = new SPMember(newId[i], joinTimeAlias[i], newStatus[i], newServerId[i], newNickname[i],
                    newOperation[i], newPhoto[i]);
        }
        return members;
    }

    private int mId;
    private int mJoinTime;
    private int mStatus;
    private String mServerId;
    private String mName;
    private int mLastOp;
    private String mAvatarPath;

    public SPMember(int newId, int newJoinTimeAlias, int newStatus, String newServerId, String newNickname, int newOperation, String newPhoto) {
        mId = newId;
        mJoinTime = newJoinTimeAlias;
        mStatus = newStatus;
        mServerId = newServerId;
        mName = newNickname;
        mLastOp = newOperation;
        mAvatarPath = newPhoto;
    }

    public boolean isOwner(){
        // Only SPMS_OWNER counts. Invited, confirmed and refused members return false.
        return mStatus == SPMS_OWNER;
    }

    @Override
    public String toString() {
        return "mid: " + mId + " name: " + mName + " mAvatarPath: " + mAvatarPath;
    }

    public int getId() {
        return mId;
    }

    public int getJoinTime() {
        return mJoinTime;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getServerId() {
        return mServerId;
    }
    public String getName() {
        return mName;
    }
    public int getLastOp(){
        return mLastOp;
    }

    public String getAvatarPath() {
        return mAvatarPath;
    }
}
