/*
 * Extends a tag with a count, a cover path, a file type and an internal-picture choice, and
 * carries all of it through an Android Parcel. writeToParcel lets the parent write ID and name
 * first, then appends its own fields; CREATOR reads the same sequence back, so both sides must
 * change together.
 */
package net.bradetec.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TagDetail extends TrunxTag {

    public int count;
    public String coverPath;
    public int fileType;
    public boolean useInternalPic;
    public int nInternalPicID;

    public static TagDetail createInstance(long id, String name, int size, String coverPath, int fileType) {
        return new TagDetail(id, name, size, coverPath, fileType);
    }

    private TagDetail(long id, String name, int size, String coverPath, int fileType) {
        super(id, name);
        this.count = size;
        this.coverPath = coverPath;
        this.fileType = fileType;
        // Factory-built details start without an internal picture, marked by ID -1.
        this.useInternalPic = false;
        this.nInternalPicID = -1;
    }

    /**
     * Package-private and empty, so CREATOR can fill every field from a Parcel.
     */
    TagDetail() {}

    public static final Parcelable.Creator<TagDetail> CREATOR = new Creator<TagDetail>() {

        @Override
        public TagDetail[] newArray(int size) {
            return new TagDetail[size];
        }

        @Override
        public TagDetail createFromParcel(Parcel source) {
            TagDetail tagDetail = new TagDetail();
            tagDetail.mId = source.readLong();
            tagDetail.mName = source.readString();
            tagDetail.count = source.readInt();
            tagDetail.coverPath = source.readString();
            tagDetail.fileType = source.readInt();
            // The boolean travels as one byte, 1 for true and 0 for false.
            tagDetail.useInternalPic = (source.readByte() == 1 ? true : false);
            tagDetail.nInternalPicID = source.readInt();
            return tagDetail;
        }
        
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(count);
        dest.writeString(coverPath);
        dest.writeInt(fileType);
        dest.writeByte((byte) (useInternalPic ? 1 : 0));
        dest.writeInt(nInternalPicID);
    }
}
