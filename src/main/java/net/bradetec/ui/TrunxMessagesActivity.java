/*
 * Options page that shows a web page: addContent puts the web view layout into the container
 * during the base onCreate, so the web view already exists when this onCreate looks it up and
 * loads the URL from a string resource.
 */
package net.bradetec.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import net.bradetec.R;

public class TrunxMessagesActivity extends TrunxOptionsActivity {
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.messages));
		setLeftIcon(R.drawable.sidemenu_elem_messages_purp);
		webView = (WebView) findViewById(R.id.webview);
		String url = getResources().getString(R.string.options_menu_message_url);
		webView.loadUrl(url);
		super.logoutFacebook();
	}
	
	@Override
	protected void addContent(ViewGroup container) {
		container.setPadding(0, 0, 0, 0);
		container.addView(View.inflate(this, R.layout.messages_layout, null));
	}
}
