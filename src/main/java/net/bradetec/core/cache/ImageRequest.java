/*
 * Describes one SharedPixLoader picture load: the event, the target width and height, whether the
 * full-size picture is wanted, and a source id that requestDownload passes on.
 */
package net.bradetec.core.cache;

import net.bradetec.model.MemEvent;
import net.bradetec.ui.sharepix.CoverSizeManager;

/**
 * Request to load an event's pic at a given size.
 *
 */
public class ImageRequest {

    private int width;
    private int height;
    boolean fullSize;
    private MemEvent event;

    private int sourceId = 0;

    public ImageRequest(MemEvent event, int width, int height, boolean fullSize, int sourceId) {
        this.event = event;
        this.width = width;
        this.height = height;
        this.fullSize = fullSize;
        this.sourceId = sourceId;
    }

    public MemEvent getEvent() {
        return event;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getSourceId() {
        return sourceId;
    }

    public boolean isFullSize() {
        return fullSize;
    }

    public boolean isWideEnough() {
        int widthOffset = CoverSizeManager.getInstance().getWidthOffset();

        // Full-size loading needs the requested width to reach CoverSizeManager's width offset;
        // with an offset of 720, a width of 720 qualifies and 719 does not.
        return width >= widthOffset;
    }

    @Override
    public boolean equals(Object obj) {
        ImageRequest value = (ImageRequest) obj;
        // fullSize is not compared, so shouldStartTask treats requests that differ only in it as
        // the same work.
        return (event.equals(value.getEvent()) && height == value.getHeight() && width == value.getWidth() &&
                sourceId == value.getSourceId());
    }

}
