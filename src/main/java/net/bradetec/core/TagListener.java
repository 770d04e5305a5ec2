/*
 * Single callback that receives an array of loaded TagDetail objects.
 */
package net.bradetec.core;

import net.bradetec.model.TagDetail;

public interface TagListener {
    void onTagsLoaded(TagDetail[] tags);
}
