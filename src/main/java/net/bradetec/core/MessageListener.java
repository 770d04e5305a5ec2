/*
 * Callbacks for progress percentages, raw message strings, and responses with status codes.
 */
package net.bradetec.core;

public interface MessageListener {
	void onProgress(int percent);
	void onMessage(String content);
	void onResponse(String message, int status);
}
