/*
 * Receives the parsed JSON reply of an upload, or null on failure.
 */
package net.bradetec.core;

import org.json.JSONObject;

public interface UploadCallback {
	void onResult(JSONObject result);
}
