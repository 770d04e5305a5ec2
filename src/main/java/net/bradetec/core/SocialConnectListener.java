/*
 * Callbacks reporting result codes and bind flags for Facebook, Instagram and social binding.
 */
package net.bradetec.core;

public interface SocialConnectListener {

	public void onFacebookConnected(int resCode, boolean bind);
	public void onInstagramConnected(int resCode, boolean bind);
	public void onSocialBound(int resCode, boolean bind);
}
