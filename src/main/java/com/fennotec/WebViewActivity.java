/*
 * Shows a titled web page inside a slide-out menu layout, with the title and address taken from
 * the "title" and "url" intent extras. onCreate inflates the SlideMenuView container, a menu view
 * and a content view. It passes both views to initViews with the content view selected, and wires
 * the menu button to SearchFleetWithMenu's scrolling click listener. SetControlReference then
 * finds the WebView and title, after which the WebView is configured and loaded. A WebViewClient
 * shows the progress overlay while each page loads.
 */
package com.fennotec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

@SuppressLint("InlinedApi")
public class WebViewActivity extends Activity {
	
	/* Variables for slide menu */
	SlideMenuView scrollView;
	View menu;
	View app;
	ImageView btnSlide;
	/* Variables for slide menu */
	
	WebView webview;
	TextView lbl_title;
	
	RelativeLayout progress_container;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(this);
		scrollView = (SlideMenuView) inflater.inflate(R.layout.slide_menu_view, null);
		setContentView(scrollView);
		menu = inflater.inflate(R.layout.activity_main_menu, null);
		// The menu and content views are inflated without a parent; they reach the screen only
		// through scrollView.initViews.
		app = inflater.inflate(R.layout.activity_web_view, null);
		// Click listener that opens/closes the menu with the scroll animation.
		SearchFleetWithMenu.ClickListenerForScrolling clickListener = new SearchFleetWithMenu.ClickListenerForScrolling(scrollView, menu);
		ClsCommon.SetupMenu(WebViewActivity.this, menu);
		btnSlide = (ImageView) app.findViewById(R.id.btn_menu); 
		btnSlide.setOnClickListener(clickListener); 
		// Looked up on app directly, so it does not depend on app already being attached to the
		// window.
		progress_container = (RelativeLayout)app.findViewById(R.id.progress_container);
		// Index 0 is the menu and index 1 the content, and scrollToViewIdx selects which is shown
		// first.
		final View[] children = new View[] { menu, app }; 
		// Scroll to app (view[1]) when app loaded
		int scrollToViewIdx = 1; 
		scrollView.initViews(children, scrollToViewIdx, new SearchFleetWithMenu.SizeCallbackForMenu(btnSlide));
		
		// Called after initViews because its lookups use the activity's findViewById, which
		// searches only views reachable from the window content.
		SetControlReference();
		
		lbl_title.setText(getIntent().getStringExtra("title"));
		
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setUseWideViewPort(true);
		// LOAD_DEFAULT uses cached pages as HTTP cache headers allow.
		webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webview.loadUrl(getIntent().getStringExtra("url"));
		
		webview.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Fires for every navigation inside the view, including followed links, so the
				// overlay returns for each new page until onPageFinished hides it.
				progress_container.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				progress_container.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}
		});
		
	}
	
	@SuppressLint("NewApi")
	private void SetControlReference() {
		webview = (WebView) findViewById(R.id.webview);
		// The colour is ARGB, giving a partly transparent white behind the page.
		webview.setBackgroundColor(0x66ffffff);
		//Software rendering for the webview on Android 3.0 and above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
		lbl_title = (TextView) findViewById(R.id.lbl_title);
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");
		lbl_title.setTypeface(tf);
	}
}
