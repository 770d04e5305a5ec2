/*
 * Reports the column and row counts of a grid.
 */
package net.bradetec.ui;

public interface SizeProvider {
	int getColumnCount();

	int getRowCount();
}
