package net.bradetec.ui;

import net.bradetec.model.TrunxTag;

/**
 * Single callback that hands the implementer one TrunxTag via onTagSelected.
 */
public interface TagSelectListener {
    void onTagSelected(TrunxTag t);
}
