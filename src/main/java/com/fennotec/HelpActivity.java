/*
 * Hides the title bar and loads a fixed help web page into the layout's WebView.
 */
package com.fennotec;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

public class HelpActivity extends Activity {

	WebView webview;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_help);

		// Must run before loadUrl, since it assigns webview.
		SetControlReference();

		webview.loadUrl("http://demo.busapp.example/bus/bus.html");
	}

	private void SetControlReference() {
		webview = (WebView) findViewById(R.id.webview);
	}
}
