/*
 * Snapshot of per-type counts for images, videos, text and audio, plus counts of items and photos
 * not yet uploaded. Instances come only from the static factory because the constructor is
 * private, and the values cannot change afterwards since no setters exist.
 */
package net.bradetec.model;

public class TotalStatInfo {
    private int image, video, text, audio; 
    /**
     * Both -1 defaults are replaced by the constructor's arguments, since the only constructor
     * assigns them.
     */
    private int unuploaded = -1, unuploadedPhotoCount = -1;
    
    private TotalStatInfo(int image, int video,
            int text, int audio, int unuploaded, int unuploadedPhotoCount) {
        this.image = image;
        this.video = video;
        this.text = text;
        this.audio = audio;
        this.unuploaded = unuploaded;
        this.unuploadedPhotoCount = unuploadedPhotoCount;
    }

    public static TotalStatInfo createInstance(int image, int video,
            int text, int audio, int unuploaded, int unuploadedPhotoCount) {
        return new TotalStatInfo(image, video,
            text, audio, unuploaded, unuploadedPhotoCount);
    }

    @Override
    public String toString() {
        return " image: " + image + " video: " + video + " text: " + text
                + " audio: " + audio + " unuploaded: " + unuploaded
                + " unuploadedPhotoCount: " + unuploadedPhotoCount;
    }

    public int getImage() {
        return image;
    }

    public int getVideo() {
        return video;
    }

    public int getText() {
        return text;
    }

    public int getAudio() {
        return audio;
    }

    public int getUnuploaded() {
        return unuploaded;
    }

    public int getUnuploadedPhotoCount() {
        return unuploadedPhotoCount;
    }
}
