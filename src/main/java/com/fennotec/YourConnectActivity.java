/*
 * Shows one fixed web page in a WebView under a styled title, with a back button that finishes the
 * activity. SetControlReference loads the font, styles the title and prepares the WebView before
 * onCreate loads the page.
 */
package com.fennotec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

public class YourConnectActivity extends Activity {
		
	WebView webview;
	TextView lbl_title;
	Typeface tf;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_your_connect);
		SetControlReference();
		
		// Finishing returns to the activity that opened this screen.
		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				YourConnectActivity.this.finish();
			}
		});
		// JavaScript stays at the WebView default here; only wide-viewport support is turned on
		// before loading.
		webview.getSettings().setUseWideViewPort(true);
		webview.loadUrl("http://demo.bus-tracker.example/bus/gps.html");
	}
	
	@SuppressLint("NewApi")
	private void SetControlReference(){
		tf = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");
		lbl_title = (TextView)findViewById(R.id.lbl_title);
		lbl_title.setTypeface(tf);
		
		webview = (WebView) findViewById(R.id.webview);
		webview.setBackgroundColor(0xffffff);
		//Software rendering for the webview on Android 3.0 and above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
	}
}
