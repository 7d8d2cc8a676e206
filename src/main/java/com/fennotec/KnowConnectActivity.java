/*
 * Shows a fixed web page in a WebView under a title set in the app font, with a back button that
 * closes the screen. SetControlReference gives the WebView a transparent background before
 * onCreate turns on the wide viewport and loads the page.
 */
package com.fennotec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

public class KnowConnectActivity extends Activity {

	WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_know_connect);

		SetControlReference();

		findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						finish();
					}
				});

		// Turns on the wide viewport, so the page's own viewport width applies instead of the
		// WebView's width.
		webview.getSettings().setUseWideViewPort(true);
		
		webview.loadUrl("http://demo.busapp.example/bus/bus.html");
	}

	@SuppressLint("NewApi")
	private void SetControlReference() {
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");
		((TextView) findViewById(R.id.lbl_title)).setTypeface(tf);

		webview = (WebView) findViewById(R.id.webview);
		// fully transparent white background
		webview.setBackgroundColor(0x00FFFFFF);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// setLayerType only exists from API 11 (Honeycomb), which is why the call is behind a
			// version check.
			webview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
	}

}
