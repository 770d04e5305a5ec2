/*
 * Carries two int arrays, the sizes of moments inserted and of moments removed, storing and
 * returning the caller's array references without copying.
 */
package net.bradetec.model;

public class TimelineSliderInfo {
    
    private int[] sizesOfInsertedMoments;
    private int[] sizesOfRemovedMoments;
    
    
    public TimelineSliderInfo(int[] sizesOfInsertedMoments, int[] sizesOfRemovedMoments) {
        this.sizesOfInsertedMoments = sizesOfInsertedMoments;
        this.sizesOfRemovedMoments = sizesOfRemovedMoments;
    }


    public int[] getSizesOfInsertedMoments() {
        return sizesOfInsertedMoments;
    }


    public int[] getSizesOfRemovedMoments() {
        return sizesOfRemovedMoments;
    }
}
