/*
 * Callback for a tap on the cell at an index of a lattice view.
 */
package net.bradetec.ui.sharepix;

interface OnMomentItemClickListener {
    void onItemClick(DynamicLatticeView parent, int index);
}
