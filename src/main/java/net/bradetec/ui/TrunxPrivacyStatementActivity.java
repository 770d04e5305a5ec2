/*
 * Options page for the privacy statement; the base onCreate has addContent insert the web view
 * layout first, so the findViewById below finds the web view before the statement URL from
 * resources is loaded.
 */
package net.bradetec.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import net.bradetec.R;

public class TrunxPrivacyStatementActivity extends TrunxOptionsActivity {
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.privacy));
		setLeftIcon(R.drawable.sidemenu_elem_about_purp);
		webView = (WebView) findViewById(R.id.webview);
		String url = getResources().getString(R.string.options_menu_privacy_statement_url);
		webView.loadUrl(url);
		super.logoutFacebook();
	}
	
	@Override
	protected void addContent(ViewGroup container) {
		container.setPadding(0, 0, 0, 0);
		container.addView(View.inflate(this, R.layout.privacy_layout, null));
	}
}
