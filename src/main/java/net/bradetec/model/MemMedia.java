/*
 * Holds one media item as a parcelable record: ids, file details, GPS position, duration, capture
 * time and a content hash. Equality, hashCode and getKey all rest on the same pair, time plus
 * hash, so collections and key lookups agree on what counts as the same media. The factory copies
 * the byte arrays, while the public no-arg constructor, which CREATOR uses, only marks the
 * position invalid before the parcel values overwrite it. writeToParcel and
 * CREATOR.createFromParcel must list the fields in the same order, and cachePath is filled only
 * through that parcel round trip.
 */
package net.bradetec.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class MemMedia implements Parcelable {
    /**
     * The only public way to set every field at once, since the full constructor is private.
     */
    public static MemMedia createInstance(int id, String filename, String originName, int status, int type,
                                          int fileType, byte[] hash, int size, String mime, double latitude,
                                          double longitude, double altitude, double duration, int time,
                                          byte[] relativeMedia, String meta) {
        return new MemMedia(id, filename, originName, status, type, fileType, hash, size, mime, latitude,
                longitude, altitude, duration, time, relativeMedia, meta);
    }

    public int type, fileType, size, time;
    public int id;
    public byte[] hash, relativeMedia;
    public double latitude, longitude, duration, altitude;
    public String mime, meta,filename,originName,cachePath;
    /**
     * These sentinels lie outside any real coordinate, so hasValidGPS rejects a fresh instance: a
     * latitude of -1000 fails the -90..90 check.
     */
    public static final double INVALID_LATITUDE = -1000, INVALID_LONGITUDE = -1000, INVALID_ALTITUDE = -100000000;

    public int status;

    /**
     * Fields not set here stay at Java defaults (0 or null) until CREATOR assigns the parcel
     * values.
     */
    public MemMedia() {
        super();
        latitude = INVALID_LATITUDE;
        longitude = INVALID_LONGITUDE;
        altitude = INVALID_ALTITUDE;
    }

    /**
     * cachePath is not a parameter, so it stays null for instances built this way.
     */
    private MemMedia(int newId, String newFileName,String newOriginName,int newStatus,int newType, int newFileType, byte[] newHash,
                     int newSize, String newMime, double newLatitude, double newLongitude, double newAltitude,
                     double newDuration, int newTimeStamp, byte[] newRelativeMedia, String newMeta) {
        super();
        type = newType;
        fileType = newFileType;
        // A null or empty hash leaves the field null rather than an empty array. A non-empty one
        // is copied, so later writes to the caller's array don't reach this object.
        if (newHash != null && newHash.length != 0) {
            hash = new byte[newHash.length];
            System.arraycopy(newHash, 0, hash, 0, newHash.length);
        }
        size = newSize;
        mime = newMime;
        latitude = newLatitude;
        longitude = newLongitude;
        altitude = newAltitude;
        duration = newDuration;
        time = newTimeStamp;
        if (newRelativeMedia != null && newRelativeMedia.length != 0) {
            relativeMedia = new byte[newRelativeMedia.length];
            System.arraycopy(newRelativeMedia, 0, relativeMedia, 0, newRelativeMedia.length);
        }
        meta = newMeta;
        id = newId;
        filename=newFileName;
        originName=newOriginName;
        status=newStatus;
    }
    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two upper-case hex digits, high nibble first: byte -1 gives "FF" and byte
     * 10 gives "0A". A null array throws NullPointerException, which is why toString checks hash
     * first.
     */
    public static String getHEXString(byte[] data){
        char[] result = new char[2 * data.length];
        int pos  = 0;
        for (byte aData : data) {
            // Masking with 0xFF turns a negative byte into 0..255, so both the shift and the low
            // nibble index inside the 16-entry table.
            int c = aData & 0xFF;
            result[pos++] = HEX_CHARS[c >>> 4];
            result[pos++] = HEX_CHARS[c & 0xF];
        }
        return new String(result);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("id: ").append(id);
        sb.append(", type: ").append(type);
        sb.append(", fileType: ").append(fileType);
        sb.append(", size: ").append(size);
        // Null or empty strings are left out of the text, while numeric fields are always printed.
        if (mime != null && mime.length() != 0)
            sb.append(", mime: ").append(mime);
        sb.append(", latitude: ").append(latitude);
        sb.append(", longitude: ").append(longitude);
        sb.append(", altitude: ").append(altitude);
        sb.append(", duration: ").append(duration);
        sb.append(", time: ").append(time);
        if (meta != null && meta.length() != 0)
            sb.append(", meta: ").append(meta);
        if (filename != null && filename.length() != 0)
            sb.append(", fileName: ").append(filename);
        if (originName != null && originName.length() != 0)
            sb.append(", originName: ").append(originName);
        sb.append(", status: ").append(status);
        if(hash != null){
            sb.append(", hash: ").append(getHEXString(hash));
        }

        return sb.toString();
    }

    /**
     * Builds the key from the same time and hash that equals compares.
     */
    public BaseKey getKey() {
        return new EventKey(time, hash);
    }

    public boolean isMajor() {
        return type == 1;
    }

    static final int kPrime = 37;

    @Override
    public boolean equals(Object o) {
        if (o instanceof MemMedia) {
            MemMedia e = (MemMedia) o;
            // Only time and hash decide equality, so two items with different ids or filenames but
            // the same hash and time are equal. Two null hashes also compare equal.
            return time == e.time && Arrays.equals(hash, e.hash);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses only the fields equals uses, which keeps the two consistent. Example: time 1 and a
        // null hash give (1 + 629) * 37 + 0 = 23310.
        return (time + 629) * kPrime + Arrays.hashCode(hash);
    }

    public boolean hasValidGPS() {
        // The bounds are inclusive and the sentinels fall outside them, but a position of 0,0
        // counts as valid.
        return latitude >= -90.0 && latitude <= 90.0 && longitude >= -180.0 && longitude <= 180.0;
    }

    public static final Parcelable.Creator<MemMedia> CREATOR = new Parcelable.Creator<MemMedia>() {

        @Override
        public MemMedia createFromParcel(final Parcel source) {
            MemMedia memMedia = new MemMedia();
            memMedia.id = source.readInt();
            memMedia.type = source.readInt();
            memMedia.fileType = source.readInt();
            // Reads must follow writeToParcel in exactly the same order. createByteArray gives
            // back null for a null array.
            memMedia.hash = source.createByteArray();
            memMedia.size = source.readInt();
            memMedia.mime = source.readString();
            memMedia.latitude = source.readDouble();
            memMedia.longitude = source.readDouble();
            memMedia.altitude = source.readDouble();
            memMedia.duration = source.readDouble();
            memMedia.time = source.readInt();
            memMedia.relativeMedia = source.createByteArray();
            memMedia.meta = source.readString();
            memMedia.filename = source.readString();
            memMedia.originName = source.readString();
            memMedia.status=source.readInt();
            memMedia.cachePath=source.readString();
            return memMedia;
        }

        @Override
        public MemMedia[] newArray(final int size) {
            return new MemMedia[size];
        }

    };

    @Override
    public int describeContents() {
        // Returns 0 because no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel destination, final int flags) {
        // This order is the parcel layout. A new field must be written here and read at the same
        // position in createFromParcel, or every later field is read wrongly.
        destination.writeInt(id);
        destination.writeInt(type);
        destination.writeInt(fileType);
        destination.writeByteArray(hash);
        destination.writeInt(size);
        destination.writeString(mime);
        destination.writeDouble(latitude);
        destination.writeDouble(longitude);
        destination.writeDouble(altitude);
        destination.writeDouble(duration);
        destination.writeInt(time);
        destination.writeByteArray(relativeMedia);
        destination.writeString(meta);
        destination.writeString(filename);
        destination.writeString(originName);
        destination.writeInt(status);
        destination.writeString(cachePath);
    }
}
