/*
 * Names the playback commands that VideoControlTask applies to a VideoView.
 */
package net.bradetec.ui;

public enum VideoAction {
	START, PAUSE, STOP
}
