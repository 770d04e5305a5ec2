/*
 * Callback for a long press on the cell at an index of a lattice view.
 */
package net.bradetec.ui.sharepix;

interface OnMomentItemLongClickListener {
    void onItemLongClick(DynamicLatticeView r, int index);
}
