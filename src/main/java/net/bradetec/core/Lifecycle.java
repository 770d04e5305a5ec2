/*
 * Contract for components exposing a label plus begin and end hooks.
 */
package net.bradetec.core;

public interface Lifecycle {

	String getLabel();
	void begin();
	void end();
	
}
