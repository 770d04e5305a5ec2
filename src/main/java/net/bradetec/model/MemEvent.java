package net.bradetec.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * One memory: a major media (photo or video) with its thumbnail and optional voice media.
 * Identified, like MemMedia, by time and the hash contents only.
 */
public class MemEvent implements Parcelable {
    public int id;
    /** 0 while not uploaded. */
    public int serverID;
    /** Address text as written by DateFormatter.formatAddress. */
    public String location;
    public ArrayList<MemMedia> medias = new ArrayList<MemMedia>();
    public long[] mTags;
    private int time;
    private byte[] hash;

    public MemEvent() {
    }

    /** Epoch seconds. */
    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public byte[] getHash() {
        return hash;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    public int getServerID() {
        return serverID;
    }

    public boolean isInServer() {
        return serverID > 0;
    }

    public String getLocation() {
        return location;
    }

    /**
     * 2 for a video, 1 for a photo with voice, 0 for a plain photo.
     */
    public int getType() {
        MemMedia major = getMajorMedia();
        if (major != null && major.fileType == 4) {
            return 2;
        }
        return hasAudio() ? 1 : 0;
    }

    public MemMedia getMajorMedia() {
        if (medias != null) {
            for (MemMedia m : medias) {
                if (m.isMajor()) {
                    return m;
                }
            }
        }
        return null;
    }

    public MemMedia getThumbMedia() {
        return findMedia(3, -1);
    }

    /** The voice media (fileType 3), or null. */
    public MemMedia getAudioMedia() {
        return findMedia(-1, 3);
    }

    public boolean hasAudio() {
        return getAudioMedia() != null;
    }

    private MemMedia findMedia(int type, int fileType) {
        if (medias != null) {
            for (MemMedia m : medias) {
                if ((type < 0 || m.type == type) && (fileType < 0 || m.fileType == fileType)) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * The major file's local path: its filename, or the cache path once downloaded there; "" when
     * there is no major media or path.
     */
    public String getValidMajorPath() {
        MemMedia major = getMajorMedia();
        if (major == null) {
            return "";
        }
        String path = major.filename;
        if ((TextUtils.isEmpty(path) || !new File(path).isFile()) && !TextUtils.isEmpty(major.cachePath)) {
            path = major.cachePath;
        }
        return path == null ? "" : path;
    }

    /**
     * A file Uri of the major file only when it exists, else null.
     */
    public Uri getValidMajorUri() {
        String path = getValidMajorPath();
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.isFile()) {
                return Uri.fromFile(file);
            }
        }
        return null;
    }

    public String getThumbnailPath() {
        MemMedia thumb = getThumbMedia();
        return thumb == null || thumb.filename == null ? "" : thumb.filename;
    }

    public boolean containsMedia(MemMedia media) {
        return medias != null && medias.contains(media);
    }

    /**
     * Replaces the equal media, so a freshly downloaded path becomes visible.
     */
    public void updateMedia(MemMedia media) {
        int index = medias == null ? -1 : medias.indexOf(media);
        if (index >= 0) {
            medias.set(index, media);
        }
    }

    public void removeTag(long tagId) {
        if (mTags == null) {
            return;
        }
        long[] rest = new long[mTags.length];
        int n = 0;
        for (long t : mTags) {
            if (t != tagId) {
                rest[n++] = t;
            }
        }
        mTags = Arrays.copyOf(rest, n);
    }

    /**
     * Takes over every field of e, so lists holding this instance see the update.
     */
    public void copy(MemEvent e) {
        id = e.id;
        serverID = e.serverID;
        location = e.location;
        medias = e.medias;
        mTags = e.mTags;
        time = e.time;
        hash = e.hash;
    }

    public BaseKey getKey() {
        return new EventKey(getTime(), getHash());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof MemEvent) {
            MemEvent e = (MemEvent) o;
            return time == e.time && Arrays.equals(hash, e.hash);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (time + 629) * MemMedia.kPrime + Arrays.hashCode(hash);
    }

    @Override
    public String toString() {
        return "id: " + id + ", serverID: " + serverID + ", time: " + time
                + (hash != null ? ", hash: " + MemMedia.getHEXString(hash) : "");
    }

    public static final Parcelable.Creator<MemEvent> CREATOR = new Parcelable.Creator<MemEvent>() {
        @Override
        public MemEvent createFromParcel(Parcel source) {
            MemEvent e = new MemEvent();
            e.id = source.readInt();
            e.serverID = source.readInt();
            e.time = source.readInt();
            e.hash = source.createByteArray();
            e.location = source.readString();
            e.medias = source.createTypedArrayList(MemMedia.CREATOR);
            e.mTags = source.createLongArray();
            return e;
        }

        @Override
        public MemEvent[] newArray(int size) {
            return new MemEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(serverID);
        dest.writeInt(time);
        dest.writeByteArray(hash);
        dest.writeString(location);
        dest.writeTypedList(medias);
        dest.writeLongArray(mTags);
    }
}
